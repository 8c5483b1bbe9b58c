/*
 * Lists the user's family friends under a header with search and invite buttons, and lets the user
 * open or delete a friend. The list field is shared between a background loader and the UI thread:
 * tryToServeQueryData fetches it through queryData on a SmartCommands worker, then hands it to the
 * adapter on the UI thread. The title bar's progress bar stays shown while a load runs. onResume
 * starts a load every time the screen returns, and a successful delete starts another through
 * refreshData. Tapping a row opens FriendHomeListActivity; a long press offers a delete menu.
 */
package com.lanvevo.meijia.activity.family;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.FriendHomeListActivity;
import com.lanvevo.meijia.activity.common.BaseListActivity;
import com.lanvevo.meijia.activity.family.invite.InviteFamilyActivity;
import com.lanvevo.meijia.activity.family.invite.SearchFamilyActivity;
import com.lanvevo.meijia.adapter.FamilyFriendListAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.exception.DataException;
import com.lanvevo.meijia.model.Family;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.FriendInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.ArrayList;
import java.util.List;

/**
 * 亲友列表
 *
 */
public class FamilyFriendListActivity extends BaseListActivity implements
		TitleBar.TitleBarShowBackFeature {

	/**
	 * Used as the page name reported to MobclickUtils.
	 */
	protected static final String TAG = FamilyFriendListActivity.class
			.getSimpleName();

	/**
	 * Created once in onCreate over the initial empty list; later loads swap its data through
	 * setData instead of building a new adapter.
	 */
	private FamilyFriendListAdapter mAdapter;
	/**
	 * Holds the header built from HeaderWrapper; its view is added to the list once, in onCreate.
	 */
	private SmartAdapters.BusinessViewHolder<Family> headerViewHolder;

	private Family mFamily;

	/**
	 * Replaced whole by each successful load on a worker thread, then read on the UI thread. It
	 * starts empty so the adapter has a list before the first load ends.
	 */
	private List<FamilyFriendWrapper> familyfriendList = new ArrayList<FamilyFriendWrapper>();

	private TitleBarAttributes mTitleBar;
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
		// The returned attributes are used later to set the title and to show or hide the progress
		// bar.
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.family_friend));

		super.onCreate(savedInstanceState);

		app = (FamilySocialApplication)getApplication();
		mAdapter = new FamilyFriendListAdapter(this, R.layout.family_friend_item,
				familyfriendList);

		// The header wraps mFamily, but updateView does nothing, so its content comes only from
		// its layout and the buttons HeaderAttributes wires.
		headerViewHolder = new SmartAdapters.BusinessViewHolder<Family>(
				new HeaderWrapper(mFamily));
		// The header is added before setListAdapter below, which older Android versions require. It
		// holds no row data and is not selectable, so the row listeners below never get it.
		getListView().addHeaderView(headerViewHolder.getView(this), null, false);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// parent.getAdapter() is the list's wrapping adapter, which counts the header at
				// position 0. getItem therefore takes the raw position: the first friend row is
				// position 1 and maps to index 0 of the data.
				FamilyFriendWrapper wrapper = (FamilyFriendWrapper) parent
						.getAdapter().getItem(position);

				Intent intent = new Intent(FamilyFriendListActivity.this,
						FriendHomeListActivity.class);

				intent.putExtra("familyId",
						wrapper.getBusinessObject().id);
				// The status extra is added only when the row holds a FriendInfo; otherwise
				// FriendHomeListActivity receives just the family id.
				if (wrapper.getBusinessObject() instanceof FriendInfo)
					intent.putExtra("status",
							((FriendInfo) wrapper.getBusinessObject()).status);
				startActivity(intent);
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
			                               int position, long id) {
				FamilyFriendWrapper wrapper = (FamilyFriendWrapper) parent
						.getAdapter().getItem(position);
				// Final so the dialog listener and the background command can capture it after
				// this method returns.
				final FamilyInfo info = wrapper.getBusinessObject();
				final String title = info.name;
				AlertDialog.Builder builder = new AlertDialog.Builder(FamilyFriendListActivity.this);
				builder.setTitle(title);
				// The chosen index is not checked, so any entry of the menu_delete array starts
				// the deletion.
				builder.setItems(R.array.menu_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog proDialog = new ProgressDialog(FamilyFriendListActivity.this);
						proDialog.setIndeterminate(true);
						proDialog.setMessage(getString(R.string.common_press_wait));
						// Because it cannot be cancelled, the dialog blocks input until the delete
						// request ends.
						proDialog.setCancelable(false);
						proDialog.show();

						SmartCommands.execute(new Runnable() {
							@Override
							public void run() {
								// Code 0 means success; any other code keeps the row and shows
								// delete_family_friend_failed.
								Result<Boolean> result = MeijiaServices.getInstance().cancelFriend(info.id, app.getAccessToken());
								if (result.getCode() != 0) {
									toastErrorException(R.string.delete_family_friend_failed);
								} else {
									// On success the whole list is reloaded from the server; the
									// row is not removed locally.
									refreshData();
								}
								// Dismissed after either branch, once the request has returned.
								proDialog.dismiss();
							}
						});
					}
				});
				builder.show();
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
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

		// Reloading on every resume also picks up changes made in the search, invite or friend
		// screens opened from here.
		tryToServeQueryData();
		MobclickUtils.onResumePage(TAG, this);
	}

	/**
	 * Asynchronously loads the family friend list and updates the adapter.
	 */
	public void tryToServeQueryData() {
		// The server call runs on the SmartCommands worker; only the adapter update and the
		// progress bar change are posted to the UI thread.
		SmartCommands.execute(new Runnable() {
			@Override
			public void run() {
				try {
					familyfriendList = queryData();
				} catch (DataException e) {
					// On a DataException the field keeps its previous list, so the UI step below
					// shows the old data again and still hides the progress bar.
					toastErrorException(R.string.common_press_load_failed);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAdapter.setData(familyfriendList);
						mTitleBar.hideProgressBar();
					}
				});
			}
		});
	}

	/**
	 * Posts the toast to the UI thread, so worker code such as the loader and the delete command
	 * can call it.
	 */
	protected void toastErrorException(final int msgID) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(FamilyFriendListActivity.this , getString(msgID), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Unlike onResume, this reload does not show the progress bar first.
	 */
	protected void refreshData() {
		tryToServeQueryData();
	}

	/** Update the family friend list by accessing the server */
	public List<FamilyFriendWrapper> queryData() throws DataException {

		List<FamilyFriendWrapper> values;
		// Blocks on the server call, so it must run off the UI thread, as tryToServeQueryData
		// does.
		Result<List<FamilyFriendWrapper>> result = MeijiaServices.getInstance().listMyFamilyFriend(this , app.getAccessToken());
		int errorCode = result.getCode();
		// Code 0 returns the server's list as it is. A nonzero code becomes a DataException
		// carrying that code, and tryToServeQueryData then shows common_press_load_failed.
		if (errorCode == 0) {
			values = result.getData();
		} else {
			throw new DataException(errorCode, "load data error.");
		}

		return values;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickUtils.onPausePage(TAG, this);
	}

	/**
	 * Is responsible for wrapping the header view.
	 */
	private final class HeaderWrapper extends
			SmartAdapters.SimpleBusinessViewWrapper<Family> {

		public HeaderWrapper(Family family) {
			// Builds the header view from family_friend_header and keeps family as its business
			// object.
			super(family, 0, R.layout.family_friend_header);
		}

		@Override
		protected Object extractNewViewAttributes(Activity activity, View view,
				Family family) {
			// Each new header view gets a HeaderAttributes, which finds and wires the two buttons
			// once per view.
			return new HeaderAttributes(view);
		}

		/**
		 * Nothing changes on bind, so the header stays as its layout and HeaderAttributes left it.
		 */
		@Override
		protected void updateView(Activity activity, Object viewAttributes,
				View view, Family family, int position) {
		}
	}

	/**
	 * Represents the attributes of the header view of the people list.
	 */
	private final class HeaderAttributes {
		private final Button btnSearchFriend;
		private final Button btnInvateFriend;

		public HeaderAttributes(View view) {
			btnSearchFriend = (Button) view
					.findViewById(R.id.btnsearch_friend);
			btnInvateFriend = (Button) view
					.findViewById(R.id.btninvite_friend);

			// Both buttons start their screens without asking for a result; any change shows up
			// through the reload in onResume.
			btnSearchFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FamilyFriendListActivity.this,
							SearchFamilyActivity.class);
					startActivity(intent);
				}
			});

			btnInvateFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FamilyFriendListActivity.this,
							InviteFamilyActivity.class);
					startActivity(intent);
				}
			});
		}
	}
}
