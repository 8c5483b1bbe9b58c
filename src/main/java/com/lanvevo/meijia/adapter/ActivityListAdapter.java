/*
 * Shows ActivityWrapper rows in a list. getView reuses or inflates the row layout, then hands the
 * row and the wrapped business object to FamilyEventAtrributes, which fills it, with a
 * GridViewOnClickListener built for the same object.
 */
package com.lanvevo.meijia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevo.meijia.activity.GridViewOnClickListener;
import com.lanvevo.meijia.model.ActivityWrapper;
import com.lanvevo.meijia.model.FamilyEventAtrributes;

import java.util.List;

public class ActivityListAdapter extends BeanListAdapter<ActivityWrapper> {
	protected final static String TAG = ActivityListAdapter.class.getSimpleName();
	public ActivityListAdapter(Context context, int layout, List<ActivityWrapper> items) {
		super(context, layout, items);
	}

	public ActivityListAdapter(Context context, int layout) {
		super(context, layout);
	}

	/**
	 * Left empty because getView below does all the binding itself and never calls it.
	 */
	@Override
	protected void bindView(View view, Context context,	ActivityWrapper item) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position at or past the end raises IllegalStateException before any view work.
		if(position >= getCount()){
			throw new IllegalStateException( "list do not have any element at position "+position );
		}
		View v;
		if(convertView != null){
			v = convertView;
		}else{
			v = mInflater.inflate(mLayout, parent, false);
		}
		ActivityWrapper item = (ActivityWrapper) getItem(position);	
		
		FamilyEventAtrributes eventAttr = new FamilyEventAtrributes(mContext, v, 
				new GridViewOnClickListener(mContext, item.getBusinessObject()));
		eventAttr.update(mContext, item.getBusinessObject());
		return v;
	}
}
