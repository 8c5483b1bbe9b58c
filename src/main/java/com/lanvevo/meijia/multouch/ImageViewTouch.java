package com.lanvevo.meijia.multouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * ImageView that ViewUtils.setImage hands its bitmap through setImageBitmapResetBase; nothing creates one.
 */
public class ImageViewTouch extends ImageView {

	public ImageViewTouch(Context context) {
		super(context);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		setImageBitmap(bitmap);
	}
}
