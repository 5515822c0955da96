package com.adsmogo.adapters;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the ad SDK's hashing helpers: MD5 of the text, in hex.
 */
public class CryptoUtil {
	public static String sign(String text) {
		return DigestUtils.md5Hex(text);
	}

	public static String hashDeviceId(String id) {
		return DigestUtils.md5Hex(id);
	}
}
