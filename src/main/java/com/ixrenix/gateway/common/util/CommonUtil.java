/*
 * Static helpers for checking and parsing strings: blank checks, time and UUID parsing that fall
 * back instead of throwing, dotted IPv4 format checks, and one combined blank, length and digits
 * check. All time parsing shares the single date parser below.
 */
package com.ixrenix.gateway.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class CommonUtil {
	
	/**
	 * SimpleDateFormat is not thread-safe, so getTime is synchronized and its calls take turns on
	 * this one parser.
	 */
	public final static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	
	public static boolean isNotBlank(String src)
	{
		return !isBlank(src);
	}

	/**
	 * A blank or unparseable string yields the current time, so a bad value cannot be told apart
	 * from now.
	 */
	public static synchronized long getTime(String timeStr) {
		try {
			return (isNotBlank(timeStr) ? sdf.parse(timeStr).getTime()
					: System.currentTimeMillis());
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}

	public static UUID getUUID(String uuidStr) {
		try {
			// Any parse failure on a malformed string returns null, the same as blank input.
			return (isNotBlank(uuidStr) ? UUID.fromString(uuidStr) : null);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isValidArray(Object[] arr) {
		if (arr == null || arr.length < 1)
			return false;
		return true;
	}

	public static boolean isIP(String ip) {
		if (isNotBlank(ip)) {
			// The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
			// rejected rather than passing as four.
			String[] segs = ip.split("\\.", -1);
			if (segs.length == 4) {
				try {
					for (String seg : segs) {
						int temp = Integer.parseInt(seg);
						if (temp < 0 || temp > 255) {
							return false;
						}
					}
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}

		}
		return false;
	}


	public static boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if ((!Character.isWhitespace(str.charAt(i)))) {
				return false;
			}
		}
		return true;
	}
	
	private static String numericRegx = "\\d+";
	
	// A blank value is accepted only when notBlank is false; length is counted in code points.
	public static boolean verifyStr(String src,boolean notBlank,boolean limitLenFlag,int limitLen,boolean numeric)
	{
		if(isBlank(src))
		{
			return !notBlank;
		}
		
		if(limitLenFlag)
		{
		   	 int len = src.codePointCount(0, src.length());
		   	 if(len > limitLen)
		   	 {
		   		 return false;
		   	 }
		}
		
		if(numeric)
		{
			// The whole string must be ASCII digits, so "12a" or "-5" fails; without a length
			// limit any number of digits passes.
			return src.matches(numericRegx);
		}
		
		return true;
	}

}
