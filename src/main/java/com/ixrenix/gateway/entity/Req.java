package com.ixrenix.gateway.entity;

/**
 * <p>
 * One request posted to the gateway
 * </p>
 */
public class Req {

    private String requestID;

    private String companyCode;

    private long timeStamp;

    private String actionType;

    private String sign;

    /**
     * Optional; null leaves the frame's data field unset.
     */
    private String data;

    /**
     * @param requestID request id
     * @param companyCode company code
     * @param timeStamp time stamp
     * @param actionType action type
     * @param sign sign
     * @param data data
     */
    public Req(String requestID, String companyCode, long timeStamp, String actionType,
            String sign, String data) {
        // Nothing is checked, and any value may be null. Fields are set only here, because Req has
        // no setters.
        this.requestID = requestID;
        this.companyCode = companyCode;
        this.timeStamp = timeStamp;
        this.actionType = actionType;
        this.sign = sign;
        this.data = data;
    }

    /**
     * @return requestID
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * @return companyCode
     */
    public String getCompanyCode() {
        return companyCode;
    }

    /**
     * @return timeStamp
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * @return actionType
     */
    public String getActionType() {
        return actionType;
    }

    /**
     * @return sign
     */
    public String getSign() {
        return sign;
    }

    /**
     * @return data
     */
    public String getData() {
        return data;
    }
}
