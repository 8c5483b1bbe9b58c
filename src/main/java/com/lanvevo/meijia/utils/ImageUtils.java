/*
 * Decodes a photo file at a reduced size, turns it upright and writes JPEG thumbnails.
 * createThumbnailForRotate first reads only the bounds and picks a power-of-two sample size, then
 * decodes. It then applies one matrix for the remaining scale and the rotation from
 * AlbumsUtils.getRotate. createThumbnailToFile compresses that result into a file.
 */
package com.lanvevo.meijia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缩略图工具
 */
public class ImageUtils {

	private static final String TAG = ImageUtils.class.getSimpleName();

	/**
	 * 按照片的方向旋转, 缩放到最长边不超过 maxEdge(maxEdge <= 0 时不缩放)。读取失败返回 null。
	 */
	public static Bitmap createThumbnailForRotate(String path, int maxEdge) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int edge = Math.max(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while the next step still leaves at least maxEdge. For example,
		// a 4000 px edge with maxEdge 1000 goes 1, 2, 4 and stops because 4000/8 is 500, so the
		// decode comes out at 1000 px.
		while (maxEdge > 0 && edge / (options.inSampleSize * 2) >= maxEdge) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			Log.e(TAG, "decode image error, path=" + path);
			return null;
		}
		Matrix matrix = new Matrix();
		edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Sampling only halves, so the matrix finishes the job. For example, 3000 px with maxEdge
		// 1000 decodes at 1500, and a scale of 2/3 brings it to 1000.
		if (maxEdge > 0 && edge > maxEdge) {
			float scale = (float) maxEdge / edge;
			matrix.postScale(scale, scale);
		}
		matrix.postRotate((float) AlbumsUtils.getRotate(path));
		if (matrix.isIdentity()) {
			return bitmap;
		}
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap can return the same bitmap, and recycling it then would free the result.
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * 生成缩略图(JPEG)写入 dst, src 可以就是 dst
	 */
	public static void createThumbnailToFile(String src, File dst, int maxEdge) {
		Bitmap bitmap = createThumbnailForRotate(src, maxEdge);
		if (bitmap == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "write thumbnail error, dst=" + dst, e);
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
	}
}
