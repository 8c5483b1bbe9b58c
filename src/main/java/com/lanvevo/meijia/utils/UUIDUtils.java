/*
 * Builds 20-character base-36 ids: one letter and seven digits come from the clock, then twelve
 * random digits follow.
 */
package com.lanvevo.meijia.utils;

import java.util.UUID;

public class UUIDUtils {

	private static char[] x36s = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private static short len = 20;

	public static String newId() {
		char[] chs = new char[len];
		// Shift binds looser than minus, so this is (now minus offset) shifted right by one.
		long v = System.currentTimeMillis() - 936748800000L >> 1;
		for (int i = 7; i > 0; i--) {
			chs[i] = x36s[(int) (v % 36)];
			v = v / 36;
		}
		// v % 26 plus 10 indexes 10..35, always a letter.
		chs[0] = x36s[((int) (v % 26)) + 10];

		UUID u = UUID.randomUUID();
		v = u.getMostSignificantBits() ^ u.getLeastSignificantBits();
		v = v < 0 ? -v : v;
		for (int i = 8; i < len; i++) {
			chs[i] = x36s[(int) (v % 36)];
			v = v / 36;
		}
		return new String(chs);
	}

}
