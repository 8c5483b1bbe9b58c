/*
 * Shows the current family's activity feed as a paged list under a family cover header, filling it
 * first from local storage and then from the server. Each onResume refreshes the cover through
 * renderData and the list through queryData, which reads the first local page, records the newest
 * and oldest checkpoints, and asks the server for a page in the background before reloading
 * locally. Scrolling near the end runs LoadNextPage, which continues from the oldest checkpoint,
 * trying local storage before the server. A data-changed broadcast also calls queryData, and
 * twenty seconds after creation the server may supply a to-do reminder shown above the list.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.family.EditFamilyActivity;
import com.lanvevo.meijia.activity.family.FamilyFriendsActivity;
import com.lanvevo.meijia.activity.family.invite.InviteMemberActivity;
import com.lanvevo.meijia.adapter.ActivityListAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.ActListResult;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.ActivityWrapper;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.RoleType;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.DateUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.ViewUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainListActivity extends AbstractListViewActivity implements TitleBar.TitleBarShowHomeFeature,
		View.OnClickListener {

	private static final String TAG = MainListActivity.class.getSimpleName();
	private FamilySocialApplication app;
	/**
	 * Backs the adapter; queryData replaces this reference with the locally loaded list and passes
	 * it to adapter.setData.
	 */
	private ArrayList<ActivityWrapper> actList = new ArrayList<ActivityWrapper>();
	private ActivityListAdapter adapter;
	private TitleBarAttributes mTitleBar;
	private ListView listView;
	/**
	 * Built by buildHeadView during onCreate; renderData dereferences it, so onResume relies on
	 * onCreate having created the header first.
	 */
	private FamilyCoverAttributes coverAttri = null;
	/**
	 * True only during the two seconds after a first back press; mHandler's delayed message clears
	 * it.
	 */
	private boolean isExit;
	private RelativeLayout mLayoutabove; // 上层布局
	private TextView reminderTips;
	private Handler todoHandler = new Handler();
	private Runnable todoRunnable;

	// 退出程序倒数2时内的判断变量
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
	/**
	 * Any broadcast matching the filter set up in onCreate reloads the local list with reload
	 * false, which also starts a server query.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			queryData(true, false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (FamilySocialApplication) getApplication();
		// The no-title theme has to be applied before setContentView, and the title bar must be
		// initialised before and installed after the layout is set, hence the three separate
		// hasSetup checks.
		boolean hasSetup = getResources().getBoolean(R.bool.family_setup_hasTitleBar);
		if (!hasSetup) {
			setTheme(R.style.Theme_FamilyWall_NoTitleBar);
		}
		TitleBar titleBar = new TitleBar();
		if (hasSetup) {
			titleBar.initTitleBar(this);
		}
		setContentView(R.layout.act_list);
		if (hasSetup) {
			mTitleBar = titleBar.installTitleBar(this);
			mTitleBar.setShowAction1(R.drawable.fw_titlebar_family, this);
		}
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Adding the footer before setListAdapter and removing it right after lets onScroll add it
		// again later on platform versions that only accept footers added before the adapter is
		// set.
		footerView = inflater.inflate(R.layout.paging_footer, null, false);
		getListView().addFooterView(footerView, null, false);

		listView = getListView();
		adapter = new ActivityListAdapter(this, R.layout.wall_photo, actList);
		// the id will be incremented by header object
		listView.addHeaderView(buildHeadView(), null, false);
		setListAdapter(adapter);
		getListView().removeFooterView(footerView);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// dataSourceSize is the server's total count set in renderData; the
				// adapter.getCount() > 1 check keeps a list that holds only one row, such as the
				// single guide entry, from paging, and loading stays set until
				// LoadNextPage.onPostExecute clears it.
				boolean load = MainListActivity.this.load(firstVisibleItem, visibleItemCount, totalItemCount,
						dataSourceSize);
				if (load && adapter.getCount() > 1) {
					loading = true;
					getListView().addFooterView(footerView, null, false);
					new LoadNextPage().execute("");
				}
			}
		});

		listView.setOnItemClickListener(new ActItemClickListener());

		app.getDialogNotes().showFirstDialogForActivity(this, "version_upgrade");

		mLayoutabove = (RelativeLayout) findViewById(R.id.layoutabove);
		reminderTips = (TextView) findViewById(R.id.reminderTips);

		// Fetches pending task ids off the UI thread, then on the UI thread picks one at random
		// and maps it to a role name and a label.
		todoRunnable = new Runnable() {
			@Override
			public void run() {
				SmartCommands.execute(new Runnable() {
					@Override
					public void run() {
						final String[] doTasks = MeijiaServices.getInstance().queryDoTasks(app.getAccessToken());
						if (doTasks.length > 0) {
							MainListActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Example: with three ids and Math.random() returning 0.7, 0.7
									// × 3 = 2.1 truncates to 2, selecting doTasks[2].
									int type = (int) (Math.random() * doTasks.length);
									Log.d(TAG, "task type: >>>" + type);
									String taskId = doTasks[type];
									String taskLabel = null;
									String param = null;
									// Ids 1 to 3 carry a role for the invite screen, 4 has no
									// role, and any other id leaves taskLabel null so no reminder
									// is shown.
									switch (Integer.valueOf(taskId)) {
									case 1:
										param = RoleType.Son.name();
										taskLabel = getString(R.string.todo_label_add_child);
										break;
									case 2:
										param = RoleType.Dad.name();
										taskLabel = getString(R.string.todo_label_add_husband);
										break;
									case 3:
										param = RoleType.Mom.name();
										taskLabel = getString(R.string.todo_label_add_wife);
										break;
									case 4:
										taskLabel = getString(R.string.todo_label_new_message);
										break;
									}

									if (taskLabel != null) {
										mLayoutabove.setVisibility(View.VISIBLE);
										reminderTips.setText(taskLabel);
										reminderTips.setOnClickListener(new ReminderListener(taskId, param));
									}
								}
							});
						}

					}
				});

			}
		};
		// Runs a single time per onCreate; nothing reposts it.
		todoHandler.postDelayed(todoRunnable, 20000);

		// Register event listener
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanvevo.meijia.EVENT_DATA_CHANGED");
		// Integer.MAX_VALUE gives this receiver the highest priority when the broadcast is
		// delivered in order.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(eventReceiver, filter);
	}

	/**
	 * Ids "1" to "3" open the invite screen with the role name as the "roleType" extra, "4" opens
	 * notifications, and after starting the screen the tip text is hidden.
	 */
	class ReminderListener implements View.OnClickListener {
		private String taskId;
		private String param;

		public ReminderListener(String taskId, String param) {
			super();
			this.taskId = taskId;
			this.param = param;
		}

		public void onClick(View v) {
			Intent intent = null;
			if ("1".equals(taskId) || "2".equals(taskId) || "3".equals(taskId)) {
				intent = new Intent(MainListActivity.this, InviteMemberActivity.class);
				intent.putExtra("roleType", param);
			} else if ("4".equals(taskId)) {
				intent = new Intent(MainListActivity.this, NotificationActivity.class);
			}
			MainListActivity.this.startActivity(intent);
			MainListActivity.this.reminderTips.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the cover layout and binds coverAttri to its views, so the header and coverAttri
	 * always refer to the same views.
	 */
	private View buildHeadView() {
		LayoutInflater factory = LayoutInflater.from(this);
		View headView = factory.inflate(R.layout.family_cover, null);
		coverAttri = new FamilyCoverAttributes(this, headView);
		return headView;
	}

	/**
	 * Loads the page after origCheckPoint in the background and appends it to the adapter on the
	 * UI thread.
	 */
	protected class LoadNextPage extends AsyncTask<String, Void, String> {
		private List<ActivityWrapper> newData = null;

		@Override
		protected String doInBackground(String... params) {
			// 先从本地取, 本地没有了再从服务器取
			boolean local = true;
			com.lanvevo.meijia.model.Result<ActListResult> result = MeijiaServices.getInstance().loadActivity(
					getOrigCheckPoint(), app.getCurFamily().id, null, PAGESIZE, app);
			// A missing or empty local page falls back to a server request with page index 1.
			if (result.getData() == null || result.getData().getActList().isEmpty()) {
				local = false;
				result = MeijiaServices.getInstance().listActivity(getOrigCheckPoint(), 1, app.getAccessToken(),
						app.getCurFamily().id, null, app, true, PAGESIZE);
			}
			// When the server also returns no data, newData stays null and the checkpoint and
			// hasMorePage flag keep their previous values.
			if (result.getData() != null) {
				newData = result.getData().getActList();
				if (newData.size() > 0) {
					ActivityWrapper aw = newData.get(newData.size() - 1);
					// The next request continues after the last item of this page, keyed by its
					// createTime in milliseconds as a string.
					setOrigCheckPoint(String.valueOf(aw.getBusinessObject().createTime.getTime()));
				}
				// 本地取完了还可以再问服务器
				setHasMorePage(local || result.getData().isHasMore());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Items are appended one by one and the list is notified only when something was
			// added; the footer is removed and loading cleared in every case so a later scroll can
			// page again.
			ActivityListAdapter adapter = (ActivityListAdapter) getListAdapter();
			if (newData != null) {
				for (ActivityWrapper value : newData) {
					adapter.addData(value);
				}
				if (newData.size() > 0)
					adapter.notifyDataSetChanged();
			}

			getListView().removeFooterView(footerView);
			updateDisplayingTextView();
			loading = false;
		}
	}

	/**
	 * A type "a" row, the guide entry from initGuideData, opens the photo posting screen; other
	 * rows have their fields copied into an ActivityAttr sent as "ACT_OBJ", and only type "0"
	 * opens the detail screen.
	 */
	private class ActItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(MainListActivity.this, DetailActivity.class);
			// position counts the header row, so the item is read through parent.getAdapter(), the
			// header-aware adapter the ListView wraps around the list adapter, rather than the
			// list adapter directly.
			ActivityWrapper aw = (ActivityWrapper) parent.getAdapter().getItem(position);
			if (aw.getBusinessObject().type.equals("a")) {
				Intent shareAct = new Intent(MainListActivity.this, PostPhotoActivity.class);
				startActivity(shareAct);
			} else {
				ActivityAttr as = new ActivityAttr();
				as.desc = aw.getBusinessObject().desc;
				as.familyId = aw.getBusinessObject().familyId;
				as.occurTime = aw.getBusinessObject().occurTime;
				as.picPath = aw.getBusinessObject().picPath;
				as.id = aw.getBusinessObject().id;
				as.name = aw.getBusinessObject().name;
				as.city = aw.getBusinessObject().city;
				as.resId = aw.getBusinessObject().resId;
				as.address = aw.getBusinessObject().address;
				intent.putExtra("ACT_OBJ", as);
				if (aw.getBusinessObject().type.equals("0")) {
					startActivity(intent);
				}
			}
		}

	}

	/**
	 * Undoes onCreate's setup: drops a reminder still pending and unregisters the receiver
	 * registered there.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		todoHandler.removeCallbacks(todoRunnable);
		unregisterReceiver(eventReceiver);
	}

	/**
	 * The title bar's first action opens the family friends screen; a click from any other view
	 * opens the photo posting screen.
	 */
	public void onClick(View v) {
		Intent intent = null;
		if (v == mTitleBar.getAction1()) {
			intent = new Intent(this, FamilyFriendsActivity.class);
		} else {
			intent = new Intent(this, PostPhotoActivity.class);
		}
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Fetches page 0 from the server in the background; when it returns entries, queryData(false,
	 * true) reloads from local storage on the UI thread, and reload true keeps that reload from
	 * starting another server call.
	 */
	private void tryToServeQueryActList(final String ckpt) {
		// Send 20 records every single request
		SmartCommands.execute(new Runnable() {

			@Override
			public void run() {
				com.lanvevo.meijia.model.Result<ActListResult> result =  MeijiaServices.getInstance()
						.listActivity(ckpt, 0, app.getAccessToken(), app.getCurFamily().id, null, app, true, PAGESIZE);
				if (result.getData() != null && result.getData().getActList().size() > 0) {
					MainListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							queryData(false, true);
						}

					});
				}
			}
		});
	}

	/**
	 * Reads local storage on the calling thread, which is the UI thread for every caller shown; if
	 * no data comes back, the list and checkpoints stay unchanged.
	 */
	private void queryData(boolean forceAsync, boolean reload) {
		com.lanvevo.meijia.model.Result<ActListResult> result = MeijiaServices.getInstance().loadActivity(null,
				app.getCurFamily().id, null, PAGESIZE, app);
		if (result.getData() != null) {
			actList = (ArrayList<ActivityWrapper>) result.getData().getActList();
			if (actList.size() > 0) {
				// Example: a first entry created at 1000 ms and a last at 400 ms set nowCheckPoint
				// to "1000" and origCheckPoint to "400".
				setNowCheckPoint(String.valueOf(actList.get(0).getBusinessObject().createTime.getTime()));
				ActivityWrapper aw = actList.get(actList.size() - 1);
				setOrigCheckPoint(String.valueOf(aw.getBusinessObject().createTime.getTime()));
				setHasMorePage(result.getData().isHasMore());
				adapter.setData(actList);
			} else {
				// 还没有动态时, 显示一条引导分享的记录
				adapter.setData(initGuideData());
			}
			// reload 时只读本地, 不再向服务器要
			if (!reload) {
				tryToServeQueryActList(null);
			}
		}
	}

	/**
	 * Builds a one-item list whose type "a" makes ActItemClickListener open the photo posting
	 * screen instead of a detail screen.
	 */
	private ArrayList<ActivityWrapper> initGuideData() {
		ArrayList<ActivityWrapper> actList = new ArrayList<ActivityWrapper>();
		ActivityInfo info = new ActivityInfo();
		info.type = "a";
		info.desc = this.getString(R.string.init_guilde_data_share_act);
		info.occurTime = new Date();
		ActivityWrapper act = new ActivityWrapper(info);
		actList.add(act);
		return actList;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back never reaches super.onKeyDown; exit() decides whether to warn or leave.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A first press sets isExit, shows a toast and schedules the reset in 2000 ms; a second press
	 * inside that window sends the user to the home screen and ends the process with
	 * System.exit(0).
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), R.string.again_exit, Toast.LENGTH_SHORT).show();

			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			System.exit(0);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent addActivityIntent = null;
		switch (item.getItemId()) {
		case R.id.menu_add_activity:
			addActivityIntent = new Intent(this, PostPhotoActivity.class);
			startActivity(addActivityIntent);
			break;
		case R.id.menu_add_member:
			Intent memberIntent = new Intent(this, InviteMemberActivity.class);
			startActivity(memberIntent);
			break;
		}
		// Returns true for every item id, including ones neither case handles.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Refreshes cover and list every time the screen becomes visible; the title is updated only
	 * when a title bar was installed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		renderData();
		queryData(true, false);
		FamilyInfo familyInfo = app.getCurFamily();
		if (familyInfo != null && mTitleBar != null) {
			mTitleBar.setTitle(familyInfo.name);
		}
	}

	/**
	 * Shows the cached family at once, then fetches details in the background, copies the child
	 * list and main fields into the application's cached family and stores the activity count, and
	 * finally updates the header and dataSourceSize on the UI thread.
	 */
	private void renderData() {
		final FamilyInfo family = app.getCurFamily();
		coverAttri.update(family);
		SmartCommands.execute(new Runnable() {
			@Override
			public void run() {
				com.lanvevo.meijia.model.Result<FamilyInfo> result = MeijiaServices.getInstance()
						.detailFamily(app.getAccessToken(), app.getCurFamily().id, true);
				if (result.getData() != null) {
					FamilyInfo data = result.getData();
					// The cached family takes the server's childList and details.
					app.getCurFamily().childList = data.childList;
					app.setCurFamily(data.id, data.name, data.picPath, data.createTime, data.marriedDate);

					app.setActCount(result.getData().count);
					MainListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// family is the instance captured before the request; updateActCount
							// ignores the createTime argument and shows only the count.
							coverAttri.updateActCount(family.createTime, result.getData().count);
							coverAttri.update(app.getCurFamily());
							dataSourceSize = result.getData().count;
						}
					});
				}
			}
		});
	}

	/**
	 * Binds the header views: tapping the cover opens family editing, and tapping the name opens
	 * either the marriage description page or family editing.
	 */
	private final class FamilyCoverAttributes {

		private final ImageView familyCover;
		private final TextView familyName;
		private final TextView actCount;
		private final TextView birthdayLabel;
		private Animation operatingAnim;

		public FamilyCoverAttributes(Activity activity, View view) {
			familyCover = (ImageView) view.findViewById(R.id.familyCover);
			familyCover.setOnClickListener(coverListener);

			familyName = (TextView) view.findViewById(R.id.familyName);
			actCount = (TextView) view.findViewById(R.id.actCount);
			birthdayLabel = (TextView) view.findViewById(R.id.birthdayLabel);
			familyName.setOnClickListener(marryRankListener);

			// Loaded with a linear interpolator so the rotation runs at constant speed; it is not
			// started here.
			operatingAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_progress);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
		}

		/**
		 * The image and child list come from the argument, but the marriage label always reads
		 * app.getCurFamily(); with no children the birthday label keeps whatever text it already
		 * had.
		 */
		public void update(FamilyInfo family) {
			ViewUtils.setImage(familyCover, family.picPath);

			Date marriedDate = app.getCurFamily().marriedDate;
			String marryRank = DateUtils.getMarryRankLabel(MainListActivity.this, marriedDate);
			if (marryRank != null) {
				familyName.setText(getResources().getString(R.string.marry_rank, marryRank));
			} else {
				familyName.setText(getResources().getString(R.string.marry_rank_label));
			}
			if (family.childList != null && family.childList.size() > 0) {
				String birthdayLabel = DateUtils.genChildInfo(MainListActivity.this, family.childList);
				if (birthdayLabel != null && birthdayLabel.length() > 0) {
					this.birthdayLabel.setText(birthdayLabel);
				} else {
					this.birthdayLabel.setText(R.string.setting_member_birthday);
				}

			}
		}

		public void updateActCount(Date createTime, int count) {
			actCount.setText(getResources().getString(R.string.activity_count, count));
		}

		private View.OnClickListener marryRankListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a marriage date set, shows the marriage description web page; without one,
				// opens family editing so a date can be entered.
				if (app.getCurFamily().marriedDate != null) {
					Intent intent = new Intent(MainListActivity.this, WebViewActivity.class);
					intent.putExtra("title", getString(R.string.marry_desc_title));
					intent.putExtra("url", Constants.MARRY_DESC_URL);
					MainListActivity.this.startActivity(intent);
				} else {
					Intent marryIntent = new Intent(MainListActivity.this, EditFamilyActivity.class);
					MainListActivity.this.startActivity(marryIntent);
				}
			}
		};

		private View.OnClickListener coverListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent editintent = new Intent(MainListActivity.this, EditFamilyActivity.class);
				MainListActivity.this.startActivity(editintent);
			}
		};
	}

}
