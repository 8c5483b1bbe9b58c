/*
 * Lets the user pick other families from their own friend list and suggest them to the family
 * whose id arrives in the FAMILY_ID extra. The friend list is fetched on a worker thread behind a
 * modal progress dialog, filtered there, and handed to the adapter on the UI thread. Taps toggle
 * membership in the shared mSelectFaily set. That set drives both the row checkmarks and the
 * semicolon-joined names shown in the text field. The title bar's finish button joins the selected
 * ids with commas, sends them on a worker thread and closes the screen without waiting for the
 * reply.
 */
package com.lanvevo.meijia.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.family.FamilyFriendWrapper;
import com.lanvevo.meijia.adapter.BeanListAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.FriendInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;
import com.lanvevo.meijia.view.FrameAndShadowImageView;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecommendFriendActivity extends ListActivity implements
		TitleBar.TitleBarShowBackFeature {
	private static final String TAG = RecommendFriendActivity.class
			.getSimpleName();
	private EditText mEditText;
	private BeanListAdapter<FamilyInfo> adapter;
	private ArrayList<FamilyInfo> friendsInfoList = new ArrayList<FamilyInfo>();
	/**
	 * Id of the family that receives the suggestions; it is left out of the list and sent along
	 * with the request.
	 */
	private String mCurrentFamilyId;
	private FamilySocialApplication app;
	private TitleBarAttributes mTitleBar;
	/**
	 * Selected families, read by bindView, the click listener and the finish button; being a
	 * HashSet, membership depends on FamilyInfo's equals and hashCode, and iteration order is not
	 * tap order.
	 */
	Set<FamilyInfo> mSelectFaily = new HashSet<FamilyInfo>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Intent intent = getIntent();
		mCurrentFamilyId = intent.getStringExtra("FAMILY_ID");
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.suggest_friends_title));
		mTitleBar.setShowTitleNext(getString(R.string.layout_finished),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The set is copied into a list so it can be indexed; an empty selection
						// yields an empty string and falls through to the tip toast below.
						final String friendFamilyIds = buildFriendFamilyIdsStr(new ArrayList<FamilyInfo>(mSelectFaily));
						if (!StringUtils.isEmpty(friendFamilyIds)) {
							SmartCommands.execute(new Runnable() {
								@Override
								public void run() {
									// Toast needs a Looper on this worker thread. loop() then runs
									// the queue so the toast can appear, and quits once a long toast
									// (3.5 s) is gone, which frees the thread.
									Looper.prepare();
									Result<String> rs = MeijiaServices.getInstance().suggestFriend(friendFamilyIds, mCurrentFamilyId, app.getAccessToken());
									// A null result or any nonzero code is reported as failure.
									if (rs != null && rs.getCode() == 0) 
										Toast.makeText(RecommendFriendActivity.this, R.string.suggest_friends_success, Toast.LENGTH_LONG)
												.show();
									 else
										Toast.makeText(RecommendFriendActivity.this, R.string.suggest_friends_failed, Toast.LENGTH_LONG)
												.show();
									// Posted to this thread's own queue, so it runs inside loop()
									// below and ends it after 4000 ms.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											Looper.myLooper().quit();
										}
									}, 4000);
									Looper.loop();
								}
							});
							// Runs as soon as the command is handed off, so the screen closes
							// before the request returns, and the result toast appears on its own
							// afterwards.
							RecommendFriendActivity.this.finish();
						} else {
							Toast.makeText(RecommendFriendActivity.this, R.string.select_friends_tip, Toast.LENGTH_LONG)
									.show();
						}
					}

				});

		mEditText = (EditText) findViewById(R.id.text);

		String familyName = intent.getStringExtra("FAMILY_NAME");
		setRemommendHint(familyName);
		app = (FamilySocialApplication) getApplication();
		friendsInfoList = new ArrayList<FamilyInfo>();

		// The fill started here posts adapter.setData to the UI thread, which cannot run it until
		// this onCreate returns, so adapter below is already assigned by then.
		createAdaperData();

		adapter = new BeanListAdapter<FamilyInfo>(app,
				R.layout.activity_recommend_item, friendsInfoList) {
			@Override
			protected void bindView(View view, Context context, FamilyInfo item) {
				ImageView imageView = (ImageView) view
						.findViewById(R.id.selected);
				Log.d(TAG, "imageView has been flash");
				// Rows are recycled, so the checkmark is set in both directions from the selection
				// set rather than left over from a previous item.
				if (mSelectFaily.contains(item)) {
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				}
				FrameAndShadowImageView avatar = (FrameAndShadowImageView) view
						.findViewById(R.id.avatar);
				ViewUtils.setImage(avatar, item.picPath);
				TextView tv = ((TextView) view.findViewById(R.id.name));
				tv.setTextColor(Color.BLACK);
				tv.setText(item.name);
			};
		};

		setListAdapter(adapter);
		getListView().setOnItemClickListener(new ItemClickListener());

	}

	/**
	 * Joins ids in list order, for example ids 12 and 34 give "12,34"; an empty list gives an
	 * empty string.
	 */
	private String buildFriendFamilyIdsStr(List<FamilyInfo> selectFamilyInfos) {
		StringBuilder familyIdsStr = new StringBuilder();
		int length = selectFamilyInfos.size();
		for (int i = 0; i < length; i++) {
			FamilyInfo familyInfo = selectFamilyInfos.get(i);
			familyIdsStr.append(familyInfo.id);
			if (i != length - 1) {
				familyIdsStr.append(",");// 家庭id之间用“,”隔开
			}
		}
		return familyIdsStr.toString();
	}

	private void setRemommendHint(String familyName) {
		mEditText.setHint(getString(R.string.suggest_friends_hint));
	}

	private void createAdaperData() {
		// Not cancelable, so the list cannot be used until the fetch finishes and dismisses it.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(this.getString(R.string.wall_press_load));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "",
				R.string.wall_press_load, dialog) {
			@Override
			protected void runGuardedDialog() throws Exception {
				createAdaperDataSync();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Blocking network call that must run off the UI thread; it appends to friendsInfoList rather
	 * than replacing it.
	 */
	final void createAdaperDataSync() {
		Result<List<FamilyFriendWrapper>> rs = MeijiaServices.getInstance()
				.listMyFamilyFriend(app.getAccessToken());
		List<FamilyFriendWrapper> data = rs.getData();
		if (data != null) {
			for (FamilyFriendWrapper each : data) {
				FamilyInfo bo = each.getFamilyInfo();
				// Only FriendInfo entries are considered, since the status check below needs a
				// FriendInfo.
				if ((bo instanceof FriendInfo)) {
					FriendInfo friendInfo = ((FriendInfo) bo);
					if (!friendInfo.id.equals(mCurrentFamilyId)
							&& friendInfo.status
									.equals("A")) {// 只保留状态为"A"的其他家庭
						friendsInfoList.add(each.getFamilyInfo());
					}
				}

			}
		}
		// The adapter is only touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setData(friendsInfoList);
			}
		});
	}

	/**
	 * Names are joined with ";" in list order, for example A and B give "A;B"; null or empty input
	 * clears the field.
	 */
	public void setSendFamilyNames(List<FamilyInfo> selectFaily) {
		StringBuilder familyNames = new StringBuilder();
		if (selectFaily != null && !selectFaily.isEmpty()) {
			int length = selectFaily.size();
			for (int i = 0; i < length; i++) {
				familyNames.append(selectFaily.get(i).name);
				if (i != length - 1) {
					familyNames.append(";");// 家庭名称之间用“;”隔开
				}
			}
		}
		mEditText.setText(familyNames.toString());
	}

	/**
	 * Toggles the tapped family in the selection and updates that row's checkmark directly instead
	 * of rebinding, then rewrites the names field from the whole set.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ImageView imageView = (ImageView) view.findViewById(R.id.selected);
			FamilyInfo itemData = ((FamilyInfo) parent
					.getItemAtPosition(position));
			if (mSelectFaily.contains(itemData)) {
				Log.d(TAG, itemData.id + "postion:" + position);
				imageView.setVisibility(View.GONE);
				mSelectFaily.remove(itemData);
			} else {
				Log.d(TAG, itemData.id + "postion:" + position);
				imageView.setVisibility(View.VISIBLE);
				mSelectFaily.add(itemData);
			}
			setSendFamilyNames(new ArrayList<FamilyInfo>(mSelectFaily));

		}
	}
}
