/*
 * Lists ActivityWrapper rows as photo entries. getView reuses or inflates mLayout and lets a new
 * PhotoAttributes fill it from the wrapped business object, with a GridViewOnClickListener for
 * that object.
 */
package com.lanvevo.meijia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevo.meijia.activity.GridViewOnClickListener;
import com.lanvevo.meijia.model.ActivityWrapper;
import com.lanvevo.meijia.model.PhotoAttributes;

import java.util.List;

public class EventListAdapter extends BeanListAdapter<ActivityWrapper> {

	public EventListAdapter(Context context, int layout,
			List<ActivityWrapper> items) {
		super(context, layout, items);
	}
	
	public EventListAdapter(Context context, int layout) {
		super(context, layout);
	}

	@Override
	protected void bindView(View view, Context context, ActivityWrapper item) {
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position >= getCount()){
			throw new IllegalStateException( "list do not have any element at position "+ position );
		}
		View v;
		if(convertView != null){
			v = convertView;
		}else{
			v = mInflater.inflate(mLayout, parent, false);
		}
		ActivityWrapper item = (ActivityWrapper) getItem(position);	
		
		// A fresh PhotoAttributes is built on every call, recycled rows included, so the adapter
		// keeps no per-row binding state.
		PhotoAttributes photoView = new PhotoAttributes(mContext, v, 
				new GridViewOnClickListener(mContext, item.getBusinessObject()));
		photoView.update(mContext, item.getBusinessObject());
		return v;
	}

}
