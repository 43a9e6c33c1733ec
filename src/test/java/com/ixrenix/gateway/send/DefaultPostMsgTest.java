package com.ixrenix.gateway.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixrenix.gateway.entity.Req;
import com.ixrenix.gateway.entity.Resp;
import com.ixrenix.gateway.stub.GatewayStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultPostMsgTest {

    private GatewayStub gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStub(0).start();
    }

    @After
    public void stopGateway() throws Exception {
        gateway.close();
    }

    static void assertEcho(IPostMsg postMsg, String id, String data) throws Exception {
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
        assertEquals(1, gateway.getConnections());
    }

    @Test
    public void shortModeOpensConnectionPerPost() throws Exception {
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
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try {
                    for (int badLength : new int[] {-1, 10485761}) {
                        Socket socket = server.accept();
                        DataInputStream dis = new DataInputStream(socket.getInputStream());
                        dis.readFully(new byte[dis.readInt()]);
                        new DataOutputStream(socket.getOutputStream()).writeInt(badLength);
                    }
                    GatewayStub.serve(server.accept());
                } catch (Exception e) {
                    // the test fails on its own
                }
            });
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
}
