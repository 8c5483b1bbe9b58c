/*
 * Base for teaser screens shown before the main workflow: subclasses render pages through update
 * and report their count through getScreensCount, then call finishAndResumeWorkflow to leave.
 */
package com.lanvevo.meijia.activity;

import android.content.Intent;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.smartnsoft.droid4me.app.SmartActivity;

public abstract class AbstractTeaserActivity extends SmartActivity<TitleBarAggregate> {
	protected static final String TAG = AbstractTeaserActivity.class.getSimpleName();

	protected int pageIndex;

	protected final void finishAndResumeWorkflow() {
		FamilySocialApplication app = (FamilySocialApplication) getApplication();
		app.markAsInitialized();
		// If a calling intent was stored in the callingIntent extra, that screen is reopened with
		// FLAG_ACTIVITY_CLEAR_TOP; otherwise LanvevoMainActivity starts. Either way the teaser
		// finishes.
		final Intent callingIntent = getIntent().getParcelableExtra("com.smartnsoft.droid4me.callingIntent");
		if (callingIntent == null) {
			startActivity(new Intent(this, LanvevoMainActivity.class));
		} else {
			callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(callingIntent);
		}
		finish();
	}

	/**
	 * 指定预览需要展示的页数
	 * 
	 * @param pageSize
	 */
	protected abstract void update(int pageSize);

	protected abstract int getScreensCount();

}
