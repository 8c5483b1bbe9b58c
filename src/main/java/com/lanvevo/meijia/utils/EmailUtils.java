/*
 * Checks e-mail and mobile number formats with two precompiled patterns. Each method returns false
 * for null instead of throwing.
 */
package com.lanvevo.meijia.utils;

import java.util.regex.Pattern;

/**
 * 邮箱、手机号码格式校验
 */
public class EmailUtils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	// 11位手机号码, 1开头
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static boolean isValidPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}
}
