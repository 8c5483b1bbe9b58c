/*
 * Lists the members of the user's family, with a title bar action to invite a member, a tap to
 * edit a member and a long press to delete one. Loading follows one path: onResume shows the title
 * bar progress bar and calls tryToServeQueryData. That method fetches through queryData on a
 * SmartCommands worker, then hands memberList to the adapter on the UI thread. A successful delete
 * calls refreshData, which repeats the load.
 */
package com.lanvevo.meijia.activity.family;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.BaseListActivity;
import com.lanvevo.meijia.activity.family.invite.InviteMemberActivity;
import com.lanvevo.meijia.adapter.FamilyMemberListAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.exception.DataException;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.UserInfo;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示家庭成员
 *
 */
public class FamilyMemberListActivity extends BaseListActivity implements
		TitleBar.TitleBarShowBackFeature {

	/**
	 * Used as the page name reported to MobclickUtils.
	 */
	protected static final String TAG = FamilyMemberListActivity.class
			.getSimpleName();

	/**
	 * Created once over the initial empty list; each load swaps its data through setData.
	 */
	private FamilyMemberListAdapter mAdapter;

	private TitleBarAttributes mTitleBar;

	/**
	 * Replaced by each successful load on a worker thread and read on the UI thread; it starts
	 * empty so the adapter has a list before the first fetch.
	 */
	private List<FamilyMembersWrapper> memberList = new ArrayList<FamilyMembersWrapper>();

	private FamilySocialApplication app;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup the title bar right before calling super.onCreate!
		final TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.pulldown_list);
		mTitleBar = titleBar.installTitleBar(this);
		// Adds a title bar action that opens InviteMemberActivity; new members appear through the
		// reload in onResume when this screen returns.
		mTitleBar.setShowTitleNext(
				getString(R.string.famaily_add_member),
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(
								FamilyMemberListActivity.this,
								InviteMemberActivity.class);

						startActivity(intent);
					}
				});
		mTitleBar.setTitle(getString(R.string.title_bar_title_family_member_list));

		super.onCreate(savedInstanceState);
		app = (FamilySocialApplication)getApplication();
		mAdapter = new FamilyMemberListAdapter(this, R.layout.family_member_item,
				memberList);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// This list has no header view, so the clicked position maps straight to the
				// member at that index.
				FamilyMembersWrapper wrapper = (FamilyMembersWrapper) parent
						.getAdapter().getItem(position);

				Intent intent = new Intent(FamilyMemberListActivity.this,
						EditMemberActivity.class);

				// EditMemberActivity receives only the member's id, under "userId".
				intent.putExtra("userId",
						wrapper.getBusinessObject().id);
				startActivity(intent);
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
                                           final View view, int position, long id) {
				FamilyMembersWrapper wrapper = (FamilyMembersWrapper) parent
						.getAdapter().getItem(position);
				final UserInfo info = wrapper
						.getBusinessObject();
				// The member's nick name becomes the dialog title.
				final String title = info.nickName;
				AlertDialog.Builder builder = new AlertDialog.Builder(FamilyMemberListActivity.this);
				builder.setTitle(title);
				// The selected index is not checked, so any entry of menu_delete starts the
				// deletion.
				builder.setItems(R.array.menu_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog proDialog = new ProgressDialog(FamilyMemberListActivity.this);
						proDialog.setIndeterminate(true);
						proDialog.setMessage(getString(R.string.common_press_wait));
						proDialog.setCancelable(false);
						proDialog.show();

						SmartCommands.execute(new Runnable() {
							@Override
							public void run() {
								// Code 0 reloads the whole list; any other code leaves the member
								// listed and shows delete_family_member_failed.
								Result<Boolean> result = MeijiaServices.getInstance().deleteUser(info.id, app.getAccessToken());

								if (result.getCode() != 0) {
									toastErrorException(R.string.delete_family_member_failed);
								} else {
									// 删除成功
									refreshData();
								}
								// Dismissed after either branch, once the request has returned.
								proDialog.dismiss();
							}
						});
					}
				});
				builder.show();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		this.setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// show the loading indicator while the list is fetched
		mTitleBar.showProgressBar();

		// Reloads on every resume, which also picks up edits and invitations made in the screens
		// opened from here.
		tryToServeQueryData();
		MobclickUtils.onResumePage(TAG, this);
	}

	/**
	 * Asynchronously loads the family member list and updates the adapter.
	 */
	public void tryToServeQueryData() {
		// The server call runs on the worker; the adapter update and the progress bar change are
		// posted to the UI thread.
		SmartCommands.execute(new Runnable() {
			@Override
			public void run() {

				try {
					memberList = queryData();
				} catch (DataException e) {
					// On failure memberList keeps its previous value, so the old list is shown
					// again and the progress bar is still hidden.
					toastErrorException(R.string.common_press_load_failed);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAdapter.setData(memberList);
						mTitleBar.hideProgressBar();
					}
				});
			}
		});
	}

	/**
	 * Posts to the UI thread, so the worker code in the loader and the delete command can call it.
	 */
	protected void toastErrorException(final int msgID) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(FamilyMemberListActivity.this , getString(msgID), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Starts the same load as onResume but without showing the progress bar first.
	 */
	protected void refreshData() {
		tryToServeQueryData();
	}

	/** Update the family member list by accessing the server */
	public List<FamilyMembersWrapper> queryData() throws DataException {

		List<FamilyMembersWrapper> values;
		// Blocks on the server call; code 0 returns its list, and any other code is thrown as a
		// DataException carrying that code.
		Result<List<FamilyMembersWrapper>> result = MeijiaServices.getInstance().listMyFamilyMember(this, app.getAccessToken());
		int errorCode = result.getCode();
		if (errorCode == 0) {
			values = result.getData();
		} else {
			throw new DataException(errorCode , "load data error.");
		}
		return values;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResumePage in onResume, both named by TAG.
		MobclickUtils.onPausePage(TAG, this);
	}
}
