package com.zalnolio.cloudcc.service.util;

public class CodecUtil {

	/* 点分十进制IPv4地址, 四段, 每段0-255 */
	public static boolean isValidIp(String ip) {
		return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/* 小端 4字节 -> int */
	public static int bytesToInt(byte[] src, int offset) {
		return (src[offset] & 0xFF)
				| ((src[offset + 1] & 0xFF) << 8)
				| ((src[offset + 2] & 0xFF) << 16)
				| ((src[offset + 3] & 0xFF) << 24);
	}
}
