/*
 * Horizontal row of page indicator images. setPagesCount builds one ImageView per page, and
 * setSelection marks the one at the given position as selected so the drawable can show a
 * different state.
 */
package com.lanvevo.meijia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PageView extends LinearLayout {

	public PageView(Context context) {
		super(context);

		setOrientation(LinearLayout.HORIZONTAL);
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setPagesCount(int count, int resid, int pageWidth) {
		Context context = null;

		// Rebuilding happens only when the count changes, so with an equal count a new resid or
		// pageWidth is ignored.
		if (count != getChildCount()) {
			removeAllViews();
			context = getContext();
		} else {
			// The indicators are already there
			return;
		}

		ImageView imageView;
		LinearLayout.LayoutParams layoutParams;

		for (int i = 0; i < count; i++) {
			imageView = new ImageView(context);
			imageView.setSelected(false);
			imageView.setImageResource(resid);

			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// Half the width on each side gives neighbours a gap of pageWidth, for example 10
			// gives 5+5. Odd values lose one pixel: 7 gives 3+3.
			layoutParams.leftMargin = pageWidth / 2;
			layoutParams.rightMargin = pageWidth / 2;
			addView(imageView, layoutParams);
		}
	}

	public void setSelection(int position) {
		// A position outside 0..count-1 deselects every indicator.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}
}
