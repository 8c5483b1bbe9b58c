/*
 * Adapts an ActivityInfo to a list row for the droid4me SmartAdapters framework, choosing the
 * layout from the activity type code. Types "a", "b" and "c" get the friend-request layout and a
 * FriendReqAtrributes holder; any other type, including null, gets the photo wall layout and no
 * holder, so updateView leaves those rows as inflated. Object events are all answered with true.
 */
package com.lanvevo.meijia.model;

import android.app.Activity;
import android.view.View;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.Log;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.io.Serializable;

public class ActivityWrapper extends SmartAdapters.BusinessViewWrapper<ActivityInfo> implements Serializable {
 
	private static final long serialVersionUID = 1494818883429248794L;
	private static final String TAG = ActivityWrapper.class.getSimpleName();
	  
    public ActivityWrapper(ActivityInfo bo) {
      super(bo);
    } 

    @Override
    protected View createNewView(final Activity activity, ActivityInfo bo) {
    	Log.d(TAG, "createNewView　activity type: " + bo.type);
    	View v = null;
    	 // The same three-code test appears in extractNewViewAttributes; both must change together
    	 // so each layout gets the holder that matches it.
    	 if("c".equals(bo.type) || "a".equals(bo.type) || "b".equals(bo.type)){
    	 	v = activity.getLayoutInflater().inflate(R.layout.act_friend_request, null);
    	 }else{
    	 	v = activity.getLayoutInflater().inflate(R.layout.wall_photo, null);
    	}
		return v;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ActivityInfo bo) {
    	Log.d(TAG, "extractNewViewAttributes　activity type: " + bo.type);
    	if("c".equals(bo.type) || "a".equals(bo.type) || "b".equals(bo.type)){
    		return new FriendReqAtrributes(view);
    	}else{
    		return null;
    	}
    	
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View convertView, ActivityInfo bo, int position) {
    	 // The instanceof test also skips the null holder returned for photo wall rows.
    	 if (viewAttributes instanceof FriendReqAtrributes)
 	    {
 	    	FriendReqAtrributes friendReqAtrributes = (FriendReqAtrributes) viewAttributes;
 	    	friendReqAtrributes.update(viewAttributes, convertView, bo);
 	    } 
    }
    
  

	@Override
	public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, ActivityInfo object,
			SmartAdapters.ObjectEvent objectEvent, int position) {
		// Returns true for every event without acting on it.
		return true;
	}

    
}
