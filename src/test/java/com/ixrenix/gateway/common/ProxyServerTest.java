/*
 * Tests how ProxyServer's setProxy overloads change the one HostInfo it holds and how the reported
 * proxy type follows it, then how HostInfo refuses bad addresses and ports. The held object is
 * captured once and checked after each call, which shows the overloads edit it in place.
 */
package com.ixrenix.gateway.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.ixrenix.gateway.send.DefaultPostMsg;

import org.junit.Test;

public class ProxyServerTest {

    @Test
    @SuppressWarnings("deprecation")
    public void setProxyOverloadsChangeTheHeldHost() {
        ProxyServer proxy = new DefaultPostMsg().getProxy();
        HostInfo held = proxy.getProxy();
        // No proxy host is reported before any proxy is set.
        assertNull(proxy.getHost());

        proxy.setProxy(ProxyServer.PROXY_TYPE_SOCKS5, "127.0.0.1", 1080, "ab", "xyz");
        assertSame(held, proxy.getHost());
        assertEquals(ProxyServer.PROXY_TYPE_SOCKS5, proxy.getType());
        assertEquals("127.0.0.1:1080", held.toString());
        assertEquals("ab", proxy.getUserName());
        assertEquals("xyz", proxy.getPassword());

        // The overload without a login clears the credentials set by the call before it.
        proxy.setProxy(ProxyServer.PROXY_TYPE_HTTP, "127.0.0.2", 8080);
        assertEquals(ProxyServer.PROXY_TYPE_HTTP, proxy.getType());
        assertFalse(held.needLogin());

        HostInfo given = new HostInfo("127.0.0.3", 3128);
        given.setType(HostInfo.ConnectionType.SOCKET4);
        // The given host is copied into the held one, not kept, so the two stay distinct objects
        // yet equal, and SOCKET4 maps to the SOCKS4 type.
        proxy.setProxy(given);
        assertNotSame(given, proxy.getProxy());
        assertEquals(given, held);
        assertEquals(ProxyServer.PROXY_TYPE_SOCKS4, proxy.getType());

        // A direct type reports no host, yet the login still reaches the held object.
        proxy.setProxy(ProxyServer.PROXY_TYPE_DIRECT, given, "u", "p");
        assertNull(proxy.getHost());
        assertEquals("u", held.getUsername());
    }

    @Test
    public void hostInfoRefusesBadValuesAndUnknownTypeIsDirect() {
        HostInfo host = new HostInfo("127.0.0.1", 80);
        assertThrows(IllegalArgumentException.class, () -> new HostInfo("127.0.0.256", 80));
        assertThrows(IllegalArgumentException.class, () -> host.setHost("127.0.0.1", 65536));
        assertThrows(IllegalArgumentException.class, () -> host.setIp("localhost"));
        assertThrows(IllegalArgumentException.class, () -> host.setPort(-1));
        // The refused setters above left the host unchanged.
        assertEquals("127.0.0.1:80", host.toString());
        // A type code with no match falls back to DIRECT.
        assertEquals(HostInfo.ConnectionType.DIRECT, HostInfo.ConnectionType.getType(7));
    }
}
