/*
 * A FrameAndShadowImageView whose constructor zeroes the shadow in its specs, so images set
 * afterwards get the frame but no shadow.
 */
package com.lanvevo.meijia.view;

import android.content.Context;
import android.util.AttributeSet;

public class FrameImageView extends FrameAndShadowImageView {

	public FrameImageView(Context context) { this(context, null); }
	public FrameImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	public FrameImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		specs.shadowThickness = 0;
		specs.setNoShadow();
	}
}
