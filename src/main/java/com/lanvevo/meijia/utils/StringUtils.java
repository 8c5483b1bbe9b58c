package com.lanvevo.meijia.utils;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * null 或 "" 为空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 日志输出用, null 输出 "null"
	 */
	public static String toString(Object obj) {
		return String.valueOf(obj);
	}
}
