package com.ixrenix.gateway.common;

import com.google.protobuf.Message;
import com.ixrenix.gateway.common.pool.SocketObject;
import com.ixrenix.gateway.common.pool.SocketObjectFactory;

import java.io.IOException;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Sends protobuf messages to the gateway over pooled sockets using length-prefixed frames,
 * optionally through a proxy.
 */
public class ProxyServer {    

    /**
     * A placeholder that the factory keeps a reference to; setProxy changes this object in place,
     * so later sockets use the new settings.
     */
    private HostInfo proxyHost = new HostInfo("127.0.0.1", 0);

    /**
     * The largest accepted response frame, 10 MiB (10 * 1024 * 1024 bytes).
     */
    private static int maxFrameLen = 10485760;

    private GenericKeyedObjectPool pool;

    /**
     * Direct
     */
    @Deprecated
    public static final int PROXY_TYPE_DIRECT = 0;

    /**
     * Http proxy
     */
    @Deprecated
    public static final int PROXY_TYPE_HTTP = 1;

    /**
     * Socket4 proxy
     */
    @Deprecated
    public static final int PROXY_TYPE_SOCKS4 = 2;

    /**
     * Socket5 proxy
     */
    @Deprecated
    public static final int PROXY_TYPE_SOCKS5 = 3;

    /**
     * <p>
     * Basic structure
     * </p>
     * 
     * 
     * @param gwHost
     *            Host info for Gateway which receive MT msg.
     * @param wsHost 
     * @param isInShortMode 
     * @param soTimeout 
     */
    @SuppressWarnings("deprecation")
    public ProxyServer(HostInfo gwHost, HostInfo wsHost,boolean isInShortMode,int soTimeout) {
        SocketObjectFactory factory = new SocketObjectFactory();
        // The factory receives this same HostInfo instance; replacing the field instead of
        // changing it would leave the factory on the old proxy.
        factory.setProxyHost(this.proxyHost);
        factory.setGwMtHost(gwHost);
        factory.setGwMoHost(wsHost);
        factory.setInShortMode(isInShortMode);
        factory.setSoTimeout(soTimeout);
        this.pool = new GenericKeyedObjectPool(factory);
        // Sockets are validated on borrow and on return. At most 2 active per key, 6 in all, and
        // callers block when a key is exhausted.
        pool.setTestOnBorrow(true);
        pool.setTestOnReturn(true);
        pool.setMaxActive(2);
        pool.setMaxIdle(2);
        pool.setMaxTotal(6);
        pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
    }

    /**
     * <p>
     * Set proxy info <br>
     * {@link HostInfo#getType}
     * </p>
     * 
     * 
     * @param proxyHost
     */
    public void setProxy(HostInfo proxyHost) {
        // Values are copied field by field, so the caller's object is not shared. The type is set
        // before ip and port, so an invalid ip throws after the type has already changed.
        this.proxyHost.setType(proxyHost.getType());
        this.proxyHost.setIp(proxyHost.getIp());
        this.proxyHost.setPort(proxyHost.getPort());
        this.proxyHost.setUsername(proxyHost.getUsername());
        this.proxyHost.setPassword(proxyHost.getPassword());
    }

    /**
     * 
     * <p>
     * Get proxy info
     * </p>
     * 
     * 
     * @return Proxy info
     */
    public HostInfo getProxy() {
        return this.proxyHost;
    }

    /**
     * 
     * <p>
     * Send message to gateway which receiving MT
     * </p>
     * 
     *
     * @param request Msg
     * @return Response content
     * @throws Exception Exception
     */
    public byte[] sendMessage(Message request) throws Exception {
        byte[] result = null;
        if (request == null) {
            throw new NullPointerException("account");
        }
        
        // Borrowing can block while both MT sockets are in use.
        SocketObject sockObj = (SocketObject) pool
                .borrowObject(SocketObjectFactory.KEY_GW_MT);
        try {
            result = transfer(sockObj, request.toByteArray());
        } finally {
            // The socket is returned even after a failure. transfer marks broken sockets with
            // destory before that, and they are then handled by the validation on return.
            pool.returnObject(SocketObjectFactory.KEY_GW_MT,sockObj);
        }
        
        return result;
    }


