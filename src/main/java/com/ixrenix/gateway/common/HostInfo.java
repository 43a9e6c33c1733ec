package com.ixrenix.gateway.common;

import com.ixrenix.gateway.common.util.CommonUtil;

/**
 * <p>
 * Set proxy info
 * </p>
 */
public class HostInfo {

    /**
     * Proxy type
     */
    public static enum ConnectionType {
        /** Direct */
        DIRECT(0),
        /** Http **/
        HTTP(1),
        /** Socks4 **/
        SOCKET4(2),
        /** Socks5 **/
        SOCKET5(3);

        /**
         * Numeric code matching the deprecated ProxyServer PROXY_TYPE_* constants.
         */
        private final int index;

        private ConnectionType(int index) {
            this.index = index;
        }

        /**
         * <p>
         * Get index
         * </p>
         *
         *
         * @return index
         */
        public int getIndex() {
            return index;
        }

        /**
         * <p>
         * Get proxy type
         * </p>
         *
         *
         * @param index Proxy type index default direct
         * @return Proxy type
         */
        public static ConnectionType getType(int index) {
            // Unknown codes map to DIRECT rather than failing.
            switch (index) {
                case 0:
                    return DIRECT;
                case 1:
                    return HTTP;
                case 2:
                    return SOCKET4;
                case 3:
                    return SOCKET5;
                default:
                    return DIRECT;
            }
        }
    };

    /**
     * Proxy ip
     */
    private String ip;

    private int port;

    /**
     * Defaults to DIRECT, so a host with no type set is connected to without a proxy.
     */
    private ConnectionType type = ConnectionType.DIRECT;

    /**
     * PROXY_NAME
     */
    private String username;

    /**
     * PROXY_PASSWORD
     */
    private String password;

    /**
     * 
     * @param ip ip
     * @param port port
     */
    public HostInfo(String ip, int port) {
        setHost(ip, port);
    }

    /**
     * <p>
     * Set ip and port
     * </p>
     * 
     * 
     * @param ip ip
     * @param port port
     */
    public void setHost(String ip, int port) {
        // Validation happens before either field is assigned, so a rejected call leaves the old ip
        // and port in place.
        if (!CommonUtil.isIP(ip)) {
            throw new IllegalArgumentException("Invalid IP Address");
        } else if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range:" + port);
        }
        this.ip = ip;
        this.port = port;
    }

    /**
     * <p>
     * Get ip
     * </p>
     * 
     * @return ip
     */
    public String getIp() {
        return this.ip;
    }

    /**
     * <p>
     * Get port
     * </p>
     *
     *
     * @return port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * <p>
     * Get host info, like "192.168.1.10:9801"
     * </p>
     *
     *
     * @return Host info
     */
    @Override
    public String toString() {
        return ip + ":" + port;
    }

    /**
     * <p>
     * Compare to proxy
     * </p>
     * 
     * @param obj Host info
     * @return True or False
     */
    @Override
    public final boolean equals(Object obj) {
        // equals and hashCode use only ip and port, so hosts that differ only in type or
        // credentials are equal.
        if (null == obj || !(obj instanceof HostInfo)) {
            return false;
        }
        HostInfo sockAddr = (HostInfo) obj;
        boolean sameIP = false;
        if (ip != null) {
            sameIP = ip.equals(sockAddr.ip);
        } else {
            sameIP = (ip == null && sockAddr.ip == null);
        }

        return sameIP && (port == sockAddr.port);
    }

    /**
     * <p>
     * Need username and password or not
     * </p>
     *
     *
     * 
     * @return True needed,False not ;
     */
    public boolean needLogin() {
        // Only the username decides; a blank username disables SOCKS5 login even when a password
        // is set.
        if (CommonUtil.isNotBlank(this.username)) {
            return true;
        }
        return false;
    }


    /**
     * <p>
     * Compute hashcode
     * </p>
     * 
     * @return Hashcode
     */
    @Override
    public final int hashCode() {
        // Consistent with equals: equal ip and port give equal hashes.
        return ip != null ? ip.hashCode() + port : port;
    }

    /**
     * @return username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return type
     */
    public ConnectionType getType() {
        return type;
    }

    /**
     * @param type type
     */
    public void setType(ConnectionType type) {
        this.type = type;
    }

    /**
     * @param ip ip
     */
    public void setIp(String ip) {
        if (!CommonUtil.isIP(ip)) {
            throw new IllegalArgumentException("Invalid IP Address");
        }
        this.ip = ip;
    }

    /**
     * @param port port
     */
    public void setPort(int port) {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range:" + port);
        }
        this.port = port;
    }
}
