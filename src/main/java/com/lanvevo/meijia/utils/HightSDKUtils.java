/*
 * Makes a 120x90 video thumbnail: the platform first extracts a mini-kind frame, then
 * extractThumbnail scales and centre-crops it.
 */
package com.lanvevo.meijia.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class HightSDKUtils {
	public static Bitmap getVideoThumbnail(String videoPath) {
		
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
				MediaStore.Images.Thumbnails.MINI_KIND);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 90);
		return bitmap;
	}

}
