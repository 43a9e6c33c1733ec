package com.ixrenix.gateway.entity;

/**
 * <p>
 * The gateway's answer to one request
 * </p>
 */
public class Resp {

    private String requestID;

    private String resultCode;

    private String data;

    /**
     * @param requestID request id
     * @param resultCode result code
     * @param data data
     */
    public Resp(String requestID, String resultCode, String data) {
        // Nothing is checked, and any value may be null. Resp has no setters.
        this.requestID = requestID;
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * @return requestID
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * @return resultCode
     */
    public String getResultCode() {
        return resultCode;
    }

    /**
     * @return data
     */
    public String getData() {
        return data;
    }
}
