/*
 * Immutable holder that pairs a bitmap with its tag. Both are fixed in the constructor and only
 * read through the getters.
 */
package com.lanvevo.meijia.model;

import android.graphics.Bitmap;

/**
 * 发布页上的一格图片: tag 为图片地址, 或 "addView"/"addViewHint" 表示添加按钮
 */
public class SelectImage {

	private final Bitmap bitmap;

	private final String tag;

	public SelectImage(String tag, Bitmap bitmap) {
		this.bitmap = bitmap;
		this.tag = tag;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getTag() {
		return tag;
	}
}
