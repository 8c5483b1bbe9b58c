/*
 * Shows the About screen: a title bar, the installed version name and a button that checks for an
 * upgrade. onCreate hands all setup to init; a button click pulls fresh data in the background,
 * then on the UI thread either shows the version_upgrade dialog or a toast saying there is no
 * newer version. onStart and onStop report the screen to Google Analytics through EasyTracker.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.utils.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.SmartCommands;

/**
 * 关于我们页面
 * 
 */
public final class AboutActivity extends Activity implements TitleBar.TitleBarShowBackFeature {

	private TitleBarAttributes mTitleBar;
	private View logo;
	private TextView version;
	private View copyright;
	private FamilySocialApplication app;
	private Button btnVersionCheck;

	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void onFulfillDisplayObjects() {
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * initTitleBar runs before setContentView and installTitleBar after it; the returned
	 * attributes are kept in mTitleBar for setting the title.
	 */
	public void init() {
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		this.setContentView(R.layout.about_copyright);

		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle("关于");
		app = (FamilySocialApplication) getApplication();
		version = (TextView) this.findViewById(R.id.version);
		logo = this.findViewById(R.id.logo);
		copyright = this.findViewById(R.id.copyright);

		// Stays null if the package lookup fails; the error is only logged and the null version is
		// still passed to the About_version format string.
		String currentVersion = null;
		try {
			currentVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "", e);
		}
		version.setText(getString(R.string.About_version, currentVersion));

		btnVersionCheck = (Button) this.findViewById(R.id.btnversion_check);
		btnVersionCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pull runs through SmartCommands and the dialog work is posted back with
				// runOnUiThread, because showDialog and the toast touch this activity's views.
				SmartCommands.execute(new Runnable() {
					public void run() {
						app.getCommunication().forcePull();
						// 更新UI
						runOnUiThread(new Runnable() {

							public void run() {
								// 版本升级
								boolean result = app.getDialogNotes().showDialog("version_upgrade",
										AboutActivity.this, true);
								// A false result from showDialog means no upgrade dialog was
								// shown, so the user is told there is no newer version instead.
								if (!result) {
									ToastHelper.get().toast(AboutActivity.this,
											getString(R.string.version_no_new), Toast.LENGTH_SHORT);
								}
							}
						});
					}
				});
			}
		});
	}
}
