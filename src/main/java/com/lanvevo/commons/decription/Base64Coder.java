package com.lanvevo.commons.decription;

import android.util.Base64;

/**
 * BASE64编码
 */
public class Base64Coder {

	/**
	 * 编码为 BASE64, 每 76 个字符换行
	 */
	public static String encodeLines(byte[] in) {
		return Base64.encodeToString(in, Base64.DEFAULT);
	}
}
