/*
 * Shows the currently bound mobile number and offers two actions. The title bar's unbind action
 * asks for confirmation, then calls the backend on a background thread; on success it returns
 * RESULT_OK with bindstatus true and an empty bindmobile, and finishes. The save button replaces
 * this screen with BindMobileActivity and forwards its result to this screen's caller. The title
 * bar and a placeholder layout are set before super.onCreate. The real layout is inflated in
 * onRetrieveDisplayObjects and the number filled in onFulfillDisplayObjects, and a resume more
 * than 30 seconds after creation refreshes both.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.BaseSmartActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.lanvevo.meijia.utils.StringUtils;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;

public class UnBindMobileActivity extends BaseSmartActivity
		implements TitleBar.TitleBarShowBackFeature, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
{
	
	protected static final String TAG = AccountBindActivity.class.getSimpleName();

	private FamilySocialApplication app;

	// 默认已经绑定的手机号码
	private String mMobile;
	
	/**
	 * Creation time in milliseconds, compared in onResume.
	 */
	private long onCreatetime; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar is installed before super.onCreate runs.
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		super.setContentView(R.layout.empty_list_view);
		this.mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.str_account_bind_phone_title));
		
		super.onCreate(savedInstanceState);
		onCreatetime = System.currentTimeMillis();
		
		mBindMobile = (EditText) findViewById(R.id.et_bind_mobile);
		mSave = (Button) findViewById(R.id.footerButton1);

		app = (FamilySocialApplication) getApplication();
		final Intent intent = getIntent();
		// May be null when the caller sends no number; onFulfillDisplayObjects then leaves the
		// field untouched.
		mMobile = intent.getStringExtra("mobile");
		
		mTitleBar.setShowTitleNext(getString(R.string.mobile_unbind), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(UnBindMobileActivity.this)
				.setTitle(getString(R.string.mobile_unbind))
				.setMessage(getString(R.string.mobile_unbind_detail))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Not cancelable, so the user cannot leave the dialog while the request
						// runs; it is dismissed on the UI thread in both outcomes.
						final ProgressDialog dialog = new ProgressDialog(UnBindMobileActivity.this);
						dialog.setIndeterminate(true);
						dialog.setMessage(getString(R.string.common_press_wait));
						dialog.setCancelable(false);
						dialog.show();
						
						SmartCommands.execute(new Runnable() {
							
							@Override
							public void run() {
								// Network call kept off the UI thread; only the result handling is
								// posted back with runOnUiThread.
								final Result<Boolean> result = MeijiaServices.getInstance().unbindMobile(app.getAccessToken());
								runOnUiThread(new Runnable() {
									public void run() {
										// Any nonzero code counts as failure and leaves the screen
										// open for another try.
										if(result.getCode() != 0) {
											Toast.makeText(UnBindMobileActivity.this, getString(R.string.mobile_unbind_fail), Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(UnBindMobileActivity.this, getString(R.string.mobile_unbind_success), Toast.LENGTH_LONG).show();
											// Reuses the launching intent as result data, marking
											// the number as cleared with an empty string.
											Intent intent = UnBindMobileActivity.this.getIntent();
											intent.putExtra("bindstatus", true);
											intent.putExtra("bindmobile", "");
											UnBindMobileActivity.this.setResult(Activity.RESULT_OK, intent);
											UnBindMobileActivity.this.finish();
										}
										dialog.dismiss();
									}
								});
							}
						});
					}
				}).show();
			}
		});
		mSave.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The new number goes back to this screen's caller, in place of this screen.
				Intent intent = new Intent(UnBindMobileActivity.this, BindMobileActivity.class);
				// FORWARD_RESULT cannot be combined with startActivityForResult, so plain
				// startActivity is used, and finish removes this screen from the stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			}
		});
    }
	
	@Override
	public void onRetrieveDisplayObjects() {
		setContentView(getLayoutInflater().inflate(R.layout.unbind_mobile, null));
	}
	
	@Override
	public void onFulfillDisplayObjects() {
		if(!StringUtils.isEmpty(mMobile)) {
			mBindMobile.setText(mMobile);
		}
	}

	protected void onResume() {
		super.onResume();
		// Resumed 45 s after creation, 45000 > 30000, so the data and display are refreshed; a
		// resume within 30 s, including the first one after onCreate, skips the refresh.
		if((System.currentTimeMillis()-onCreatetime)>30000)
		{
			refreshBusinessObjectsAndDisplay();
		}
		MobclickUtils.onResumePage(TAG, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickUtils.onPausePage(TAG, this);
	}

	@Override
	public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
	{
		
	}

	@Override
	public void onSynchronizeDisplayObjects()
	{
		
	}

	/**
	 * Looked up in onCreate; mBindMobile shows the current number and mSave leads to the bind
	 * screen.
	 */
	private EditText mBindMobile;
	private Button mSave;
	private TitleBarAttributes mTitleBar;
	private Form	mForm;
	
}
