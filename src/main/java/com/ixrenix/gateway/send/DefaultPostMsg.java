/*
 * Sends a request to the gateway over protobuf. post copies the Req fields into a TRequest, hands
 * it to a ProxyServer, parses the reply bytes as a TResponse and maps that to a Resp. Every
 * constructor ends in the two-argument one that builds the proxy from gwHost and wsHost.
 */
package com.ixrenix.gateway.send;

import com.ixrenix.gateway.common.HostInfo;
import com.ixrenix.gateway.common.ProxyServer;
import com.ixrenix.gateway.common.protobuf.mt.CommonRequest.TRequest;
import com.ixrenix.gateway.common.protobuf.mt.CommonResponse.TResponse;
import com.ixrenix.gateway.entity.Req;
import com.ixrenix.gateway.entity.Resp;

public class DefaultPostMsg implements IPostMsg {

	/**
	 * These initializers run before the proxy is built, so the proxy gets these objects; the ip
	 * and port constructors call setHost on gwHost only afterwards.
	 */
	private HostInfo wsHost = new HostInfo("203.0.113.10", 8088);
	private HostInfo gwHost = new HostInfo("203.0.113.10", 18090);

	private ProxyServer proxy;

	public DefaultPostMsg(String ip, int port) 
	{
		this(false);
		gwHost.setHost(ip, port);
	}

	public void setIp(String ip) {
		gwHost.setIp(ip);
	}

	public void setPort(int port) {
		gwHost.setPort(port);
	}
	
	public ProxyServer getProxy()
	{
		return this.proxy;
	}

	public DefaultPostMsg(String ip, int port, boolean isInShortMode) {
		this(isInShortMode);
		gwHost.setHost(ip, port);
	}
	
	public DefaultPostMsg()
	{
		this(false);
	}

	public DefaultPostMsg(boolean isInShortMode) {
		// Without an explicit timeout, 50000 is passed as soTimeout.
		this(isInShortMode,50000);
	}
	
	public DefaultPostMsg(boolean isInShortMode,int soTimeout) {
		proxy = new ProxyServer(gwHost, wsHost, isInShortMode,soTimeout);
		
	}
	
	
	

	public Resp post(Req req) throws Exception {

		String requestID = req.getRequestID();
		String companyCode = req.getCompanyCode();
		long  timeStamp = req.getTimeStamp();
		String actionType = req.getActionType();
		String sign = req.getSign();
		String data = req.getData();	
		TRequest reqMsg = encode(requestID,
				companyCode,timeStamp,actionType,sign,data);
			
		TResponse respMsg = TResponse.parseFrom(proxy.sendMessage(reqMsg));

		if (respMsg != null) {
			return convertResp(respMsg);
		}

		return null;
	}

	private TRequest encode(String requestID, String companyCode,
			long timeStamp, String actionType, String sign, String data) {

		TRequest.Builder builder = TRequest.newBuilder();

		builder.setRequestID(requestID);
		builder.setCompanyCode(companyCode);
		builder.setTimeStamp(timeStamp);
		builder.setActionType(actionType);
		builder.setSign(sign);
		
		// Generated protobuf setters throw NullPointerException on null, so data is set only when
		// present; the other five fields must be non-null.
		if(data != null)
		{
			builder.setData(data);
		}

		return builder.build();

	}

	private Resp convertResp(TResponse respMsg) {

		String requestID = respMsg.getRequestID();
		String resultCode = respMsg.getResultCode();
		String data = respMsg.getData();

		return new Resp(requestID, resultCode, data);
	}

}
