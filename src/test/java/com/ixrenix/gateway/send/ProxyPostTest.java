package com.ixrenix.gateway.send;

import static com.ixrenix.gateway.send.DefaultPostMsgTest.assertEcho;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixrenix.gateway.common.ProxyServer;
import com.ixrenix.gateway.stub.GatewayStub;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.bbottema.javasocksproxyserver.SocksServer;
import org.bbottema.javasocksproxyserver.auth.UsernamePasswordAuthenticator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class ProxyPostTest {

    private GatewayStub gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStub(0).start();
    }

    @After
    public void stopGateway() throws Exception {
        gateway.close();
    }

    private DefaultPostMsg client(int proxyType, int proxyPort, String user, String password) {
        DefaultPostMsg postMsg = new DefaultPostMsg(false, 5000);
        postMsg.setIp("127.0.0.1");
        postMsg.setPort(gateway.getPort());
        postMsg.getProxy().setProxy(proxyType, "127.0.0.1", proxyPort, user, password);
        return postMsg;
    }

    @Test
    public void postsThroughHttpProxyWithCredentials() throws Exception {
        HttpProxyServer proxy = DefaultHttpProxyServer.bootstrap()
                .withAddress(new InetSocketAddress("127.0.0.1", 0))
                .withProxyAuthenticator(new ProxyAuthenticator() {
                    public boolean authenticate(String user, String password) {
                        return "user".equals(user) && "secret".equals(password);
                    }

                    public String getRealm() {
                        return "test";
                    }
                }).start();
        try {
            int port = proxy.getListenAddress().getPort();
            assertEcho(client(ProxyServer.PROXY_TYPE_HTTP, port, "user", "secret"), "h1", "via http");
            ConnectException e = assertThrows(ConnectException.class,
                    () -> assertEcho(client(ProxyServer.PROXY_TYPE_HTTP, port, "user", "wrong"),
                            "h2", "refused"));
            assertTrue(e.getMessage(), e.getMessage().contains(" 407 "));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void postsThroughSocks4AndSocks5() throws Exception {
        int port = freePort();
        SocksServer proxy = new SocksServer(port);
        proxy.start();
        try {
            assertEcho(client(ProxyServer.PROXY_TYPE_SOCKS4, port, "", ""), "s4", "via socks4");
            assertEcho(client(ProxyServer.PROXY_TYPE_SOCKS5, port, "", ""), "s5", "via socks5");
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void postsThroughSocks5WithLogin() throws Exception {
        int port = freePort();
        SocksServer proxy = new SocksServer(port).setAuthenticator(
                new UsernamePasswordAuthenticator(false) {
                    public boolean validate(String user, String password) {
                        return "ab".equals(user) && "xyz".equals(password);
                    }
                });
        proxy.start();
        try {
            assertEcho(client(ProxyServer.PROXY_TYPE_SOCKS5, port, "ab", "xyz"), "s5", "login");
            assertThrows(ConnectException.class, () -> assertEcho(
                    client(ProxyServer.PROXY_TYPE_SOCKS5, port, "ab", "wrong"), "s6", "refused"));
        } finally {
            proxy.stop();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
