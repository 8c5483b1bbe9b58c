/*
 * Sets up a custom window title bar and wires it to a TitleBarAggregate. This happens either
 * directly, through initTitleBar then installTitleBar, or from droid4me life-cycle events for
 * Smarted activities. The window feature must be requested before the content is set and the title
 * layout applied after, so the two steps run at different moments. The marker interfaces let an
 * activity opt out of the bar or ask for back, send and refresh handling.
 */
package com.lanvevo.meijia.common.view;

import android.app.Activity;
import android.util.Log;
import android.view.Window;

import com.lanvevo.meijia.R;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.Smarted;

public class TitleBar {

	private static final String TAG = TitleBar.class.getSimpleName();

	public static interface TitleBarSendFeature {

		public void onTitleBarSend();

	}

	public static interface TitleBarRefreshFeature {

		public void onTitleBarRefresh();

	}

	public static interface TitleBarDiscarded {
	}

	public void initTitleBar(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * Installs the title bar on the given activity.
	 */
	public TitleBarAttributes installTitleBar(Activity activity) {
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		TitleBarAggregate titleBarAggregate = new TitleBarAggregate(activity);
		TitleBarAttributes titleBarAttributes = new TitleBarAttributes(activity, activity.findViewById(
				R.id.titleBar));
		titleBarAggregate.setAttributes(titleBarAttributes);
		titleBarAggregate.setTitleBar(activity);

		return titleBarAttributes;
	}

	public void onLifeCycleEvent(Activity activity, Object self,
			ActivityController.Interceptor.InterceptorEvent interceptorEvent) {
		Log.d(TAG, "onLifeCycleEvent..." + interceptorEvent.ordinal() + "object:" + self);
		// A null self, a TitleBarDiscarded activity or one that is not Smarted leaves the window
		// untouched.
		if (self == null) {
			return;
		}

		if (activity instanceof TitleBarDiscarded) {
			return;
		}

		if (activity instanceof Smarted) {
			Smarted smarted = (Smarted) activity;

			// Dispatch on the ordinal of the life cycle event
			switch (interceptorEvent.ordinal()) {
			// Ordinal 1 requests the custom title and stores a fresh aggregate that has no
			// attributes yet.
			case 1:
				activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				smarted.setAggregate(new TitleBarAggregate(activity));
				break;
			case 2:
				TitleBarAggregate titleBarAggregate = (TitleBarAggregate) smarted.getAggregate();
				if (titleBarAggregate != null) {
					// Registering the aggregate lets it receive loading broadcasts, which drive
					// its onLoading.
					smarted.registerBroadcastListeners(new AppPublics.BroadcastListener[] { titleBarAggregate });
				}
				break;
			case 3:
				TitleBarAggregate aggregate = (TitleBarAggregate) smarted.getAggregate();
				if (aggregate != null) {
					// Attributes are filled only once, so repeated events do not install the
					// layout again.
					if (aggregate.getAttributes() == null) {
						activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
						aggregate.setAttributes(new TitleBarAttributes(activity, activity.findViewById(
								R.id.titleBar)));
						aggregate.setTitleBar(activity);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	public static interface TitleBarShowBackFeature {

	}

	public static interface TitleBarShowHomeFeature {

	}

}
