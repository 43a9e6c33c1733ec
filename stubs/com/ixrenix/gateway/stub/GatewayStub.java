package com.ixrenix.gateway.stub;

import com.ixrenix.gateway.common.protobuf.mt.CommonRequest.TRequest;
import com.ixrenix.gateway.common.protobuf.mt.CommonResponse.TResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the message gateway, which can't be had here; it is not the real gateway.
 * It listens on 127.0.0.1, reads each frame (a 4-byte big-endian length, then a TRequest) and
 * answers it with a TResponse frame: the request's requestID, resultCode "0" and the request's
 * data. Started with a port, 18090 by default.
 */
public class GatewayStub {

    private final ServerSocket server;

    private final AtomicInteger connections = new AtomicInteger();

    /**
     * @param port port on 127.0.0.1, 0 for any free one
     * @throws IOException IOException
     */
    public GatewayStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Accepts connections in a background thread.
     *
     * @return this
     */
    public GatewayStub start() {
        Thread t = new Thread(this::run, "gateway-stub");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /**
     * Accepts connections until closed, each served in a thread of its own.
     */
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                System.out.println("connection " + connections.incrementAndGet() + " from "
                        + socket.getRemoteSocketAddress());
                Thread t = new Thread(() -> serve(socket));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * Answers each frame on one connection until the peer closes it.
     *
     * @param socket Connected socket
     */
    public static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream dis = new DataInputStream(s.getInputStream());
            DataOutputStream dos = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame;
                try {
                    frame = new byte[dis.readInt()];
                } catch (EOFException e) {
                    return;
                }
                dis.readFully(frame);
                TRequest req = TRequest.parseFrom(frame);
                System.out.println("request " + req.getRequestID() + ": " + req.getData());
                byte[] resp = TResponse.newBuilder().setRequestID(req.getRequestID())
                        .setResultCode("0").setData(req.getData()).build().toByteArray();
                dos.writeInt(resp.length);
                dos.write(resp);
                dos.flush();
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        }
    }

    /**
     * @return port listened on
     */
    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * @return connections accepted so far
     */
    public int getConnections() {
        return connections.get();
    }

    /**
     * Stops accepting.
     *
     * @throws IOException IOException
     */
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        GatewayStub stub = new GatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        System.out.println("gateway stand-in listening on 127.0.0.1:" + stub.getPort());
        stub.run();
    }
}
