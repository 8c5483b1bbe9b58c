/*
 * Lets the user search families by name and send a friend request to one of them. A header built
 * from the search_friend layout holds the name field. Each edit stores the text in keywords and
 * reloads the list. The list's retrieval step then calls searchFamily with that text and the
 * application's access token. sendInvite shows a non-cancelable progress dialog, runs addFriend in
 * a guarded command and reports the outcome with a toast. When the dialog is dismissed after a
 * request that returned data, the activity closes.
 */
package com.lanvevo.meijia.activity.family.invite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.MeijiaListActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.activity.family.FamilySearchWrapper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchFamilyActivity extends MeijiaListActivity implements TitleBar.TitleBarShowBackFeature
{

	private static final String TAG = SearchFamilyActivity.class.getSimpleName();

	private SmartAdapters.BusinessViewHolder<FamilyInfo> headerViewHolder;

	private TitleBarAttributes mTitleBar;

	private FamilySocialApplication app;

	/**
	 * Latest text from the header's name field. The text watcher writes it and
	 * retrieveBusinessObjectsList reads it, so it decides whether the next reload searches at all.
	 */
	private String keywords;

	private EditText familyName;

	private FamilyInfo mFamily;

	public SearchFamilyActivity()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		final TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.empty_list_view);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.add_family_friend));
		super.onCreate(savedInstanceState);
		// Kept so that both searchFamily and addFriend can read the access token from the
		// application.
		app = (FamilySocialApplication) getApplication();
	}

	@Override
	public void onFulfillDisplayObjects()
	{
		super.onFulfillDisplayObjects();
	}

	@Override
	public void onRetrieveDisplayObjects()
	{
		super.onRetrieveDisplayObjects();
		// The header has no business object of its own; it is attached to the wrapped list view so
		// the search field is shown together with the result rows.
		headerViewHolder = new SmartAdapters.BusinessViewHolder<FamilyInfo>(new HeaderWrapper());
		getWrappedListView().addHeaderFooterView(true, true,
				headerViewHolder.getView(this));

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The tracker's start and stop calls are paired with onStart and onStop, so the tracker
		// sees exactly when this screen is visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException
	{
		// Stays null, not an empty list, in two cases: an empty keyword, where only the empty-view
		// text changes to the search prompt, and a search result without data. A non-empty keyword
		// always makes a synchronous searchFamily call here.
		List<FamilySearchWrapper> friendList = null;
		if(StringUtils.isEmpty(keywords)){
			setEmptyText(getString(R.string.search_faminly_findbyname));
		}else{
			Result<List<FamilySearchWrapper>> result = MeijiaServices.getInstance().searchFamily(keywords, app.getAccessToken());
			if (result.getData() != null){
				friendList = result.getData();
			}
		}
		return friendList;
	}

	@Override
	public void onSynchronizeDisplayObjects()
	{
		super.onSynchronizeDisplayObjects();
	}

	public void sendInvite(String friendFamilyId){
		final ProgressDialog progressDialog = new ProgressDialog(SearchFamilyActivity.this);
		progressDialog.setMessage(getString(R.string.dialog_msg_send_add_friend));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// The command sets this flag once addFriend returns data, and the dismiss listener reads
		// it; the atomic holder carries the flag from one to the other.
		final AtomicBoolean dataChanged = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Finishing only on success keeps the screen open after a failed or duplicate
				// request, so the user can pick another family.
				if (dataChanged.get())
				{
					finish();
				}
			}
		});
		progressDialog.show();
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(SearchFamilyActivity.this, getString(R.string.dialog_msg_add_friend_failed), R.string.toast_add_friend_failed, progressDialog)
		{

			@Override
			protected void runGuardedDialog() throws Exception
			{
				Result<Boolean> result = MeijiaServices.getInstance().addFriend(
						friendFamilyId,
						null,
						app.getAccessToken());
				// Any non-null data counts as success. Without data, codes 1204 and 1201 both show
				// the toast_add_friend_exist message and every other code shows the failure toast;
				// in none of these cases is the flag set.
				if (result.getData() != null)
				{
					ToastHelper.get().toast(SearchFamilyActivity.this, getString(R.string.toast_add_friend_success),
							Toast.LENGTH_SHORT);
					dataChanged.set(true);
				}
				else if (1204 == result.getCode())
				{
					ToastHelper.get().toast(SearchFamilyActivity.this, getString(R.string.toast_add_friend_exist),
							Toast.LENGTH_SHORT);
				}
				else if (1201 == result.getCode())
				{
					ToastHelper.get().toast(SearchFamilyActivity.this, getString(R.string.toast_add_friend_exist),
							Toast.LENGTH_SHORT);
				}
				else
				{
					ToastHelper.get().toast(SearchFamilyActivity.this, getString(R.string.toast_add_friend_failed),
							Toast.LENGTH_SHORT);
				}
			}

			@Override
			public Throwable onThrowable(Throwable throwable)
			{
				return throwable;
			}
		});
	}

	private final class HeaderWrapper extends SmartAdapters.SimpleBusinessViewWrapper<FamilyInfo>
	{

		public HeaderWrapper()
		{
			// No business object and type 0: the header is inflated from search_friend alone.
			super(null, 0, R.layout.search_friend);
		}

		@Override
		protected Object extractNewViewAttributes(Activity activity, View view, FamilyInfo businessObject)
		{
			return new HeaderAttributes(activity, view);
		}

		@Override
		protected void updateView(Activity activity, Object viewAttributes, View view, FamilyInfo businessObject, int position)
		{
		}
	}

	private final class HeaderAttributes
	{

		private final EditText familyName;

		public HeaderAttributes(Activity activity, View view)
		{
			familyName = (EditText) view.findViewById(R.id.family_name);
			familyName.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Runs on every keystroke, so each edit triggers a fresh reload and, for
					// non-empty text, a new searchFamily call.
					keywords = familyName.getText().toString();
					refreshBusinessObjectsAndDisplay();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
		}
	}
}
