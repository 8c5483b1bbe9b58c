/*
 * Shows the user's notifications as a list and offers two server actions on them, accepting an
 * invitation and sending a suggestion. The list is filled by one listNotification call in
 * retrieveBusinessObjectsList, which the droid4me list base invokes. acceptInvite and sendSuggest
 * each run their call as a guarded command behind a non-cancelable progress dialog. When the call
 * returns data they raise a flag, and the dialog's dismiss listener then refreshes the list.
 * Analytics tracking starts and stops with the activity's visible lifetime.
 */
package com.lanvevo.meijia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Notification;
import com.lanvevo.meijia.model.NotificationListResult;
import com.lanvevo.meijia.model.Result;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationActivity extends MeijiaListActivity implements TitleBar.TitleBarShowBackFeature {
	protected static final String TAG = NotificationActivity.class
			.getSimpleName();
	private FamilySocialApplication app;
	private TitleBarAttributes mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		this.setContentView(R.layout.empty_list_view);
		// installTitleBar runs after setContentView and initTitleBar before it, and all the title
		// bar setup comes before super.onCreate; keep this order as written.
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.notification_title));
		super.onCreate(savedInstanceState);
		// retrieveBusinessObjectsList, acceptInvite and sendSuggest all read the access token from
		// app, so they depend on this assignment having run.
		app = (FamilySocialApplication) getApplication();
	}

	@Override
	public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
			throws LifeCycle.BusinessObjectUnavailableException {
		// Fetches only the first page: mode 0, no checkpoint, at most 20 items; this screen has no
		// paging.
		Result<NotificationListResult> result = MeijiaServices.getInstance().listNotification(0, null, 20, null,
				app.getAccessToken());
		// Missing data is treated as a load failure: the error text is shown and a null list is
		// returned.
		if (result.getData() == null) {
			setEmptyText(getString(R.string.friend_act_data_load_error), false);
			return null;
		}
		// An empty list shows the no-notification text but is still returned, so the list is
		// cleared rather than failing.
		if (result.getData().getNotifyList().isEmpty()) {
			setEmptyText(getString(R.string.not_receive_nofification), false);
		}
		return result.getData().getNotifyList();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees matching start and stop events.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public void acceptInvite(final String origId) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog
				.setMessage(getString(R.string.dialog_msg_accept_request));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// The flag is written inside the command and read when the dialog is dismissed, so an
		// AtomicBoolean carries it between the two.
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (atomicBoolean.get()) {
					// reload the list once the request has been accepted
					NotificationActivity.this.refreshBusinessObjectsAndDisplay();
				}
			}
		});

		progressDialog.show();
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(
				this, getString(R.string.dialog_msg_accept_request_failed),
				R.string.toast_msg_accept_request_failed, progressDialog) {

			@Override
			public Throwable onThrowable(Throwable throwable) {
				// Returns the throwable unchanged rather than consuming it.
				return throwable;
			}

			@Override
			protected void runGuardedDialog() throws Exception {
				final MeijiaServices services = MeijiaServices.getInstance();
				final com.lanvevo.meijia.model.Result<Boolean> result = services
						.acceptFriend(origId,app.getAccessToken());
				// Three outcomes: data present gives the success toast and raises the reload flag;
				// code 1201 gives its own toast; anything else, including a null result, gives the
				// generic failure toast. Only the first case reloads the list.
				if (result != null && result.getData() != null) {
					ToastHelper.get().toast(
							NotificationActivity.this,
							getString(R.string.toast_msg_accept_request_success), Toast.LENGTH_SHORT);
					atomicBoolean.set(true);
				} else if(result!=null && result.getCode()==1201) {
					ToastHelper.get().toast(
							NotificationActivity.this,
							getString(R.string.toast_msg_accept_request_failed_friend_exist), Toast.LENGTH_SHORT);
				}else {
					ToastHelper.get().toast(
							NotificationActivity.this,
							getString(R.string.toast_msg_accept_request_failed), Toast.LENGTH_SHORT);
				}
			}
		});

	}
	
	/**
	 * Sends the suggestion through addFriend using the notification's refId and id, with the same
	 * dialog and reload pattern as acceptInvite.
	 */
	public void sendSuggest(final Notification notification){
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog
				.setMessage(getString(R.string.send_suggest_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (atomicBoolean.get()) {
					// reload the list once the suggestion has been sent
					NotificationActivity.this.refreshBusinessObjectsAndDisplay();
				}
				
			}
		});

		progressDialog.show();
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(
				this, getString(R.string.send_suggest_failed),
				R.string.send_suggest_failed, progressDialog) {

			@Override
			public Throwable onThrowable(Throwable throwable) {
				return throwable;
			}

			@Override
			protected void runGuardedDialog() throws Exception {
				final MeijiaServices services = MeijiaServices.getInstance();
				final com.lanvevo.meijia.model.Result<Boolean> result = services
						.addFriend(notification.refId, notification.id,app.getAccessToken());
				if (result != null && result.getData() != null) {
					ToastHelper.get().toast(
							NotificationActivity.this,
							getString(R.string.send_status_done), Toast.LENGTH_SHORT);
					// The flag starts false and is only set here, so compareAndSet has the same
					// effect as set.
					atomicBoolean.compareAndSet(false, true);
				} else if(result!=null && result.getCode()==1204) {
					ToastHelper.get().toast(
							NotificationActivity.this,
							getString(R.string.send_suggest_again), Toast.LENGTH_SHORT);
				}else{
					ToastHelper.get().toast(
							NotificationActivity.this,
							getString(R.string.send_status_failed), Toast.LENGTH_SHORT);
				}
				
			}
		});
	}
}
