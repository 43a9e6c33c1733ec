/*
 * Tests HttpSupport against a local JDK HTTP server that echoes each POST body joined with its
 * Proxy-Authorization and SOAPAction values, so each assertion shows both what getPostReq wrote
 * and what getRespContent read. Both posts share one socket, so the first answer must be read
 * exactly to its end before the second can be read. A second test covers the code taken from a
 * status line.
 */
package com.ixrenix.gateway.common;

import static org.junit.Assert.assertEquals;

import com.ixrenix.gateway.common.pool.SocketObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpSupportTest {

    @Test
    public void postsTwoRequestsOnOneSocketAndReadsEachBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/BackStageService.asmx", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1;) {
                body.write(b);
            }
            // getFirst gives null for an absent header, and concatenation turns it into the text
            // null that the second assertion expects.
            byte[] out = (body + "|" + exchange.getRequestHeaders().getFirst("Proxy-Authorization")
                    + "|" + exchange.getRequestHeaders().getFirst("SOAPAction"))
                    .getBytes(StandardCharsets.UTF_8);
            // A length above zero sends a fixed-length body, not a chunked one.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            HostInfo direct = new HostInfo("127.0.0.1", 0);
            HostInfo dest = new HostInfo("127.0.0.1", server.getAddress().getPort());
            // httpProxy goes only to getPostReq, never to getValidSockObj, so nothing here opens
            // port 3128.
            HostInfo httpProxy = new HostInfo("127.0.0.1", 3128);
            httpProxy.setType(HostInfo.ConnectionType.HTTP);
            httpProxy.setUsername("ab");
            httpProxy.setPassword("xyz");
            SocketObject obj = ConnectionSupport.getValidSockObj(direct, dest, 5000);

            obj.getDos().write(HttpSupport.getPostReq(httpProxy, dest, "SOAPAction: \"Send\"",
                    "<first/>").getBytes(StandardCharsets.UTF_8));
            obj.getDos().flush();
            assertEquals("<first/>|Basic YWI6eHl6|\"Send\"", HttpSupport.getRespContent(obj));

            // non-ASCII UTF-8 text: Content-Length counts bytes both ways
            String second = "<second>\u00e9\u4e2d\ud83d\ude00</second>";
            // The body is 21 chars but 26 UTF-8 bytes: 17 ASCII, 2 for the accented letter, 3 for
            // the CJK one, 4 for the surrogate pair. With direct and a null header, no proxy login
            // and no SOAPAction are expected.
            obj.getDos().write(HttpSupport.getPostReq(direct, dest, null, second)
                    .getBytes(StandardCharsets.UTF_8));
            obj.getDos().flush();
            assertEquals(second + "|null|null", HttpSupport.getRespContent(obj));
            obj.destory();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void responseCodeOfStatusLine() {
        assertEquals(200, HttpSupport.getResponseCode("HTTP/1.1 200 OK"));
        assertEquals(407, HttpSupport.getResponseCode("HTTP/1.1 407 Proxy Authentication Required"));
        // Neither line has a code token after the version, so each gives -1.
        assertEquals(-1, HttpSupport.getResponseCode(" "));
        assertEquals(-1, HttpSupport.getResponseCode("HTTP/1.1"));
    }
}
