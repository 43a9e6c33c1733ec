package com.ixrenix.gateway.common;

import com.ixrenix.gateway.common.pool.SocketObject;
import com.ixrenix.gateway.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Builds the HTTP text used for the proxy CONNECT and for gateway POSTs, and reads gateway
 * responses.
 */
public class HttpSupport {
    
    public static final String CRLF = "\r\n";
    

    /**
     * <p>
     * Get post body
     * </p>
     * 
     * 
     * @param proxyHost Proxy info
     * @param destHost Gateway info
     * @param addHead extra header line
     * @param httpBody body of http msg
     * @return String
     */
    public static String getPostReq(HostInfo proxyHost,HostInfo destHost,String addHead,String httpBody){    
        
        StringBuilder httpReq=new StringBuilder();
        httpReq.append("POST /BackStageService.asmx HTTP/1.1").append(CRLF);
        httpReq.append("Host: ").append(destHost.toString()).append(CRLF);
        httpReq.append("Content-Type: text/xml; charset=utf-8").append(CRLF);
        // The byte count of the body in UTF-8, the charset named above.
        httpReq.append("Content-Length: ").append(httpBody.getBytes(StandardCharsets.UTF_8).length)
                .append(CRLF);
        httpReq.append("Connection: Keep-Alive").append(CRLF);
        httpReq.append("Cache-Control: no-cache").append(CRLF);
        httpReq.append("Pragma: no-cache").append(CRLF);
        if(proxyHost!=null&&proxyHost.getType()==HostInfo.ConnectionType.HTTP){
            // The auth header ends in its own CRLF, so the header block stays well formed.
            httpReq.append(getProxyAuth(proxyHost));
        }
        if(CommonUtil.isNotBlank(addHead)){
            // addHead is a single header line without a trailing CRLF.
            httpReq.append(addHead).append(CRLF);
        }
        // The empty line separates the headers from the body.
        httpReq.append(CRLF);
        httpReq.append(httpBody);
        
        return httpReq.toString();
    }
    
    /**
     * <p>
     * Get connect header
     * </p>
     *
     *
     * @param proxyHost proxy host
     * @param destHost Gateway host
     * @return Request header
     */
    public static String getConnectResq(HostInfo proxyHost, HostInfo destHost) {
        StringBuffer httpReq = new StringBuffer();
        httpReq.append("CONNECT ").append(destHost.toString()).append(" HTTP/1.1")
                .append(CRLF);
        httpReq.append("User-Agent: PostMsg").append(CRLF);
        httpReq.append("Host: ").append(destHost.toString()).append(CRLF);
        httpReq.append("Content-Length: 0").append(CRLF);
        httpReq.append("Proxy-Connection: Keep-Alive").append(CRLF);
        httpReq.append("Cache-Control: no-cache").append(CRLF);
        httpReq.append("Pragma: no-cache").append(CRLF);
        if (proxyHost != null && proxyHost.getType() == HostInfo.ConnectionType.HTTP) {
            httpReq.append(getProxyAuth(proxyHost));
        }
        httpReq.append(CRLF);
        return httpReq.toString();
    }
    
    /**
     * <p>
     * Get proxy authorization info
     * </p>
     *
     *
     * @param proxyHost proxy host
     * @return Proxy authorization info
     */
    private static String getProxyAuth(HostInfo proxyHost) {
        StringBuilder proxyAuth = new StringBuilder();
        proxyAuth.append("Proxy-Authorization: Basic ");
        // Basic credentials are Base64 of "user:password". The commons-codec String encoder is
        // unchunked, so there is one line and no embedded line breaks.
        proxyAuth.append(Base64.encodeBase64String((proxyHost.getUsername() + ":" + proxyHost
                .getPassword()).getBytes()));
        return proxyAuth.append(CRLF).toString();
    }
    
    /**
     * <p>
     * Get gateway response content
     * </p>
     * 
     * 
     * @param obj Socket
     * @return Response content
     * @throws IOException IOException
     */
    public static String getRespContent(SocketObject obj) throws IOException {
        char[] chars = null;
        BufferedReader reader = obj.getReader();
        // A blank or missing status line makes the method return null without reading further.
        String str = reader.readLine();
        int respCode = 0;
        if (CommonUtil.isNotBlank(str)) {
            respCode = getResponseCode(str);
            if (respCode != HttpURLConnection.HTTP_OK) {
                System.out.println(str);
            }
            StringBuffer sb = new StringBuffer();
            // Headers are collected up to the blank line so that the reader is left at the start
            // of the body.
            while ((str = reader.readLine()) != null) {
                if (CommonUtil.isBlank(str)) {
                    break;
                }
                sb.append(str).append(CRLF);
            }

            // Get content-length
            Map<String, String> params = parseHttpHead(sb.toString());
            // Header names are lower-cased by parseHttpHead, so the lookup ignores case. A body
            // without Content-Length is not read, and null is returned.
            String tempStr = params.get("content-length");
            if (CommonUtil.isNotBlank(tempStr)) {
                int len = Integer.parseInt(tempStr);
                if (len <= 0) {
                    return null;
                }
                // The read buffer is capped at 8192 chars. For example, len 20000 is read in
                // chunks of at most 8192, 8192 and 3616.
                chars = new char[Math.min(len, 8192)];
                StringBuilder body = new StringBuilder();
                int read = 0;
                int cur = 0;
                while (read < len) {
                    cur = reader.read(chars, 0, Math.min(chars.length, len - read));
                    // On early end of stream the socket is closed and whatever was read so far is
                    // returned.
                    if (cur == -1) {
                        obj.getSocket().close();
                        break;
                    }
                    body.append(chars, 0, cur);
                    // len counts bytes: add each char's UTF-8 length (a surrogate pair's halves
                    // make 4), so a pair split across reads still counts right
                    for (int i = 0; i < cur; i++) {
                        char c = chars[i];
                        read += c < 0x80 ? 1 : (c < 0x800 || Character.isSurrogate(c)) ? 2 : 3;
                    }
                }

                return body.toString().trim();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Get response code
     * 
     * @param httpResp Request header response
     * @return Response code
     */
    public static int getResponseCode(String httpResp) {
        if (CommonUtil.isNotBlank(httpResp)) {
            String[] strs = httpResp.split(" ");
            if (strs.length >= 2) {
                // Takes the second space-separated field, as in "HTTP/1.1 200 OK" giving 200. A
                // non-numeric field throws NumberFormatException.
                return Integer.parseInt(strs[1]);
            }
        }
        return -1;
    }

    /**
     * Get http request header params
     * 
     * @param httpHead Request header info
     * @return Params
     */
    private static Map<String, String> parseHttpHead(String httpHead) {
        Map<String, String> params = new HashMap<String, String>();
        int splitIdx = 0;
        for (String str : httpHead.split(CRLF)) {
            splitIdx = str.indexOf(":");
            // Lines with no name before the colon, or nothing after it, are skipped. A repeated
            // header keeps its last value.
            if (splitIdx > 0 && splitIdx + 1 < str.length()) {
                params.put(str.substring(0, splitIdx).toLowerCase().trim(),
                        str.substring(splitIdx + 1, str.length()).trim());
            }
        }
        return params;
    }
    
}
