/*
 * Controls the title bar of one activity, listening both for loading broadcasts and for clicks on
 * the bar's buttons. setAttributes must come before setTitleBar, which checks which TitleBar
 * feature interfaces the activity implements and enables the matching buttons with this object as
 * their listener. Clicks then go to the back handler or to the activity's refresh or send
 * callback. Loading state either toggles the refresh button or is forwarded to a parent activity.
 */
package com.lanvevo.meijia.common.view;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.GlobalMenuActivity;
import com.smartnsoft.droid4me.app.AppPublics;

public class TitleBarAggregate extends AppPublics.LoadingBroadcastListener implements
		View.OnClickListener {

	private static final String PREFIX = TitleBarAggregate.class.getName()
			+ ".";

	public static final String EXTRA_FROM_ACTIVITY = PREFIX
			+ "EXTRA_FROM_ACTIVITY";

	private TitleBarAttributes attributes;

	private final Intent homeActivityIntent;

	private TitleBar.TitleBarRefreshFeature onRefresh;

	private TitleBar.TitleBarSendFeature onSend;

	public TitleBarAggregate(Activity activity) {
		super(activity, true);
		homeActivityIntent = new Intent(activity, GlobalMenuActivity.class);
		// With CLEAR_TOP, starting this intent returns to an existing GlobalMenuActivity and
		// removes the activities above it.
		homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	private long preventDoubleClickTimer;

	/**
	 * If a double click has been done in a less than 1500 ms, returns
	 * <code>true</code>.
	 * 
	 * @return <code>true</code> if the user has double clicked
	 */
	private boolean preventDoubleClick() {
		long timer = SystemClock.uptimeMillis();
		// The timer moves only on an accepted click. With an accepted click at 1000 ms, one at
		// 2000 counts as a double click, while one at 2600 is accepted and becomes the new
		// reference.
		boolean result = (timer - preventDoubleClickTimer) < 1500;
		if (!result) {
			preventDoubleClickTimer = timer;
		}
		return result;
	}

	private void setOnRefresh(TitleBar.TitleBarRefreshFeature onRefresh) {
		this.onRefresh = onRefresh;
		if (this.onRefresh != null) {
			attributes.setShowRefresh(this);
		}
	}

	private void setOnSend(TitleBar.TitleBarSendFeature onSend) {
		this.onSend = onSend;
		if (this.onSend != null) {
			attributes.setShowSend(this);
		}
	}

	public TitleBarAttributes getAttributes() {
		return attributes;
	}

	public void setAttributes(TitleBarAttributes attributes) {
		this.attributes = attributes;
	}

	@Override
	public void onClick(View view) {

		// Back is checked first, and without a registered listener it finishes the activity.
		if (attributes.isBack(view)) {
			if (attributes.getOnBackPressedListener() == null) {
				getActivity().finish();
			} else {
				attributes.getOnBackPressedListener().onBackPressed();
			}
			return;
		}

		if (attributes.isRefresh(view) && onRefresh != null) {
			onRefresh.onTitleBarRefresh();
		} else if (attributes.isSend(view) && onSend != null) {
			onSend.onTitleBarSend();
		}

	}

	@Override
	protected void onLoading(boolean isLoading) {
		// Inside a parent activity, the loading state is rebroadcast to the parent's class instead
		// of being shown here.
		if (getActivity().getParent() != null) {
			AppPublics.LoadingBroadcastListener.broadcastLoading(getActivity(), getActivity().getParent()
					.getClass(), isLoading, true);
		} else {
			attributes.toggleRefresh(isLoading);
		}
	}

	public void setTitleBar(final Activity activity) {
		if (!(activity instanceof TitleBar.TitleBarRefreshFeature)) {
			setOnRefresh(null);
		} else {
			setOnRefresh((TitleBar.TitleBarRefreshFeature) activity);
		}

		if (!(activity instanceof TitleBar.TitleBarSendFeature)) {
			setOnSend(null);
		} else {
			setOnSend((TitleBar.TitleBarSendFeature) activity);
		}

		if (!(activity instanceof TitleBar.TitleBarShowBackFeature)) {
			attributes.setShowBack(-1, null);
		} else {
			attributes.setShowBack(R.drawable.fw_titlebar_back, this);
		}
	}

}
