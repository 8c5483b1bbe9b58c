/*
 * Ties a Notification to its list row through droid4me's BusinessViewWrapper. createNewView and
 * extractNewViewAttributes run when a row view is first made, building the NotificationAtrributes
 * holder once; updateView runs for every display, including recycled views, and refills that
 * holder.
 */
package com.lanvevo.meijia.model;

import android.app.Activity;
import android.view.View;

import com.lanvevo.meijia.R;
import com.smartnsoft.droid4me.framework.SmartAdapters;

/**
 * Every notification row uses the same layout and NotificationAtrributes holder.
 */
public class NotificationWrapper extends SmartAdapters.BusinessViewWrapper<Notification> {

	public NotificationWrapper(Notification notification) {
		super(notification);
	}

	@Override
	protected View createNewView(Activity activity, Notification notification) {
		// Inflating with no parent means the layout's root keeps none of its layout_ attributes
		// from a parent here.
		return activity.getLayoutInflater().inflate(R.layout.notification_item, null);
	}

	@Override
	protected Object extractNewViewAttributes(Activity activity, View view, Notification notification) {
		return new NotificationAtrributes(view);
	}

	/**
	 * The viewAttributes passed in is the holder returned by extractNewViewAttributes, so the cast
	 * holds.
	 */
	@Override
	protected void updateView(Activity activity, Object viewAttributes, View convertView, Notification notification, int position) {
		((NotificationAtrributes) viewAttributes).updateView(activity, notification);
	}
}