    /**
     * <p>
     * Transfer data to gateway and get response Prerequisite verification sending msg
     * </p>
     * 
     * 
     * @param sockObj Socket
     * @param sendBytes Send bytes
     * @return Response content
     * @throws IOException IOException
     */
    @SuppressWarnings("deprecation")
    private final byte[] transfer(SocketObject sockObj, byte[] sendBytes) throws IOException {
        if (sendBytes == null) {
            throw new NullPointerException("sendBytes");
        }
        try {
            // Frame format: a 4-byte big-endian length, then the payload. The response uses the
            // same format.
            sockObj.getDos().writeInt(sendBytes.length);
            sockObj.getDos().write(sendBytes);
            sockObj.getDos().flush();
            int recvLength = sockObj.getDis().readInt();
            // A negative or oversized length means the stream can no longer be trusted, so the
            // socket is discarded before allocating a buffer.
            if (recvLength > maxFrameLen || recvLength < 0) {
                sockObj.destory();
                throw new RuntimeException("Adjusted frame length exceeds " + maxFrameLen
                        + ": " + recvLength);
            }
            byte[] recvBytes = new byte[recvLength];
            sockObj.getDis().readFully(recvBytes);
            return recvBytes;
        } catch (IOException e) {
            // After any IO error the stream position is unknown, so the socket is not reused.
            sockObj.destory();
            throw e;
        }

    }

    /**
     * <p>
     * Get host info
     * </p>
     * 
     * 
     * @return Host info
     */
    @Deprecated
    public HostInfo getHost() {
        // DIRECT gives null, so null means no proxy.
        if (this.proxyHost.getType() == HostInfo.ConnectionType.DIRECT) {
            return null;
        } else {
            return this.proxyHost;
        }
    }

    /**
     * <p>
     * Get proxy password
     * </p>
     *
     *
     * @return HostInfo type : getPassword()
     */
    @Deprecated
    public String getPassword() {
        return this.proxyHost.getPassword();
    }

    /**
     * <p>
     * Get proxy type
     * </p>
     *  
     * 
     * @return HostInfo type : getType()
     */
    @Deprecated
    public int getType() {
        // The ordinal equals the index for the current declaration order.
        return this.proxyHost.getType().ordinal();
    }

    /**
     * <p>
     * Get proxy username
     * </p>
     *
     *
     * @return HostInfo type : getUsername()
     */
    @Deprecated
    public String getUserName() {
        return this.proxyHost.getUsername();
    }

    /**
     * <p>
     * Set proxy info, support for direct, Http, Socket4, Socket5
     * </p>
     * 
     * Set proxy,just using for transfer msg to gateway from client
     * 
     * <br> {@link HostInfo}
     * 
     * @param proxyType Proxy type
     * @param proxyIp Proxy ip
     * @param proxyPort Proxy port
     * @param proxyUserName Proxy username
     * @param proxyPassword Proxy password
     */
    public void setProxy(int proxyType, String proxyIp, int proxyPort, String proxyUserName,
            String proxyPassword) {
        HostInfo proxyHost = new HostInfo(proxyIp, proxyPort);
        proxyHost.setType(HostInfo.ConnectionType.getType(proxyType));
        proxyHost.setUsername(proxyUserName);
        proxyHost.setPassword(proxyPassword);
        setProxy(proxyHost);
    }

    /**
     * <p>
     * Set proxy info
     * </p>
     * 
     * 
     * @param proxyType Take effect when provided proxy type <br>
     *            {@link ProxyServer#PROXY_TYPE_DIRECT} <br>
     *            {@link ProxyServer#PROXY_TYPE_HTTP} <br>
     *            {@link ProxyServer#PROXY_TYPE_SOCKS4} <br>
     *            {@link ProxyServer#PROXY_TYPE_SOCKS5}
     * @param proxyIp Take effect when provided proxy type
     * @param proxyPort Take effect when provided proxy type
     */
    public void setProxy(int proxyType, String proxyIp, int proxyPort) {
        // Blank credentials mean needLogin is false, so no SOCKS5 login is attempted.
        setProxy(proxyType, proxyIp, proxyPort, "", "");
    }

    /**
     * <p>
     * Set proxy info
     * </p>
     * 
     * 
     * @param proxyType Take effect when the proxy type <br>
     *            {@link ProxyServer#PROXY_TYPE_DIRECT} <br>
     *            {@link ProxyServer#PROXY_TYPE_HTTP} <br>
     *            {@link ProxyServer#PROXY_TYPE_SOCKS4} <br>
     *            {@link ProxyServer#PROXY_TYPE_SOCKS5}
     * @param proxyHost Take effect is proxy type
     * @param proxyUserName Take effect is proxy type
     * @param proxyPassword Take effect is proxy type
     */
    public void setProxy(int proxyType, HostInfo proxyHost, String proxyUserName,
            String proxyPassword) {
        setProxy(proxyType, proxyHost.getIp(), proxyHost.getPort(), proxyUserName, proxyPassword);
    }
    
}
