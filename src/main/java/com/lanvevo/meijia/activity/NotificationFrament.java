/*
 * Shows notifications in a paged list inside a fragment. onResume calls tryToServeQueryData, which
 * replaces the adapter data and records the first item's createTime as the now checkpoint and the
 * last item's createTime as the orig checkpoint. When the inherited load check passes during
 * scrolling, LoadNextPage fetches the page after the orig checkpoint, appends it and moves the
 * checkpoint on. The loading flag, footer, checkpoints and has-more state come from
 * AbstractListFrament. Clicking an item opens an activity detail, from the local database or
 * fetched from the server, or else a family home screen.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.adapter.NotificationListAdapter;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.Notification;
import com.lanvevo.meijia.model.NotificationListResult;
import com.lanvevo.meijia.model.NotificationWrapper;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationFrament extends AbstractListFrament {

	protected final String TAG = NotificationFrament.class.getSimpleName();
	private NotificationListAdapter mNotificationAdapter;
	/**
	 * Backing list handed to the adapter; the adapter's setData and addData change what the list
	 * shows.
	 */
	private ArrayList<NotificationWrapper> mNotificationList = new ArrayList<NotificationWrapper>();
	protected View loadingView;
	protected TextView emptyText;
	protected ProgressBar progress;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.main_event_list, container, false);
		mListView = (ListView)view.findViewById(R.id.mainEventList);
		// Paging footer that is shown only while a next page is loading.
		footerView = ((LayoutInflater) (this.getActivity())
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.paging_footer, null, false);

		loadingView = inflater.inflate(R.layout.empty_list_view, null);
		emptyText = (TextView) loadingView.findViewById(R.id.emptyText);
		progress = (ProgressBar) loadingView.findViewById(R.id.progress);
		// The loading view fills the activity's content and is set as the list's empty view, so it
		// stays visible while the adapter is empty and carries the status text and progress bar.
		this.getActivity().addContentView(
				loadingView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		mListView.setEmptyView(loadingView);
		mNotificationAdapter = new NotificationListAdapter(this.getActivity(),
				R.layout.notification_item, mNotificationList);
		footerView.setVisibility(View.GONE);
		// The footer is added hidden and not selectable before setAdapter, because older ListView
		// versions reject footers added after the adapter is set.
		mListView.addFooterView(footerView, null, false);
		mListView.setAdapter(mNotificationAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				NotificationWrapper notificationWrapper = (NotificationWrapper) mNotificationAdapter.getItem(position);
				Notification notification = notificationWrapper.getBusinessObject();
				// activity notices open the activity detail, the others open the family home
				if ("a".equals(notification.type) 
						|| "0".equals(notification.type)) {
					// Types "a" and "0" first look up the activity in the local database by refId.
					// A cached row opens the detail at once; otherwise the detail is fetched
					// behind a dialog.
					ActivityInfo existActInfo = ActivityInfo.query(app.getDbHelper(), notification.refId);
					if (existActInfo == null) {
						ProgressDialog progressDialog = new ProgressDialog(NotificationFrament.this.getActivity());
						progressDialog.setMessage(NotificationFrament.this.getActivity().getResources().getString(R.string.act_detail_load));
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
						progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								if (atomicBoolean.get()) {
									NotificationFrament.this.getActivity().finish();
								}
							}
						});

						progressDialog.show();
						SmartCommands.execute(new SmartCommands.DialogGuardedCommand(
								NotificationFrament.this.getActivity(), "Could not create the account properly",
								R.string.act_detail_load, progressDialog) {

							@Override
							protected void runGuardedDialog() throws Exception {
								final MeijiaServices services = MeijiaServices.getInstance();
								final com.lanvevo.meijia.model.Result<ActivityInfo> result = services.detailActivity(notification.refId, app.getAccessToken());
								// If the fetch returns no data, no screen opens and only the
								// dialog goes away.
								if (result != null && result.getData() != null) {
									ActivityInfo activityInfo = result.getData();
									startActDetailActivity(NotificationFrament.this.getActivity(), activityInfo);
								}
							}
						});
					
					}else{
						startActDetailActivity(NotificationFrament.this.getActivity(), existActInfo);
					}
				} else {
					String familyId = notification.familyId;
					// For type "f" the refId is the family to open; every other type uses the
					// notification's own familyId.
					if ("f".equals(notification.type)) {
						familyId = notification.refId;
					}
					startFriendHomeActivity(NotificationFrament.this.getActivity(), familyId);
				}
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				boolean load = load(mListView, mNotificationAdapter.getCount(), firstVisibleItem, visibleItemCount, totalItemCount);
				if (load) {
					// The footer is removed and added again, now visible, so it sits at the end of
					// the list while the page loads; loading stays true until onPostExecute.
					loading = true;
					mListView.removeFooterView(footerView);
					footerView.setVisibility(View.VISIBLE);
					mListView.addFooterView(footerView, null, false);

					Log.d(TAG, "LoadNextPage...");
					new LoadNextPage().execute("");
				}
			}
		});

		return view;
	}
	
	public View getLoadingView() {
		return loadingView;
	}
	
	private void startFriendHomeActivity(Activity activity, String familyId){
		Intent intent = new Intent(activity, FriendHomeListActivity.class);
		intent.putExtra("familyId", familyId);
		activity.startActivity(intent);
	}
	
	private void startActDetailActivity(Activity activity,ActivityInfo activityInfo){
		Intent intent = new Intent(activity, DetailActivity.class);
		ActivityAttr as = new ActivityAttr();
		as.desc = activityInfo.desc;
		as.occurTime=activityInfo.occurTime;
		as.familyId=activityInfo.familyId;
		as.id=activityInfo.id;
		// The thumbnail path is the photo directory plus avatar plus "_s120"; avatar "abc" gives
		// the directory followed by "abc_s120".
		as.picPath=Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + activityInfo.avatar + "_" + "s120";
		as.name=activityInfo.name;
		as.city=activityInfo.city;
		as.address=activityInfo.address;
		as.resId=activityInfo.resId;
		intent.putExtra("ACT_OBJ", as);
		activity.startActivity(intent);
	}
	
	protected class LoadNextPage extends AsyncTask<String, Void, String> {
		// after load new data from server, this value will be set.
		private List<NotificationWrapper> newData = new ArrayList<NotificationWrapper>();
		@Override
		protected String doInBackground(String... params) {
			// Mode 1 with the orig checkpoint asks for the page that follows the oldest item shown
			// so far.
			com.lanvevo.meijia.model.Result<NotificationListResult> result = MeijiaServices
					.getInstance().listNotification(1,getOrigCheckPoint(), 20, null,
							app.getAccessToken());

			if(result.getData()!=null){
				newData = result.getData().getNotifyList();
				if(newData.size()>0){
					// The last item's createTime in milliseconds becomes the new orig checkpoint;
					// a time of 1234 ms gives "1234".
					NotificationWrapper wrapper=newData.get(newData.size()-1);
					setOrigCheckPoint(String.valueOf(wrapper.getBusinessObject().createTime.getTime()));
				}

				setHasMorePage(result.getData().isHasMore());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread: appends the page, notifies the adapter only when something
			// was added, hides the footer and clears loading so scrolling can trigger the next
			// page.
			for (NotificationWrapper value : newData) {
				mNotificationAdapter.addData(value);
			}
			if (newData.size() > 0) {
				mNotificationAdapter.notifyDataSetChanged();
			}
			mListView.removeFooterView(footerView);
			updateDisplayingTextView();
			loading = false;
		}
	}
	
	protected void updateDisplayingTextView() {
		
	}
	
	public static NotificationFrament newInstance(){
		return new NotificationFrament();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, using the application's notice timestamp as the checkpoint.
		tryToServeQueryData(null, String.valueOf(app.getNoticeTimestamp()));
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Calls callback.onStart before the request. callback.onDone runs on the worker thread after
	 * the UI updates are posted, not necessarily after they have run.
	 */
	public void tryToServeQueryData(final LanvevoMainActivity.RefreshCallback callback, final String ckpt) {
		if (callback != null) {
			callback.onStart();
		}
		SmartCommands.execute(new Runnable() {
			@Override
			public void run() {
				final com.lanvevo.meijia.model.Result<NotificationListResult> result = MeijiaServices
						.getInstance().listNotification(0, ckpt, 20, null,
								app.getAccessToken());
				// null once the fragment is detached: the screen was left meanwhile
				Activity activity = getActivity();
				// Only a non-empty result replaces the data and moves both checkpoints; an empty
				// or failed result leaves the current items and checkpoints in place.
				if (result.getData() != null && result.getData().getNotifyList().size()>0) {
					if (activity != null) activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mNotificationAdapter.setData(result.getData().getNotifyList());
							NotificationWrapper wrapper=result.getData().getNotifyList().get(0);
							setNowCheckPoint(String.valueOf(wrapper.getBusinessObject().createTime.getTime()));
							NotificationWrapper lastWrapper=result.getData().getNotifyList().get(result.getData().getNotifyList().size() - 1);
							setOrigCheckPoint(String.valueOf(lastWrapper.getBusinessObject().createTime.getTime()));
						}
					});
					
					// Runs on the worker thread, and only when the page is non-empty.
					setHasMorePage(result.getData().isHasMore());
				}
				
				// Posted in every case where the activity is still there: clears the text when
				// items arrived, shows the no-notification text when the list is empty, and shows
				// the error text when there is no data.
				if (activity != null) activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result != null && result.getData()!=null) {
							if(result.getData().getNotifyList().size()>0){
								setEmptyText("",false);
							}else{
								setEmptyText(getString(R.string.not_receive_nofification),false);
							}
						} else{
							setEmptyText(getString(R.string.friend_act_data_load_error),false);
						}
					}
				});
				if (callback != null) {
					callback.onDone();
				}
			}
		});
	}
	public TextView getEmptyText() {
		return emptyText;
	}

	public ProgressBar getProgress() {
		return progress;
	}

	/**
	 * The boolean toggles the progress bar between visible and gone while the text is replaced.
	 */
	protected final void setEmptyText(String text, boolean progress) {
		emptyText.setText(text);
		this.progress.setVisibility(progress ? View.VISIBLE : View.GONE);
	}

	public void refreshListener(LanvevoMainActivity.RefreshCallback callback) {
		// Unlike onResume, a manual refresh passes no checkpoint.
		tryToServeQueryData(callback, null);
	}

}
