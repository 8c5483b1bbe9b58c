/*
 * Handles JPush broadcasts. Registration, unregistration and custom-message actions are only
 * logged. A received notification's JSON extra is used to fetch the referenced activity and cache
 * it in the local database. An opened notification is marked read on the server and starts the
 * screen that matches its type. Network and database work for the received case, and the read call
 * for the opened case, run through SmartCommands.execute. The screen for an opened notification is
 * chosen at once from the cache, so the detail screen appears only if a row for refId is already
 * stored, for example by the received case.
 */
package com.lanvevo.meijia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.activity.DetailActivity;
import com.lanvevo.meijia.activity.LanvevoMainActivity;
import com.lanvevo.meijia.activity.FriendHomeListActivity;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.smartnsoft.droid4me.app.SmartCommands;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "PushReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // printBundle walks every extra key to build this log text.
        Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		
		
		// Each branch compares the action string; any action not matched here ends in the final
		// branch, which only logs it.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {                        
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收Registration Id : " + regId);
        	
        } else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {

            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收UnRegistration Id : " + regId);
            
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        	Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {  
    		Log.d(TAG, "接收到推送下来的通知");

            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d(TAG, "接收到推送下来的通知的ID: " + notifactionId);
            // The JSON payload is in EXTRA_EXTRA; a parse error, or a missing key thrown from
            // dealNotification, is caught below, so nothing is cached for that broadcast.
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            JSONObject json;
			try {
				json = new JSONObject(extra);
	            dealNotification(context, json);
			} catch (JSONException e) {
				Log.e(TAG, "json exception.extra=" + extra, e);
			}

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	Log.d(TAG, "用户点击打开了通知");
            //打开自定义的Activity
        	String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
        	// With no payload the main screen opens; FLAG_ACTIVITY_NEW_TASK is required because a
        	// receiver's context has no activity task to start into.
        	if (StringUtils.isEmpty(extra)) {
	            SmartCommands.execute(new Runnable() {
					
					@Override
					public void run() {
					}
				});
	            Intent notificationIntent = new Intent(context, LanvevoMainActivity.class);
	            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(notificationIntent);
        	} else {
                JSONObject json;
    			try {
    				// A JSONException here, including a missing nId, type or refId, is caught
    				// below, and then no activity is started.
    				json = new JSONObject(extra);
    	            openNotification(context, json);
    			} catch (JSONException e) {
    				Log.e(TAG, "json exception.extra=" + extra, e);
    			}
        	}

        } else {
        	Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }
    
    /**
     * Requires string keys "type" and "refId"; getString throws if either is absent. Only types
     * "a" and "0" lead to any work; other types are ignored.
     */
    private void dealNotification(final Context context, JSONObject json) throws JSONException {
    	final String type = json.getString("type");
    	final String refId = json.getString("refId");
        Log.d(TAG, "type:" + type + ",refId:" + refId);
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(refId)) {
        	Log.i(TAG, "parameter invalid. type=" + type + ",refId=" + refId);
        	} else if (type.equals("a") || type.equals("0")) {
        	SmartCommands.execute(new Runnable() {
				
				@Override
				public void run() {
					// Runs on the SmartCommands worker and uses the application's current access
					// token for the detail request.
					Result<ActivityInfo> result = MeijiaServices.getInstance()
							.detailActivity(refId, ((FamilySocialApplication) context.getApplicationContext()).getAccessToken());
					// A null result or null data is only logged; nothing is written to the
					// database.
					if(result == null || result.getData() == null) {
						Log.i(TAG, "query activity error. resultcode=" + (result != null ? result.getCode() : "null") + ",id=" + refId);
					} else {
						ActivityInfo actInfo = result.getData();
						ActivityInfo existActInfo = ActivityInfo.query(((FamilySocialApplication) context.getApplicationContext()).getDbHelper(), actInfo.id);
			            // When the activity is already cached, type "a" raises commCount by one (4
			            // becomes 5) and saves the row, while type "0" leaves it unchanged; when
			            // it is not cached, the fetched row is inserted as is for either type.
			            if (existActInfo != null) {
			            	if (type.equals("a")) {
				            	existActInfo.setCommCount(existActInfo.commCount + 1);
				            	ActivityInfo.updateActInfo(((FamilySocialApplication) context.getApplicationContext()).getDbHelper(), existActInfo);
			            	}
			            } else {
				          	ActivityInfo.insertActInfo(((FamilySocialApplication) context.getApplicationContext()).getDbHelper(), actInfo);
			            }
					}
				}
			});
        }
    }
    
    /**
     * Also requires "nId". The read call runs in the background, and the target screen is started
     * without waiting for it.
     */
    private void openNotification(final Context context, JSONObject json) throws JSONException {
		final String nId = json.getString("nId");
    	final String type = json.getString("type");
    	final String refId = json.getString("refId");
        Log.d(TAG, "type:" + type + ",refId:" + refId);
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(refId)) {
        	Log.i(TAG, "parameter invalid. type=" + type + ",refId=" + refId);
        } else {
        	SmartCommands.execute(new Runnable() {
				
				@Override
				public void run() {
	            	String token = ((FamilySocialApplication) context.getApplicationContext()).getAccessToken();
            		MeijiaServices.getInstance().readNotification(nId, token);
				}
			});
    		
			// This default stays for unknown types and for a type "a"/"0" activity missing from
			// the cache.
			Intent notificationIntent = new Intent(context, LanvevoMainActivity.class); // default homepage.
        	if (type.equals("a") || type.equals("0")) {
	        	ActivityInfo existActInfo = ActivityInfo.query(((FamilySocialApplication) context.getApplicationContext()).getDbHelper(), refId);
	            if (existActInfo == null) {
	            	Log.e("PushReceiver", "activity is not exist.id=" + refId);
	            } else {
		        	notificationIntent = new Intent(context, DetailActivity.class);
					// Copies the cached row into the object DetailActivity reads from "ACT_OBJ";
					// picPath is the photo dir plus avatar plus "_s120", so avatar "abc" gives
					// MEIJIA_PHOTO_DIR + "abc_s120".
					final ActivityAttr as = new ActivityAttr();
					as.desc = existActInfo.desc;
					as.occurTime = existActInfo.occurTime;
					as.familyId = existActInfo.familyId;
					as.id = existActInfo.id;
		        	as.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + existActInfo.avatar + "_" + "s120";
		        	as.name = existActInfo.name;
		        	as.city = existActInfo.city;
		        	as.address = existActInfo.address;
		        	as.resId = existActInfo.resId;
		    		Log.d("PushReceiver","name:" + existActInfo.name + " picPth:" + as.picPath);
		        	notificationIntent.putExtra("ACT_OBJ", as);
	            }
        	} else if (type.equals("b") || type.equals("f")) {
        		// Types "b" and "f" open the main screen with mode MESSAGE.
        		notificationIntent = new Intent(context, LanvevoMainActivity.class);
        		notificationIntent.putExtra("mode", "MESSAGE");
        	} else if (type.equals("c")) {
        		notificationIntent = new Intent(context, FriendHomeListActivity.class);
        		// familyId is passed only when the payload carries mfId.
        		if (json.has("mfId")) {
        			notificationIntent.putExtra("familyId", json.getString("mfId"));
        		}
        	}
        	// setFlags replaces any earlier flags; NEW_TASK is needed to start from a receiver
        	// context.
        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(notificationIntent);
        }
    }
    
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// The notification ID is read with getInt; every other key is read with getString,
			// which yields null for values that are not strings.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else{
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
