/*
 * Adapts a CommentInfo to a list row: each new view is inflated from the comment layout, its
 * widgets are cached in a CommentAttributes, and later updates reuse that holder. The cast in
 * updateView holds because extractNewViewAttributes always returns a CommentAttributes.
 */
package com.lanvevo.meijia.model;

import android.app.Activity;
import android.view.View;

import com.lanvevo.meijia.R;
import com.smartnsoft.droid4me.framework.SmartAdapters;

public class    CommentWrapper extends SmartAdapters.BusinessViewWrapper<CommentInfo> {

	public CommentWrapper(CommentInfo object) {
		super(object);
	}

	@Override
	protected View createNewView(Activity activity, CommentInfo object) {
		 return activity.getLayoutInflater().inflate(R.layout.activity_detail_comment, null);
	}

	@Override
	protected Object extractNewViewAttributes(Activity activity, View view, CommentInfo object) {
		return new CommentAttributes(view);
	}

	@Override
	protected void updateView(Activity activity, Object viewAttributes,View convertView, CommentInfo anObject, int position) {
		((CommentAttributes) viewAttributes).updateView(activity, viewAttributes, convertView, anObject, position);
	}

}
