/*
 * Tests DefaultPostMsg end to end against a GatewayStub started on a free port for each test,
 * which answers every framed request with its id, result code 0 and its data. The tests cover
 * connection reuse and short mode, setting the address after construction, dropping a connection
 * after a bad reply length, and posting through HTTP, SOCKS4 and SOCKS5 proxies with and without
 * login, including refusals. Proxy tests build their clients through one helper.
 */
package com.ixrenix.gateway.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixrenix.gateway.common.ProxyServer;
import com.ixrenix.gateway.entity.Req;
import com.ixrenix.gateway.entity.Resp;
import com.ixrenix.gateway.stub.GatewayStub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import javax.net.ServerSocketFactory;

import org.bbottema.javasocksproxyserver.SocksServer;
import org.bbottema.javasocksproxyserver.auth.UsernamePasswordAuthenticator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class DefaultPostMsgTest {

    private GatewayStub gateway;

    @Before
    public void startGateway() throws Exception {
        // A new stub per test keeps the connection count to that test's posts.
        gateway = new GatewayStub(0).start();
    }

    @After
    public void stopGateway() throws Exception {
        gateway.close();
    }

    /**
     * Every post uses the same company, time stamp, action and sign, so only id and data vary; the
     * echo must return both with result 0.
     */
    private static void assertEcho(IPostMsg postMsg, String id, String data) throws Exception {
        Resp resp = postMsg.post(new Req(id, "c1", 1700000000000L, "send", "s", data));
        assertEquals(id, resp.getRequestID());
        assertEquals("0", resp.getResultCode());
        assertEquals(data, resp.getData());
    }

    @Test
    public void postsReuseOneConnection() throws Exception {
        DefaultPostMsg postMsg = new DefaultPostMsg("127.0.0.1", gateway.getPort());
        assertEcho(postMsg, "r1", "first");
        assertEcho(postMsg, "r2", "second");
        // Two posts over one accepted connection show the first socket was kept and reused.
        assertEquals(1, gateway.getConnections());
    }

    @Test
    public void shortModeOpensConnectionPerPost() throws Exception {
        // With the third argument true, one connection per post is expected.
        DefaultPostMsg postMsg = new DefaultPostMsg("127.0.0.1", gateway.getPort(), true);
        assertEcho(postMsg, "r1", "first");
        assertEcho(postMsg, "r2", "second");
        assertEquals(2, gateway.getConnections());
    }

    @Test
    public void setIpAndPortReachAnotherGateway() throws Exception {
        DefaultPostMsg postMsg = new DefaultPostMsg();
        postMsg.setIp("127.0.0.1");
        postMsg.setPort(gateway.getPort());
        assertEcho(postMsg, "r1", "moved");
    }

    @Test
    public void badReplyLengthFailsPostAndNextUsesFreshConnection() throws Exception {
        // A hand-made server: each of the first two accepted connections gets one request read and
        // a bare length back, negative then oversized, with no body; only the third accepted
        // connection is answered properly. So r3 passes only if DefaultPostMsg dropped each failed
        // socket and opened a new one.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try {
                    for (int badLength : new int[] {-1, 10485761}) {
                        Socket socket = server.accept();
                        DataInputStream dis = new DataInputStream(socket.getInputStream());
                        // Reading the whole frame first makes the bad length follow a complete
                        // request.
                        dis.readFully(new byte[dis.readInt()]);
                        new DataOutputStream(socket.getOutputStream()).writeInt(badLength);
                    }
                    GatewayStub.serve(server.accept());
                } catch (Exception e) {
                    // the test fails on its own
                }
            });
            // Daemon, so a thread left waiting in accept cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
            DefaultPostMsg postMsg = new DefaultPostMsg(false, 5000);
            postMsg.setIp("127.0.0.1");
            postMsg.setPort(server.getLocalPort());
            assertThrows(RuntimeException.class, () -> assertEcho(postMsg, "r1", "negative"));
            assertThrows(RuntimeException.class, () -> assertEcho(postMsg, "r2", "too long"));
            assertEcho(postMsg, "r3", "fresh");
        }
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
        // LittleProxy on a free local port, accepting only the one login checked below.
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
            // A wrong password makes the proxy refuse with status 407, which is expected to
            // surface in the ConnectException message; the message is also the assertion text, so
            // a failure shows it.
            ConnectException e = assertThrows(ConnectException.class,
                    () -> assertEcho(client(ProxyServer.PROXY_TYPE_HTTP, port, "user", "wrong"),
                            "h2", "refused"));
            assertTrue(e.getMessage(), e.getMessage().contains(" 407 "));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void refusedProxyHandshakeClosesItsSocket() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // A fake HTTP proxy: it skips the CONNECT request's header lines up to the blank line,
            // answers 403, then waits for the next byte. read gives -1 only once the client has
            // closed its end, while a timeout after 5000 ms or another error gives -2, so -1 shows
            // the refused handshake's socket was closed rather than left open.
            CompletableFuture<Integer> proxySide = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = proxy.accept()) {
                    socket.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));
                    while (!in.readLine().isEmpty()) {
                        // CONNECT headers
                    }
                    socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
                    return in.read();
                } catch (IOException e) {
                    return -2;
                }
            });
            assertThrows(ConnectException.class, () -> assertEcho(
                    client(ProxyServer.PROXY_TYPE_HTTP, proxy.getLocalPort(), "", ""), "h3", "x"));
            assertEquals(-1, (int) proxySide.get());
        }
    }

    @Test
    public void postsThroughSocks4AndSocks5() throws Exception {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = listener.getLocalPort();
        SocksServer proxy = socksServer(listener);
        proxy.start();
        try {
            // One SOCKS server takes both protocol versions, each with an empty login.
            assertEcho(client(ProxyServer.PROXY_TYPE_SOCKS4, port, "", ""), "s4", "via socks4");
            assertEcho(client(ProxyServer.PROXY_TYPE_SOCKS5, port, "", ""), "s5", "via socks5");
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void postsThroughSocks5WithLogin() throws Exception {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = listener.getLocalPort();
        // Only the one user and password checked here pass, so the second client, with a wrong
        // password, must fail to connect.
        SocksServer proxy = socksServer(listener).setAuthenticator(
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

    /**
     * A SOCKS server on a listener already bound to 127.0.0.1: its start binds in
     * another thread, so a post right after it could come before it listens.
     */
    private static SocksServer socksServer(ServerSocket listener) {
        // Every overload returns the pre-bound listener, ignoring the port, backlog and address
        // asked for.
        return new SocksServer(listener.getLocalPort()).setFactory(new ServerSocketFactory() {
            public ServerSocket createServerSocket(int port) {
                return listener;
            }

            public ServerSocket createServerSocket(int port, int backlog) {
                return listener;
            }

            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                return listener;
            }
        });
    }
}
