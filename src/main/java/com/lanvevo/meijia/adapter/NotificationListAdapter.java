/*
 * Shows NotificationWrapper rows. getView reuses or inflates mLayout, and a new
 * NotificationAtrributes built around the row fills it from the wrapped business object through
 * updateView.
 */
package com.lanvevo.meijia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevo.meijia.model.NotificationAtrributes;
import com.lanvevo.meijia.model.NotificationWrapper;

import java.util.List;

public class NotificationListAdapter extends BeanListAdapter<NotificationWrapper> {

	public NotificationListAdapter(Context context, int layout, List<NotificationWrapper> items) {
		super(context, layout, items);
	}

	public NotificationListAdapter(Context context, int layout) {
		super(context, layout);
	}

	/**
	 * Empty because getView binds each row itself.
	 */
	@Override
	protected void bindView(View view, Context context, NotificationWrapper item) {
	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position at or past getCount raises IllegalStateException rather than reaching
		// getItem.
		if(position >= getCount()){
			throw new IllegalStateException( "list do not have any element at position "+ position );
		}
		View v;
		if(convertView != null){
			v = convertView;
		}else{
			v = mInflater.inflate(mLayout, parent, false);
		}
		NotificationWrapper item = (NotificationWrapper) getItem(position);	
		NotificationAtrributes notificationAttr = new NotificationAtrributes(v);
		notificationAttr.updateView(mContext, item.getBusinessObject());
		return v;
	}
}
