package com.ixrenix.gateway.common.pool;

import com.ixrenix.gateway.common.ConnectionSupport;
import com.ixrenix.gateway.common.HostInfo;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * Makes, validates and destroys the pooled gateway sockets.
 */
public class SocketObjectFactory extends BaseKeyedPoolableObjectFactory<String, SocketObject> {

    /**
     * Key of the sockets to the gateway which receives MT msg; any other key opens to the MO host.
     */
    public static final String KEY_GW_MT = "GW_MT";

    /**
     * These HostInfo objects are kept, not copied, so changes made to them in place reach later
     * connections.
     */
    private HostInfo proxyHost;

    private HostInfo gwMtHost;

    private HostInfo gwMoHost;

    /**
     * In short mode a socket serves one message and is closed when it comes back.
     */
    private boolean inShortMode;

    private int soTimeout;

    @Override
    public SocketObject makeObject(String key) throws Exception {
        // Any key other than KEY_GW_MT, null included, connects to gwMoHost. The hosts are read
        // here, so a change to them reaches only sockets made after it.
        HostInfo destHost = KEY_GW_MT.equals(key) ? gwMtHost : gwMoHost;
        return ConnectionSupport.getValidSockObj(proxyHost, destHost, soTimeout);
    }

    @Override
    public boolean validateObject(String key, SocketObject obj) {
        // isClosed reflects only a local close, so a socket the peer has ended still passes until
        // destory is called on it.
        return obj.getSocket().isConnected() && !obj.getSocket().isClosed();
    }

    @Override
    public void passivateObject(String key, SocketObject obj) {
        // This runs when a socket is returned. In short mode, closing it here makes its next
        // validation fail, so the next borrower gets a new connection.
        if (inShortMode) {
            obj.destory();
        }
    }

    @Override
    public void destroyObject(String key, SocketObject obj) {
        obj.destory();
    }

    /**
     * @param proxyHost proxyHost
     */
    public void setProxyHost(HostInfo proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * @param gwMtHost gwMtHost
     */
    public void setGwMtHost(HostInfo gwMtHost) {
        this.gwMtHost = gwMtHost;
    }

    /**
     * @param gwMoHost gwMoHost
     */
    public void setGwMoHost(HostInfo gwMoHost) {
        this.gwMoHost = gwMoHost;
    }

    /**
     * @param inShortMode inShortMode
     */
    public void setInShortMode(boolean inShortMode) {
        this.inShortMode = inShortMode;
    }

    /**
     * @param soTimeout soTimeout
     */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }
}
