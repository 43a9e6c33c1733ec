/*
 * Contract for setting the target host and posting a Req for a Resp.
 */
package com.ixrenix.gateway.send;

import com.ixrenix.gateway.entity.Req;
import com.ixrenix.gateway.entity.Resp;

public interface IPostMsg {
	public void setIp(String ip);
	public void setPort(int port);
	public Resp post(Req req) throws Exception;
}
