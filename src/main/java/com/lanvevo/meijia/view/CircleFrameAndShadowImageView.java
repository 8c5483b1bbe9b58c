/*
 * An ImageView that draws bitmaps inside a CircleFrameAndShadowBitmapDrawable built with this
 * view's specs. setImageBitmap and setImageResource build that wrapper and hand it to
 * setImageDrawable. setImageDrawable rebuilds the wrapper from the bitmap of any BitmapDrawable it
 * receives and passes other drawables through unchanged.
 */
package com.lanvevo.meijia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvevo.meijia.graphics.drawable.CircleFrameAndShadowBitmapDrawable;

public class CircleFrameAndShadowImageView extends ImageView {
	//默认的圆形图标的边框颜色、宽度、阴影
	public final CircleFrameAndShadowBitmapDrawable.CircleFrameAndShadowBitmapDrawableSpecs specs = 
			new CircleFrameAndShadowBitmapDrawable.CircleFrameAndShadowBitmapDrawableSpecs();

	public CircleFrameAndShadowImageView(Context context) { this(context, null); }
	public CircleFrameAndShadowImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	public CircleFrameAndShadowImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	@Override public void setImageBitmap(Bitmap bm) {
		setImageDrawable(new CircleFrameAndShadowBitmapDrawable(getResources(), bm, specs));
	}

	@Override public void setImageDrawable(Drawable drawable) {
		// Drawables that are not a BitmapDrawable have no bitmap to rebuild from, so they are
		// shown as given.
		if(!(drawable instanceof BitmapDrawable)) {
			super.setImageDrawable(drawable);
		} else {
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			super.setImageDrawable(new CircleFrameAndShadowBitmapDrawable(getResources(), bm, specs));
		}
	}

	@Override public void setImageResource(int resId) {
		setImageDrawable(new CircleFrameAndShadowBitmapDrawable(getResources(), resId, specs));
	}
}
