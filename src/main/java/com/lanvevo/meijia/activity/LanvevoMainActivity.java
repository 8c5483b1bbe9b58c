/*
 * Hosts the main screen, where four bottom-bar buttons switch between four stacked content views.
 * Each view is filled by a fragment that is found in the support fragment manager, or created and
 * added, the first time its tab is shown. showTabPage is the only place that changes the current
 * Mode; it toggles visibility and button selection and reconfigures the title bar, whose refresh
 * button then routes to the current mode's fragment. Network work (delayed to-do reminder, badge
 * counts, invite acceptance, suggestions) runs through SmartCommands.execute and comes back via
 * runOnUiThread or toasts. A receiver registered in onCreate and unregistered in onDestroy
 * refreshes the family fragment, and back must be pressed twice within two seconds to leave.
 */
package com.lanvevo.meijia.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.InterceptFragmentActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.activity.family.FamilyFriendsActivity;
import com.lanvevo.meijia.activity.family.MembersActivity;
import com.lanvevo.meijia.activity.family.invite.InviteMemberActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Notification;
import com.lanvevo.meijia.model.RedPoint;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.RoleType;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.view.BadgeView;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.concurrent.atomic.AtomicBoolean;

public class LanvevoMainActivity extends InterceptFragmentActivity implements
		TitleBar.TitleBarShowHomeFeature, View.OnClickListener {
	/**
	 * Tab identifiers; onCreate parses the "mode" intent extra with Mode.valueOf, so a supplied
	 * extra must spell one of these constants exactly, case included.
	 */
	private enum Mode {
		MY_FAMILY, MESSAGE, ALL_EVENT, MORE_OTHER
	}

	/**
	 * Passed to a fragment's refreshListener so it can report when a refresh begins and ends; here
	 * the pair starts and stops the spin on the title bar's refresh icon.
	 */
	public interface RefreshCallback {
		public void onStart();

		public void onDone();
	}

	/**
	 * Refresh handler installed in the title bar by showTabPage for the family, message and event
	 * tabs; it forwards the click to the current mode's fragment together with a callback that
	 * animates the refresh icon.
	 */
	class RefreshOnClick implements View.OnClickListener {
		private RefreshCallback callBack = new RefreshCallback() {

			@Override
			public void onStart() {
				startAnim();
			}

			@Override
			public void onDone() {
				clearAnim();
			}
		};
		private Animation operatingAnim;

		/**
		 * Loads the rotate animation once and gives it a linear interpolator so the rotation speed
		 * stays constant instead of accelerating and decelerating.
		 */
		public RefreshOnClick() {
			operatingAnim = AnimationUtils.loadAnimation(LanvevoMainActivity.this, R.anim.rotate_progress);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
		}

		@Override
		public void onClick(View v) {
			// The fragment fields are dereferenced without null checks; this holds because
			// showTabPage creates the current mode's fragment before installing this handler.
			// MORE_OTHER needs no branch since that tab installs no refresh handler.
			if (mCurrentMode == Mode.MY_FAMILY) {
				mFamilyHomeFrament.refreshListener(callBack);
			} else if (mCurrentMode == Mode.ALL_EVENT) {
				mMainEventFragment.refreshListener(callBack);
			} else if (mCurrentMode == Mode.MESSAGE) {
				mNotificationFrament.refreshListener(callBack);
			}
		}

		/**
		 * Detaching the animation from the refresh view ends the spin that startAnim began.
		 */
		private void clearAnim() {
			mTitleBar.getRefresh().setAnimation(null);
		}

		private void startAnim() {
			if (operatingAnim != null) {
				mTitleBar.getRefresh().startAnimation(operatingAnim);
			}
		}
	}

	private Button mMainPage;
	private Button mFamilyPage;
	private Button mMessagePage;
	private Button mMorePage;
	private Button mEventAddInvisible;
	private Button mEventPost;

	// 消息中心的圈圈
	private BadgeView mNotificationBadge;

	/**
	 * Container of the reminder tip; the delayed to-do runnable makes it visible once a task
	 * yields a message.
	 */
	private RelativeLayout mLayoutabove;

	// 主页面动态的圈圈
	private BadgeView mMainEventBadge;

	// 各个大块视图
	private View mEventView;
	private View mFamilyHomeView;
	private View mOtherMoreView;
	private View mMessageView;

	private MainEventFragment mMainEventFragment;
	private FamilyHomeFrament mFamilyHomeFrament;
	private NotificationFrament mNotificationFrament;
	private OtherMoreFrament mOtherMoreFrament;

	/**
	 * Visible tab, assigned only in showTabPage; RefreshOnClick reads it at click time, so a click
	 * always targets the tab on screen.
	 */
	private Mode mCurrentMode = Mode.MY_FAMILY;

	/**
	 * True during the two-second window after a first back press; exit() sets it and mHandler
	 * clears it.
	 */
	private boolean isExit;

	private RefreshOnClick refreshOnClick;

	private TextView reminderTips;

	private Handler todoHandler = new Handler();
	private Runnable todoRunnable;

	/**
	 * Receives the empty message exit() schedules for 2000 ms later and resets isExit, so a back
	 * press after that window starts over with the toast.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: refreshOnClick, the content views, the badges, the buttons and app must
		// all be set before showTabPage runs, because showTabPage touches each of them;
		// initMenuWidth likewise needs all five buttons first.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_frame);
		refreshOnClick = new RefreshOnClick();

		mEventView = (View) findViewById(R.id.tabEventList);
		mFamilyHomeView = (View) findViewById(R.id.tabFamilyHome);
		mMessageView = (View) findViewById(R.id.tabNotificationList);
		mOtherMoreView = (View) findViewById(R.id.tabMore);

		mEventPost = (Button) findViewById(R.id.event_post_page_btn);
		mEventAddInvisible = (Button) findViewById(R.id.event_add_page_btn);

		mMainPage = (Button) findViewById(R.id.main_page_btn);
		// Badge on the main page button; queryDynamicNum shows it when the dynamic count is
		// positive and selecting ALL_EVENT hides it.
		mMainEventBadge = new BadgeView(this, mMainPage);
		mMainEventBadge.setBadgePosition(2);
		mMainEventBadge.setBackgroundResource(R.drawable.updated_icon);

		mMessagePage = (Button) findViewById(R.id.message_page_btn);
		mFamilyPage = (Button) findViewById(R.id.my_home_page_btn);

		// Badge on the message button; queryDynamicNum shows it when the message count is positive
		// and selecting MESSAGE hides it.
		mNotificationBadge = new BadgeView(this, mMessagePage);
		mNotificationBadge.setBadgePosition(2);
		mNotificationBadge.setBackgroundResource(R.drawable.updated_icon);

		mMorePage = (Button) findViewById(R.id.more_page_btn);
		app = (FamilySocialApplication) getApplication();

		initMenuWidth();

		// Each tab button passes the current mode and its own target mode; the target alone
		// decides what showTabPage displays.
		mMainPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTabPage(mCurrentMode, Mode.ALL_EVENT);
			}
		});

		mMessagePage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTabPage(mCurrentMode, Mode.MESSAGE);
			}
		});
		mFamilyPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTabPage(mCurrentMode, Mode.MY_FAMILY);
			}
		});

		mMorePage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTabPage(mCurrentMode, Mode.MORE_OTHER);
			}
		});

		mEventPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs a SEND_EVENT analytics action before opening PostPhotoActivity.
				EasyTracker.getTracker().sendEvent("ui_action", "main", "SEND_EVENT", 0L);
				Intent intent = new Intent(LanvevoMainActivity.this, PostPhotoActivity.class);
				LanvevoMainActivity.this.startActivity(intent);
			}
		});

		// The optional "mode" extra chooses the starting tab: when StringUtils.isEmpty reports it
		// empty MY_FAMILY is used, while an extra of "MESSAGE" opens the message tab.
		String mode = getIntent().getStringExtra("mode");
		Mode enumMode = Mode.MY_FAMILY;
		if (!StringUtils.isEmpty(mode)) {
			enumMode = Mode.valueOf(mode);
		}

		showTabPage(mCurrentMode, enumMode);

		// Only the reminder runnable uses this layout, and it cannot run before its 20-second
		// delay, so looking it up after showTabPage causes no ordering problem.
		mLayoutabove = (RelativeLayout) findViewById(R.id.layoutabove);

		app.getDialogNotes().showFirstDialogForActivity(this, "version_upgrade");

		reminderTips = (TextView) findViewById(R.id.reminderTips);
		// Posted on the main thread, it hands the queryDoTasks network call to SmartCommands so it
		// runs in the background, then returns to the UI thread with runOnUiThread because views
		// may only be changed there.
		todoRunnable = new Runnable() {
			@Override
			public void run() {
				SmartCommands.execute(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "postDelayed todoHandler...");
						final String[] doTasks = MeijiaServices.getInstance().queryDoTasks(
								app.getAccessToken());
						// An empty array shows nothing. Otherwise one entry is picked at random:
						// Math.random() lies in [0,1), so with 3 tasks the product lies in [0,3)
						// and the int cast gives index 0, 1 or 2.
						if (doTasks.length > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int type = (int) (Math.random() * doTasks.length);
									Log.d(TAG, "task type: >>>" + type);
									String taskId = doTasks[type];
									String msg = null;
									String roleType = null;
									// Ids 1, 2 and 3 each set a role and a reminder string; any
									// other numeric id leaves msg null and no reminder appears.
									// The id must be a decimal integer string for Integer.valueOf.
									switch (Integer.valueOf(taskId)) {
									case 1:
										roleType = RoleType.Son.name();
										msg = getString(R.string.todo_label_add_child);
										break;
									case 2:
										roleType = RoleType.Dad.name();
										msg = getString(R.string.todo_label_add_husband);
										break;
									case 3:
										roleType = RoleType.Mom.name();
										msg = getString(R.string.todo_label_add_wife);
										break;
									}
									if (msg != null) {
										mLayoutabove.setVisibility(View.VISIBLE);
										reminderTips.setText(msg);
										// The listener keeps the string task id and role so a tap
										// can open the invite screen for that role.
										reminderTips.setOnClickListener(new ReminderListener(
												taskId, roleType));
									}
								}
							});
						}
					}
				});
			}
		};
		// queryDoTasks takes the access token, so with no token the reminder is never scheduled.
		if (!StringUtils.isEmpty(app.getAccessToken())) {
			todoHandler.postDelayed(todoRunnable, 20 * 1000);
		}

		// Listens for the app-defined EVENT_DATA_CHANGED action; the maximum priority only affects
		// ordered broadcasts, where it places this receiver first.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanvevo.meijia.EVENT_DATA_CHANGED");
		// 设置最高优先级
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(eventReceiver, filter);
	}

	@Override
	protected void onResume() {
		// On each resume, the two list fragments that already exist get setEmptyText with an empty
		// string, and the badge counts are queried again so badges can reappear after returning
		// from another screen.
		super.onResume();
		if (mNotificationFrament != null) {
			mNotificationFrament.setEmptyText("", false);
		}
		if (mMainEventFragment != null) {
			mMainEventFragment.setEmptyText("", false);
		}
		queryDynamicNum();
	}

	/**
	 * Splits the screen width into five equal slots, one per bottom-bar button including the
	 * invisible add button; 1080 px gives 216 px each, and integer division drops any remainder,
	 * e.g. 1082 px still gives 216.
	 */
	private void initMenuWidth() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		Log.i("view", "height" + dm.heightPixels);
		Log.i("view", "width" + dm.widthPixels);
		int menuWidth = dm.widthPixels / 5;
		mMainPage.setWidth(menuWidth);
		mMessagePage.setWidth(menuWidth);
		mFamilyPage.setWidth(menuWidth);
		mMorePage.setWidth(menuWidth);
		mEventAddInvisible.setWidth(menuWidth);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so the two calls must stay matched.
		unregisterReceiver(eventReceiver);
	}

	/**
	 * Refreshes the family fragment with null instead of RefreshOnClick's callback, so this path
	 * never animates the refresh icon; broadcasts arriving before that fragment exists are
	 * ignored.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive data changed ...");
			if (mFamilyHomeFrament != null) {
				mFamilyHomeFrament.refreshListener(null);
			}
		}
	};

	/**
	 * Records curMode, logs its name as an analytics event, shows exactly one of the four content
	 * views and selects exactly the matching button, ensures that tab's fragment exists, hides the
	 * other list fragments' loading views, and sets the title, action1 and refresh handler.
	 */
	public void showTabPage(Mode mode, Mode curMode) {
		mCurrentMode = curMode;

		EasyTracker.getTracker().sendEvent("ui_action", "main", curMode.name(), 0L);

		switch (curMode) {
		case MY_FAMILY:
			mEventView.setVisibility(View.GONE);
			mMessageView.setVisibility(View.GONE);
			mFamilyHomeView.setVisibility(View.VISIBLE);
			mOtherMoreView.setVisibility(View.GONE);
			mMainPage.setSelected(false);
			mMessagePage.setSelected(false);
			mFamilyPage.setSelected(true);
			mMorePage.setSelected(false);
			// Ensures the family fragment exists so RefreshOnClick and eventReceiver have a
			// target.
			getFamilyHomeFrament();

			if (mNotificationFrament != null) {
				mNotificationFrament.getLoadingView().setVisibility(View.GONE);
			}
			if (mMainEventFragment != null) {
				mMainEventFragment.getLoadingView().setVisibility(View.GONE);
			}

			// The title is the current family's name; when there is no current family the previous
			// title stays.
			FamilyInfo familyInfo = app.getCurFamily();
			if (familyInfo != null) {
				mTitleBar.setTitle(familyInfo.name);
			}

			// Action1 here is handled by this activity's own onClick, which opens MembersActivity.
			mTitleBar.setShowAction1(R.drawable.fw_titlebar_family, this);

			this.mTitleBar.setShowRefresh(refreshOnClick);
			break;
		case MESSAGE:
			mEventView.setVisibility(View.GONE);
			mMessageView.setVisibility(View.VISIBLE);
			mFamilyHomeView.setVisibility(View.GONE);
			mOtherMoreView.setVisibility(View.GONE);
			mMainPage.setSelected(false);
			mMessagePage.setSelected(true);
			mFamilyPage.setSelected(false);
			mMorePage.setSelected(false);
			// Opening the message tab clears its badge; queryDynamicNum may show it again on a
			// later resume.
			mNotificationBadge.hide();
			getNotificationFrament();

			if (mNotificationFrament != null && mNotificationFrament.getLoadingView() != null) {
				mNotificationFrament.getLoadingView().setVisibility(View.VISIBLE);
			}
			if (mMainEventFragment != null && mMainEventFragment.getLoadingView() != null) {
				mMainEventFragment.getLoadingView().setVisibility(View.GONE);
			}

			mTitleBar.setTitle("消息");
			mTitleBar.setShowAction1(-1, null);
			this.mTitleBar.setShowRefresh(refreshOnClick);
			break;
		case ALL_EVENT:
			mEventView.setVisibility(View.VISIBLE);
			mMessageView.setVisibility(View.GONE);
			mFamilyHomeView.setVisibility(View.GONE);
			mOtherMoreView.setVisibility(View.GONE);
			mMainPage.setSelected(true);
			mMessagePage.setSelected(false);
			mFamilyPage.setSelected(false);
			mMorePage.setSelected(false);
			getMainEventFragment();
			mMainEventBadge.hide();
			if (mNotificationFrament != null && mNotificationFrament.getLoadingView() != null) {
				mNotificationFrament.getLoadingView().setVisibility(View.GONE);
			}
			if (mMainEventFragment != null && mMainEventFragment.getLoadingView() != null) {
				mMainEventFragment.getLoadingView().setVisibility(View.VISIBLE);
			}

			mTitleBar.setTitle("亲友动态");
			// On the event tab, action1 opens the friends list instead of the members screen.
			mTitleBar.setShowAction1(R.drawable.fw_titlebar_family_friend, familyFrendListOnClick);

			this.mTitleBar.setShowRefresh(refreshOnClick);
			break;
		case MORE_OTHER:
			mEventView.setVisibility(View.GONE);
			mMessageView.setVisibility(View.GONE);
			mFamilyHomeView.setVisibility(View.GONE);
			mOtherMoreView.setVisibility(View.VISIBLE);
			mMainPage.setSelected(false);
			mMessagePage.setSelected(false);
			mFamilyPage.setSelected(false);
			mMorePage.setSelected(true);

			if (mNotificationFrament != null && mNotificationFrament.getLoadingView() != null) {
				mNotificationFrament.getLoadingView().setVisibility(View.GONE);
			}
			if (mMainEventFragment != null && mMainEventFragment.getLoadingView() != null) {
				mMainEventFragment.getLoadingView().setVisibility(View.GONE);
			}
			this.getOtherMoreFrament();
			mTitleBar.setTitle(this.getResources().getString(R.string.menu_settings));
			mTitleBar.setShowAction1(-1, null);

			// No refresh handler on this tab, which is why RefreshOnClick has no MORE_OTHER
			// branch.
			this.mTitleBar.setShowRefresh(null);
			break;
		default:
			break;
		}

	}

	/**
	 * Returns the cached fragment, else one the manager already holds in the container (as after
	 * the activity is recreated), else a new one added there. commit() is asynchronous, so the
	 * fragment's views may not exist right after this returns; the later branches of showTabPage
	 * check getLoadingView for null for that reason.
	 */
	private MainEventFragment getMainEventFragment() {
		if (mMainEventFragment == null) {
			mMainEventFragment = (MainEventFragment) getSupportFragmentManager().findFragmentById(
					R.id.tabEventList);
			if (mMainEventFragment == null) {
				mMainEventFragment = MainEventFragment.newInstance();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.add(R.id.tabEventList, mMainEventFragment);
				fragmentTransaction.commit();
			}
		}

		return mMainEventFragment;
	}

	/**
	 * Same find-or-create sequence as getMainEventFragment, for the notification container.
	 */
	private NotificationFrament getNotificationFrament() {
		if (mNotificationFrament == null) {
			mNotificationFrament = (NotificationFrament) getSupportFragmentManager()
					.findFragmentById(R.id.tabNotificationList);
			if (mNotificationFrament == null) {
				mNotificationFrament = NotificationFrament.newInstance();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.add(R.id.tabNotificationList, mNotificationFrament);
				fragmentTransaction.commit();
			}
		}

		return mNotificationFrament;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is handed to exit() and never reaches super.onKeyDown; every other key goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;

	}

	/**
	 * Two-press exit: the first press shows the again_exit toast and arms isExit for 2000 ms; a
	 * second press inside that window opens the home screen and ends the process with
	 * System.exit(0). Presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s only show the
	 * toast twice.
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

	/**
	 * Same find-or-create sequence as getMainEventFragment, for the family container.
	 */
	private FamilyHomeFrament getFamilyHomeFrament() {
		if (mFamilyHomeFrament == null) {
			mFamilyHomeFrament = (FamilyHomeFrament) getSupportFragmentManager().findFragmentById(
					R.id.tabFamilyHome);
			if (mFamilyHomeFrament == null) {
				mFamilyHomeFrament = FamilyHomeFrament.newInstance();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.add(R.id.tabFamilyHome, mFamilyHomeFrament);
				fragmentTransaction.commit();
			}
		}

		return mFamilyHomeFrament;
	}

	/**
	 * Same find-or-create sequence as getMainEventFragment, for the more container.
	 */
	private OtherMoreFrament getOtherMoreFrament() {

		if (mOtherMoreFrament == null) {
			mOtherMoreFrament = (OtherMoreFrament) getSupportFragmentManager().findFragmentById(
					R.id.tabMore);
			if (mOtherMoreFrament == null) {
				mOtherMoreFrament = OtherMoreFrament.newInstance();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.add(R.id.tabMore, mOtherMoreFrament);
				fragmentTransaction.commit();
			}
		}

		return mOtherMoreFrament;
	}

	public TitleBarAttributes getTitleBar() {

		return mTitleBar;
	}

	/*
	 * 跳转到家庭成员页面
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Installed by showTabPage as the family tab's action1 listener.
		Intent intent = new Intent(this, MembersActivity.class);
		startActivity(intent);
	}

	/*
	 * 打开亲友列表
	 */
	private View.OnClickListener familyFrendListOnClick = new View.OnClickListener() {
		// Installed as action1 only for the ALL_EVENT tab.
		public void onClick(View v) {
			Intent intent = new Intent(LanvevoMainActivity.this, FamilyFriendsActivity.class);
			LanvevoMainActivity.this.startActivity(intent);
		}
	};

	/**
	 * Shows a non-cancelable indeterminate dialog, then runs acceptFriend for origId through a
	 * DialogGuardedCommand, which is given the dialog and the failure message and toast resource
	 * for errors.
	 */
	public void acceptInvite(final String origId) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_msg_accept_request));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				atomicBoolean.get();
			}
		});
		progressDialog.show();

		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this,
				getString(R.string.dialog_msg_accept_request_failed),
				R.string.toast_msg_accept_request_failed, progressDialog) {

			@Override
			public Throwable onThrowable(final Throwable throwable) {
				// by default, we rethrow the exception
				return throwable;
			}

			@Override
			protected void runGuardedDialog() throws Exception {
				Result<Boolean> result = MeijiaServices.getInstance().acceptFriend(origId,
						app.getAccessToken());

				// Non-null data counts as success; a result with code 1201 gets its own
				// friend_exist toast, and anything else, including a null result, gets the generic
				// failure toast.
				if (result != null && result.getData() != null) {
					ToastHelper.get().toast(
							LanvevoMainActivity.this,
							getString(R.string.toast_msg_accept_request_success),
							Toast.LENGTH_SHORT);
					atomicBoolean.set(true);
				} else if (result != null && result.getCode() == 1201) {
					ToastHelper.get().toast(
							LanvevoMainActivity.this,
							getString(R.string.toast_msg_accept_request_failed_friend_exist),
							Toast.LENGTH_SHORT);
				} else {
					ToastHelper.get().toast(
							LanvevoMainActivity.this,
							getString(R.string.toast_msg_accept_request_failed),
							Toast.LENGTH_SHORT);
				}
			}
		});

	}

	/**
	 * Same dialog and guarded command sequence as acceptInvite, calling addFriend with the
	 * notification's refId and id; non-null data shows send_status_done, code 1204 shows
	 * send_suggest_again, and anything else shows send_status_failed.
	 */
	public void sendSuggest(final Notification notification) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.send_suggest_info));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				atomicBoolean.get();
			}
		});
		dialog.show();

		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this,
				getString(R.string.send_suggest_failed), R.string.send_suggest_failed, dialog) {

			@Override
			public Throwable onThrowable(final Throwable throwable) {
				// by default, we rethrow the exception
				return throwable;
			}

			@Override
			protected void runGuardedDialog() throws Exception {
				Result<Boolean> result = MeijiaServices.getInstance().addFriend(
						notification.refId, notification.id, app.getAccessToken());

				if (result != null && result.getData() != null) {
					ToastHelper.get().toast(LanvevoMainActivity.this,
							getString(R.string.send_status_done), Toast.LENGTH_SHORT);
					atomicBoolean.compareAndSet(false, true);
				} else if (result != null && result.getCode() == 1204) {
					ToastHelper.get().toast(LanvevoMainActivity.this,
							getString(R.string.send_suggest_again), Toast.LENGTH_SHORT);
				} else {
					ToastHelper.get().toast(LanvevoMainActivity.this,
							getString(R.string.send_status_failed), Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/*
	 * 查询红点个数
	 */
	private void queryDynamicNum() {

		SmartCommands.execute(new Runnable() {
			@Override
			public void run() {

				// Runs in the background and asks for counts relative to the application's friend
				// timestamp. Badges are only ever shown here, never hidden: a zero count leaves a
				// badge as it was, and hiding happens when the user opens the matching tab.
				Result<RedPoint> redPointResult = MeijiaServices.getInstance().showRedPoint(String.valueOf(app.getFriendTimestamp()),
						app.getAccessToken());

				Log.d(TAG, "friendTimestamp..." + app.getFriendTimestamp());

				// A null result or null data leaves both badges unchanged.
				if (redPointResult != null && redPointResult.getData() != null) {
					final RedPoint redPoint = redPointResult.getData();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (redPoint.getDynamicCount() > 0) {
								mMainEventBadge.show();
							}

							if (redPoint.getMsgCount() > 0) {
								mNotificationBadge.show();
							}

						}
					});
				}

			}
		});

	}

	/**
	 * For task ids "1" to "3", opens InviteMemberActivity with the stored role as the "roleType"
	 * extra and then hides the reminder text; any other id does nothing.
	 */
	class ReminderListener implements View.OnClickListener {
		private String taskId;
		private String roleType;

		public ReminderListener(String taskId, String roleType) {
			this.taskId = taskId;
			this.roleType = roleType;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			if ("1".equals(taskId) || "2".equals(taskId) || "3".equals(taskId)) {
				intent = new Intent(LanvevoMainActivity.this, InviteMemberActivity.class);
				intent.putExtra("roleType", roleType);
			}
			if (intent != null) {
				LanvevoMainActivity.this.startActivity(intent);
				reminderTips.setVisibility(View.GONE);
			}
		}
	}
}
