package com.ixrenix.gateway.common.pool;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * One connected gateway socket, with data streams for the binary frames and a reader over the
 * same input for HTTP answers.
 */
public class SocketObject {

    private final Socket socket;

    private final DataInputStream dis;

    private final DataOutputStream dos;

    private final BufferedReader reader;

    /**
     * @param socket Connected socket
     * @throws IOException IOException
     */
    public SocketObject(Socket socket) throws IOException {
        this.socket = socket;
        this.dis = new DataInputStream(socket.getInputStream());
        // Buffered, so a frame goes out on flush
        this.dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // The reader and dis share one socket input. Bytes the reader has buffered ahead are not
        // seen by dis, so a frame must not follow an HTTP answer on the same socket unread.
        this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    }

    /**
     * @return socket
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * @return input stream for frames
     */
    public DataInputStream getDis() {
        return dis;
    }

    /**
     * @return output stream for frames
     */
    public DataOutputStream getDos() {
        return dos;
    }

    /**
     * @return reader for HTTP answers
     */
    public BufferedReader getReader() {
        return reader;
    }

    /**
     * <p>
     * Close the socket, so that the pool's validation fails and the pool discards it
     * </p>
     */
    public void destory() {
        // An IOException from closing is ignored. Closing the socket also closes all three
        // streams.
        try {
            socket.close();
        } catch (IOException e) {
            // already unusable
        }
    }
}
