/*
 * An ImageView that shows bitmaps inside a FrameAndShadowBitmapDrawable built from its public
 * specs field. Callers or subclasses may change specs before setting an image. setImageBitmap and
 * setImageResource build the wrapper directly. setImageDrawable rebuilds it from the bitmap of any
 * BitmapDrawable and passes any other drawable through unchanged.
 */
package com.lanvevo.meijia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvevo.meijia.graphics.drawable.FrameAndShadowBitmapDrawable;

public class FrameAndShadowImageView extends ImageView {
	//默认的图标的边框颜色、宽度、阴影
	public final FrameAndShadowBitmapDrawable.FrameAndShadowBitmapDrawableSpecs specs =
			new FrameAndShadowBitmapDrawable.FrameAndShadowBitmapDrawableSpecs();

	public FrameAndShadowImageView(Context context) { this(context, null); }
	public FrameAndShadowImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	public FrameAndShadowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override public void setImageBitmap(Bitmap bm) {
		setImageDrawable(new FrameAndShadowBitmapDrawable(getResources(), bm, specs));
	}

	@Override public void setImageDrawable(Drawable drawable) {
		// Only a BitmapDrawable exposes a bitmap to rebuild from; anything else is shown as given.
		if(drawable instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			super.setImageDrawable(new FrameAndShadowBitmapDrawable(getResources(), bm, specs));
		} else {
			super.setImageDrawable(drawable);
		}
		
	}

	@Override public void setImageResource(int resId) {
		setImageDrawable(new FrameAndShadowBitmapDrawable(getResources(), resId, specs));
	}
}
