package com.lanvevo.meijia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of a list that the user pulls down to refresh or up to load more. The owner is told
 * through OnPullDownListener and calls the notifyDid methods when that load has ended. This
 * container shows no loading header of its own, so those calls have nothing to reset.
 */
public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void notifyDidLoad() {
	}

	public void notifyDidRefresh() {
	}

	public void notifyDidMore() {
	}
}
