package com.ixrenix.gateway.common;

import com.ixrenix.gateway.common.pool.SocketObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens gateway sockets either directly or through an HTTP, SOCKS4 or SOCKS5 proxy, doing the
 * proxy handshake before the socket is handed out.
 */
public class ConnectionSupport {

    /**
     * Get connection to Gateway
     * 
     * @param proxyHost Proxy
     * @param destHost Gateway endpoint
     * @param timeout Timeout
     * @return Socket object
     * @throws IOException IOException
     */
    public static SocketObject getValidSockObj(HostInfo proxyHost, HostInfo destHost, int timeout)
            throws IOException {
        // The read timeout is set before connecting, so the proxy handshake reads below are
        // bounded by the same timeout as the connect itself.
        Socket socket = new Socket();
        socket.setSoTimeout(timeout);
        try {
            switch (proxyHost.getType()) {
                case DIRECT:
                    socket.connect(new InetSocketAddress(destHost.getIp(), destHost.getPort()),
                            timeout);
                    break;
                // For every proxy type the TCP connect goes to the proxy, and the handshake then
                // asks the proxy to reach destHost.
                case HTTP:
                    socket.connect(new InetSocketAddress(proxyHost.getIp(), proxyHost.getPort()),
                            timeout);
                    connectToHttp(socket, proxyHost, destHost);
                    break;
                case SOCKET4:
                    socket.connect(new InetSocketAddress(proxyHost.getIp(), proxyHost.getPort()),
                            timeout);
                    connectToSocks4(socket, proxyHost, destHost);
                    break;
                case SOCKET5:
                    socket.connect(new InetSocketAddress(proxyHost.getIp(), proxyHost.getPort()),
                            timeout);
                    connectToSocks5(socket, proxyHost, destHost);
                    break;
                // Any type not listed behaves like DIRECT.
                default:
                    socket.connect(new InetSocketAddress(destHost.getIp(), destHost.getPort()),
                            timeout);
                    break;
            }
        } catch (IOException e) {
            // A failed connect or handshake closes the socket, so no attempt leaves one open.
            socket.close();
            throw e;
        }

        // The socket is wrapped only after the handshake succeeds; a failed handshake throws
        // before this point.
        return new SocketObject(socket);
    }

    /**
     * Connect via http proxy
     * 
     * @param socket Socket
     * @param proxyHost Proxy host
     * @param destHost Destination host
     * @throws IOException IOException
     */
    private static void connectToHttp(Socket socket, HostInfo proxyHost, HostInfo destHost)
            throws IOException {

        // Sends a CONNECT request; any Proxy-Authorization header is added by HttpSupport when the
        // proxy type is HTTP.
        String httpReq = HttpSupport.getConnectResq(proxyHost, destHost);
        socket.getOutputStream().write(httpReq.getBytes());
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String str = reader.readLine();
        // A null or blank status line gives -1, which fails the 200 check below.
        int respCode = HttpSupport.getResponseCode(str);
        if (str != null) {
            // Drains the proxy's headers so the first byte left on the stream belongs to the
            // tunnelled connection.
            while (true) {
                String line = reader.readLine();
                if (line == null || line.equals("")) {
                    // blank line, or the proxy closing first, ends the response headers
                    break;
                }
            }
        }

        // Only status 200 counts as an established tunnel; the status line is included in the
        // message.
        if (respCode != HttpURLConnection.HTTP_OK) {
            throw new ConnectException("Could not connect to [" + destHost.toString() + "]: "
                    + str);
        }
    }

    /**
     * Connect via socket4 proxy
     * 
     * @param socket Socket
     * @param proxyHost Proxy host
     * @param destHost Destination host
     * @throws ConnectException ConnectException
     */
    private static void connectToSocks4(Socket socket, HostInfo proxyHost, HostInfo destHost)
            throws ConnectException {
        try {
            // 9 bytes: version 4, command 1 (connect), 2 port bytes, 4 IPv4 bytes, and a final
            // zero byte left as the empty user id terminator.
            byte[] req = new byte[9];
            req[0] = 0x04;
            req[1] = 0x01;
            byte[] portBytes = portToBytes(destHost.getPort());
            req[2] = portBytes[0];
            req[3] = portBytes[1];
            byte[] ipBytes = ipToBytes(destHost.getIp());
            for (int i = 0; i < ipBytes.length; i++) {
                req[i + 4] = ipBytes[i];
            }
            socket.getOutputStream().write(req);
            byte[] resp = new byte[8];
            // The reply must arrive in one read of exactly 8 bytes; 0x5A in the second byte means
            // the request was granted.
            int len = socket.getInputStream().read(resp);
            if (len != 8 || resp[0] != 0x00 || resp[1] != 0x5A) {
                throw new ConnectException("Failed to connect to Socks4 proxy server");
            }
        } catch (IOException e) {
            // IO failures are rethrown as ConnectException, so callers see one exception type for
            // handshake problems.
            throw new ConnectException(e.toString());
        }
    }

