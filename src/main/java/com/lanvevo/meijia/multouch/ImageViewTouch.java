package com.lanvevo.meijia.multouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn through a base matrix that fits the bitmap in the view and centres it. A touch
 * listener may change the image matrix afterwards; setting a new bitmap fits it again.
 */
public class ImageViewTouch extends ImageView {

	private final Matrix mBaseMatrix = new Matrix();
	private Bitmap mBitmap;

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap fitted to the view. This view keeps no zoom of its own, so resetSupp has
	 * nothing more to reset.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		updateMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The view size is known only once laid out, so the base matrix is computed again here.
		if (changed) {
			updateMatrix();
		}
	}

	private void updateMatrix() {
		mBaseMatrix.reset();
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2, (getHeight() - mBitmap.getHeight() * scale) / 2);
		}
		setImageMatrix(mBaseMatrix);
	}
}
