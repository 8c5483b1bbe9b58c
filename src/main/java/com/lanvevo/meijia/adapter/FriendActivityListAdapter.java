/*
 * Shows friend-request activities. getView always inflates the act_friend_request layout, whatever
 * layout the constructor got, and FriendReqAtrributes fills it from the business object together
 * with the access token. ImageOnClickListener opens PhotoViewPagerActivity for one ActivityInfo.
 */
package com.lanvevo.meijia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.PhotoViewPagerActivity;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.ActivityWrapper;
import com.lanvevo.meijia.model.FriendReqAtrributes;

import java.util.List;

public class FriendActivityListAdapter extends ActivityListAdapter {
	protected final static String TAG = FriendActivityListAdapter.class.getSimpleName();

	public FriendActivityListAdapter(Context context, int layout) {
		super(context, layout);
	}

	public FriendActivityListAdapter(Context context, int layout, List<ActivityWrapper> items) {
		super(context, layout, items);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The token comes from the application object, which must be a FamilySocialApplication. It
		// is read before the bounds check, so even an out-of-range position does this lookup.
		String token = ((FamilySocialApplication)mContext.getApplicationContext()).getAccessToken();
		if ( position >= getCount() ) {
			throw new IllegalStateException( "list do not have any element at position " + position );
		}
		View v;
		if ( convertView != null )
			v = convertView;
		else {

			v = mInflater.inflate( R.layout.act_friend_request, parent, false );
		}
		ActivityWrapper item = (ActivityWrapper) getItem( position );
		FriendReqAtrributes friendAttri = new FriendReqAtrributes(v);
		friendAttri.update( mContext, item.getBusinessObject(), token );

		return v;
	}

	public class ImageOnClickListener implements AdapterView.OnItemClickListener {

		private ActivityInfo mActivityInfo;

		public ImageOnClickListener( ActivityInfo activityInfo ) {
			mActivityInfo = activityInfo;
		}

		/**
		 * Copies the activity's fields into a new ActivityAttr and starts PhotoViewPagerActivity
		 * with it under the key ACT_OBJ. parent, view, position and id are ignored, so every item
		 * clicked opens the same activity.
		 */
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
			Intent intent = new Intent( mContext, PhotoViewPagerActivity.class );
			ActivityAttr as = new ActivityAttr();
			as.desc = mActivityInfo.desc;
			as.familyId = mActivityInfo.familyId;
			as.occurTime = mActivityInfo.occurTime;
			as.picPath = mActivityInfo.picPath;
			as.id = mActivityInfo.id;
			as.name = mActivityInfo.name;
			as.city = mActivityInfo.city;
			as.resId = mActivityInfo.resId;
			intent.putExtra( "ACT_OBJ", as );
			mContext.startActivity( intent );
		}

	}
}
