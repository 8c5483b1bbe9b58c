/*
 * Builds the settings screen as a flat list of section headers and clickable rows, returned from
 * retrieveBusinessObjectsList for the parent activity's list framework to render. Each row is an
 * ItemWrapper holding a label, an optional description, a divider flag and either an Intent or a
 * Runnable for clicks. ItemAttributes caches a row's views and fills them. Rows open account,
 * family, feedback, help and about screens, and whether the password row appears depends on the
 * current user. Analytics tracking starts and stops with the activity's visibility.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.family.EditFamilyActivity;
import com.lanvevo.meijia.activity.family.EditMemberActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.utils.AndroidAttributes;
import com.lanvevo.meijia.utils.Constants;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置首页
 */
public class SettingsActivity extends MeijiaListActivity implements
		TitleBar.TitleBarShowBackFeature {
	private FamilySocialApplication app;
	private TitleBarAttributes mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before anything else because retrieveBusinessObjectsList reads it to decide on
		// the password row.
		app = (FamilySocialApplication) getApplication();
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.act_list);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.common_setting));
		super.onCreate(savedInstanceState);
	}

	@Override
	public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
			throws LifeCycle.BusinessObjectUnavailableException {
		// Order here is display order: each ListSectionWrapper header is followed by the rows of
		// its section.
		final List<SmartAdapters.BusinessViewWrapper<?>> itemList = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
		itemList.add(new AndroidAttributes.ListSectionWrapper(getString(R.string.account_manage)));
		itemList.add(new ItemWrapper(getString(R.string.setting_member_info),
				getString(R.string.change_member_info), new Intent(this,
						EditMemberActivity.class), null, true, 1,
				R.layout.settings_item));
		// The password row appears only when getCurUserId differs from getUserAccount.
		if (!app.getCurUserId().equals(app.getUserAccount()))
			itemList.add(new ItemWrapper(getString(R.string.setting_password),
					getString(R.string.edit_login_password), new Intent(this,
							EditPasswordActivity.class), null, true, 1,
					R.layout.settings_item));

		itemList.add(new ItemWrapper(
				getString(R.string.shareSettings),
				getString(R.string.setting_bind_social_account),
				new Intent(this, SettingsBindSocialAcountActivity.class),
				null, false, 1, R.layout.settings_item));

		itemList.add(new AndroidAttributes.ListSectionWrapper(getString(R.string.family_manage)));
		itemList.add(new ItemWrapper(
				getString(R.string.setting_family_info),
				getString(R.string.setting_edit_family_name), new Intent(this,
						EditFamilyActivity.class), null, false, 1,
				R.layout.settings_item));

		itemList.add(new AndroidAttributes.ListSectionWrapper(getString(R.string.setting_other)));
		// ACTION_SENDTO with a mailto URI is answered only by mail apps, which open a message
		// addressed to the support mailbox.
		Intent mailToIntent = new Intent(Intent.ACTION_SENDTO);
		mailToIntent.setData(Uri.parse("mailto:support@mailhost.example"));
		itemList.add(new ItemWrapper(getString(R.string.common_reback),
				getString(R.string.question_reback_us), mailToIntent, null,
				true, 1, R.layout.settings_item));
		// WebViewActivity receives the page title and Constants.HELP_URL as extras.
		itemList.add(new ItemWrapper(getString(R.string.help_title),
				getString(R.string.system_fun_guide), new Intent(this,
						WebViewActivity.class)
						.putExtra("title", getString(R.string.help_title))
						.putExtra("url", Constants.HELP_URL), null, true, 1,
				R.layout.settings_item));
		itemList.add(new ItemWrapper(getString(R.string.about_title),
				getString(R.string.soft_copyright_info), new Intent(this,
						AboutActivity.class), null, true, 1,
				R.layout.settings_item));
		return itemList;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics records the span while the screen is
		// visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Looks up a row's label, description and divider views once per inflated view so later
	 * updates do not search again.
	 */
	private static final class ItemAttributes {
		private final TextView label;
		private final TextView description;
		private final View divider;

		public ItemAttributes(View view) {
			this.label = (TextView) view.findViewById(R.id.labelSection);
			this.description = (TextView) view
					.findViewById(R.id.descriptionSection);
			this.divider = view.findViewById(R.id.divider);
		}

		public void update(String pLabel, String pDescription,
				boolean withDivider) {
			this.label.setText(pLabel);
			if (pDescription != null) {
				this.description.setText(pDescription);
				this.description.setVisibility(View.VISIBLE);
			} else {
				this.description.setVisibility(View.GONE);
			}
			// A reused view gets the divider of the row it now shows.
			divider.setVisibility(withDivider ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A settings row whose business object is its label; every row built above passes a null
	 * runnable, so clicks go through the intent.
	 */
	private static class ItemWrapper extends SmartAdapters.SimpleBusinessViewWrapper<String> {

		private final Intent intent;

		private final Runnable runnable;

		private final String descriptionSection;

		private final boolean withDivider;

		public ItemWrapper(String pLabel, String pDescription, Intent pIntent,
				Runnable pRunnable, boolean withDivider, int pPriority,
				int pResourceId) {
			super(pLabel, pPriority, pResourceId);
			intent = pIntent;
			runnable = pRunnable;
			descriptionSection = pDescription;
			this.withDivider = withDivider;
		}

		@Override
		public Intent computeIntent(Activity pActivity, Object pBusiness,
				View pBusinessView, String pBusinessViewAttributes,
				SmartAdapters.ObjectEvent pViewEvent, int pIndex) {
			// Only clicks on rows with an intent are answered here; other events and intent-less
			// rows fall to the framework default.
			if (pViewEvent == SmartAdapters.ObjectEvent.Clicked && intent != null) {
				return intent;
			}
			return super.computeIntent(pActivity, pBusiness, pBusinessView,
					pBusinessViewAttributes, pViewEvent, pIndex);
		}

		@Override
		protected Object extractNewViewAttributes(Activity pActivity,
				View pBusinessView, String pBusinessObject) {
			return new ItemAttributes(pBusinessView);
		}

		@Override
		public boolean onObjectEvent(Activity pActivity, Object pBusiness,
				View pBusinessView, String pBusinessViewAttributes,
				SmartAdapters.ObjectEvent pViewEvent, int pIndex) {
			// Returning true reports the click as handled by the runnable instead of passing it
			// on.
			if (pViewEvent == SmartAdapters.ObjectEvent.Clicked && runnable != null) {
				runnable.run();
				return true;
			}
			return super.onObjectEvent(pActivity, pBusiness, pBusinessView,
					pBusinessViewAttributes, pViewEvent, pIndex);
		}

		/**
		 * pBusiness carries the ItemAttributes made in extractNewViewAttributes and the String
		 * argument is the label, so the row is refreshed with the stored description and divider
		 * flag.
		 */
		@Override
		protected void updateView(Activity pActivity, Object pBusiness,
				View pBusinessView, String pBusinessViewAttributes, int pIndex) {
			((ItemAttributes) pBusiness).update(pBusinessViewAttributes,
					descriptionSection, withDivider);
		}

	}
}
