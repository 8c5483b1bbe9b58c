/*
 * Declares a static access-token factory whose body returns null.
 */
package com.lanvevo.meijia.utils;

public class TokenUtils {

	public static String genAccessToken() {
		return null;
	}
}