    /**
     * Connect via socket5 proxy
     * 
     * @param socket Socket
     * @param proxyHost Proxy host
     * @param destHost Destination host
     * @throws ConnectException ConnectException
     */
    private static void connectToSocks5(Socket socket, HostInfo proxyHost, HostInfo destHost)
            throws ConnectException {
        try {
            int reqLen = 0;
            int respLen = 0;
            byte[] tempBytes = null;
            // One buffer is reused for the greeting, the login and the connect request, so each
            // step overwrites bytes written by the one before.
            byte[] req = new byte[120];
            byte[] resp = new byte[100];
            req[0] = 0x05;
            if (proxyHost.needLogin()) {
                // Greeting with two method bytes; the reply must select method 0x02
                // (username/password).
                req[1] = 0x02;
                req[2] = 0x02;
                socket.getOutputStream().write(req, 0, 4);
                respLen = socket.getInputStream().read(resp);
                if (respLen != 2 || resp[1] != 0x02) {
                    throw new ConnectException("Failed to connect to Socks5 proxy server");
                }

                // Login sub-request (RFC 1929): version 1, byte 1 is the username length and byte 2
                // starts the username. For "ab"/"xyz" it is [01,02,'a','b',03,'x','y','z'], so
                // reqLen ends at 8. The length bytes limit each value to 255 bytes, and both
                // together must fit in the 120-byte buffer.
                req[0] = 0x01;
                tempBytes = proxyHost.getUsername().getBytes();
                req[1] = (byte) tempBytes.length;
                reqLen = copyBytes(tempBytes, req, 2);
                tempBytes = proxyHost.getPassword().getBytes();
                req[reqLen] = (byte) tempBytes.length;
                reqLen = copyBytes(tempBytes, req, reqLen + 1);

                socket.getOutputStream().write(req, 0, reqLen);
                respLen = socket.getInputStream().read(resp);
                // A status byte of 0 means the login was accepted.
                if (respLen != 2 || resp[1] != 0) {
                    throw new ConnectException("Failed to connect to Socks5 proxy server");
                }
            } else {
                // Greeting offering one method; the reply must select 0x00 (no authentication).
                req[1] = 0x01;
                socket.getOutputStream().write(req, 0, 3);
                respLen = socket.getInputStream().read(resp);
                if (respLen != 2 || resp[1] != 0x00) {
                    throw new ConnectException("Failed to connect to Socks5 proxy server");
                }
            }

            // Connect request: version, command 1, reserved 0, address type 1 (IPv4), 4 address
            // bytes, then 2 port bytes, 10 bytes in all.
            req[0] = 0x05;
            req[1] = 0x01;
            req[2] = 0x00;
            req[3] = 0x01;
            copyBytes(ipToBytes(destHost.getIp()), req, 4);
            copyBytes(portToBytes(destHost.getPort()), req, 8);
            socket.getOutputStream().write(req, 0, 10);
            respLen = socket.getInputStream().read(resp);
            // Only a 10-byte reply (an IPv4 bound address) with status 0 is accepted.
            if (respLen != 10 || resp[1] != 0x00) {
                throw new ConnectException("Failed to connect to Socks5 proxy server");
            }

        } catch (IOException e) {
            throw new ConnectException(e.toString());
        }
    }

    /**
     * Port bytes
     * 
     * @param port port
     * @return Bytes
     */
    private static byte[] portToBytes(int port) {
        byte[] result = new byte[2];
        byte low = 0;
        byte high = 0;

        // Big-endian, network order: port 9801 gives high 38 and low 73.
        high = (byte) (port / 256);
        low = (byte) (port % 256);
        result[0] = high;
        result[1] = low;
        return result;
    }

    /**
     * Get ip bytes
     * 
     * @param ip IP
     * @return Bytes
     */
    private static byte[] ipToBytes(String ip) {
        // Expects dotted IPv4 with exactly four parts; hostnames are not resolved here. Values
        // over 127 wrap when cast to byte, for example 192 becomes -64, which still gives the
        // right bit pattern on the wire.
        byte[] result = null;
        int p1 = ip.indexOf('.');
        int b0 = Integer.parseInt(ip.substring(0, p1));
        p1++;
        int p2 = ip.indexOf('.', p1);
        int b1 = Integer.parseInt(ip.substring(p1, p2));
        p2++;
        int p3 = ip.indexOf('.', p2);
        int b2 = Integer.parseInt(ip.substring(p2, p3));
        p3++;
        int b3 = Integer.parseInt(ip.substring(p3));
        result = new byte[4];
        result[0] = (byte) b0;
        result[1] = (byte) b1;
        result[2] = (byte) b2;
        result[3] = (byte) b3;
        return result;
    }

    /**
     * Copy bytes from sour to dest.
     * 
     * @param sour Sour
     * @param dest Dest
     * @param offset Offset
     * @return Offset
     */
    private static int copyBytes(byte[] sour, byte[] dest, int offset) {
        // dest must have room for offset + sour.length bytes. The return value is the next free
        // offset, so calls can be chained.
        for (int i = 0; i < sour.length; i++) {
            dest[i + offset] = sour[i];
        }
        return (offset + sour.length);
    }

}
