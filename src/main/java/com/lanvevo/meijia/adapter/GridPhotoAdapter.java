/*
 * Shows a grid of photos whose items are strings. Each row is reused or inflated from mLayout, and
 * its photo view is handed to ViewUtils.downloadPhoto with the access token, except on the
 * repeated first-position call noted in getView.
 */
package com.lanvevo.meijia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.ViewUtils;

import java.util.List;

public class GridPhotoAdapter extends BeanListAdapter<String> {
	protected final static String TAG = GridPhotoAdapter.class.getSimpleName();
	public GridPhotoAdapter(Context context, int layout) {
		super(context, layout);
	}

	public GridPhotoAdapter(Context context, int layout, List<String> items) {
		super( context, layout, items );
	
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		if ( position >= getCount() ) {
			throw new IllegalStateException( "list do not have any element at position " + position );
		}
		View v;
		if ( convertView != null ) {
			v = convertView;
		} else {
			v = mInflater.inflate( mLayout, parent, false );
		}
		// A download starts for every row but the repeated measuring call for the first position,
		// made while rows are attached and the first one is the first visible.
		if( position != 0 || parent.getChildCount() == 0 || ((AdapterView<?>) parent).getFirstVisiblePosition() != 0 ) {
			// The item string goes in the argument slot where DetailActivityAdapter passes a
			// resId. mContext must be an Activity and the application a FamilySocialApplication.
			String item = (String) getItem(position);
			ImageView photo = (ImageView) v.findViewById(R.id.photo);
			ViewUtils.downloadPhoto(((Activity)mContext), photo, null, item,
					((FamilySocialApplication)mContext.getApplicationContext()).getAccessToken(), "s200", false, false);
		}
		return v;
	}

	class CacheGridView {

		public ImageView cacheImageView;

	}

	/**
	 * getView binds directly, so this override stays empty.
	 */
	@Override
	protected void bindView(View view, Context context, String item) {
		
	}
}
