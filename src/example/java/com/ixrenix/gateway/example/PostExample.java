package com.ixrenix.gateway.example;

import com.ixrenix.gateway.entity.Req;
import com.ixrenix.gateway.entity.Resp;
import com.ixrenix.gateway.send.DefaultPostMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Posts one request for each line of standard input, the line as its data, and prints each answer.
 * Arguments: gatewayIp gatewayPort [proxyType proxyIp proxyPort [proxyUser proxyPassword]],
 * proxyType as in ProxyServer.PROXY_TYPE_* (1 HTTP, 2 SOCKS4, 3 SOCKS5).
 */
public class PostExample {

    public static void main(String[] args) throws Exception {
        DefaultPostMsg postMsg = new DefaultPostMsg(args[0], Integer.parseInt(args[1]));
        // A proxy is set only when at least five arguments are given. Its user and password are
        // taken only when all seven are given, and are otherwise empty strings.
        if (args.length >= 5) {
            postMsg.getProxy().setProxy(Integer.parseInt(args[2]), args[3],
                    Integer.parseInt(args[4]), args.length >= 7 ? args[5] : "",
                    args.length >= 7 ? args[6] : "");
        }
        // Lines are read as UTF-8 whatever the platform default is.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            // Each line gets a new random requestID and an empty sign.
            Resp resp = postMsg.post(new Req(UUID.randomUUID().toString(), "example",
                    System.currentTimeMillis(), "post", "", line));
            System.out.println(resp.getRequestID() + " " + resp.getResultCode() + " "
                    + resp.getData());
        }
    }
}
