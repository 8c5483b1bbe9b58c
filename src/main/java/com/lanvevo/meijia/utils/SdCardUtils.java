/*
 * Checks whether external storage is mounted and how many whole megabytes are free there. Integer
 * division drops any remainder.
 */
package com.lanvevo.meijia.utils;

import android.os.Environment;

/**
 * SD卡状态
 */
public class SdCardUtils {

	public static boolean ExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡剩余空间, 单位MB
	 */
	public static long getSDFreeSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace() / 1024 / 1024;
	}
}
