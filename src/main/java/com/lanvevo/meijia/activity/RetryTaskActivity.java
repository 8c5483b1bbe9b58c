/*
 * Hands a draft id from its launching intent to PostEventService so that the draft is posted
 * again, then finishes at once without setting a layout of its own.
 */
package com.lanvevo.meijia.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lanvevo.meijia.activity.common.BaseActivity;
import com.lanvevo.meijia.service.PostEventService;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.lanvevo.meijia.utils.StringUtils;

/**
 * 重新提交草稿后立即关闭
 */
public class RetryTaskActivity extends BaseActivity {
	// TAG
	protected final static String TAG = RetryTaskActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// try to dispatch pending operations

		String draftId = this.getIntent().getStringExtra("draftId");
		// An absent or empty id starts nothing, but the activity still finishes.
		if (!StringUtils.isEmpty(draftId)) {
			Intent intent = new Intent(this, PostEventService.class);
			// The id is passed on under the same "draftId" key it arrived with.
			Bundle bundle = new Bundle();
			bundle.putString("draftId", draftId);
			intent.putExtras(bundle);
			this.startService(intent);
		}

		// go back to the previous activity
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports page visibility to the analytics helper under TAG.
		MobclickUtils.onResumePage(TAG, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickUtils.onPausePage(TAG, this);
	}
}
