/*
 * A list fragment that shows the current family's activity feed below a cover header with the
 * family picture, marriage label, activity count and child birthdays. onResume paints the cover
 * from cached family data and refreshes it off the UI thread; queryData fills the list from the
 * local store and then asks the server for anything newer than the stored timestamp, re-reading
 * locally if some arrived. Scrolling near the end runs LoadNextPage, which alternates between
 * local and server pages starting from the oldest loaded activity. Background work runs through
 * SmartCommands or AsyncTask, and view changes return through runOnUiThread; the checkpoints,
 * local flag and paging state are shared through the inherited accessors.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.family.EditFamilyActivity;
import com.lanvevo.meijia.adapter.ActivityListAdapter;
import com.lanvevo.meijia.model.ActListResult;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.ActivityWrapper;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.DateUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.ViewUtils;
import com.lanvevo.meijia.view.PullDownView;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FamilyHomeFrament extends AbstractListFrament implements PullDownView.OnPullDownListener {
	/**
	 * Message codes that select a branch in mUIHandler.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	protected final String TAG = FamilyHomeFrament.class.getSimpleName();
	private ListView mListView;
	private PullDownView mPullDownView;
	/**
	 * queryData replaces this list rather than filling it, so the adapter only sees new rows once
	 * setData is called with the new reference.
	 */
	private ArrayList<ActivityWrapper> mEventList = new ArrayList<ActivityWrapper>();
	private ActivityListAdapter mActivityListAdapter;

	private FamilyCoverAttributes coverAttri = null;

	/**
	 * Built with the no-argument Handler, so it runs on the looper of the thread that creates the
	 * fragment. Each branch pushes mEventList into the adapter and then ends the matching
	 * PullDownView state; for WHAT_DID_LOAD_DATA the data is only pushed when obj is a non-empty
	 * list, but notifyDidLoad runs in every case.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				if (msg.obj != null) {
					List<String> strings = (List<String>) msg.obj;
					if (!strings.isEmpty()) {
						mActivityListAdapter.setData(mEventList);
					}
				}

				mPullDownView.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				String refreshDate = (String) msg.obj;
				mActivityListAdapter.setData(mEventList);
				mPullDownView.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				String moreDate = (String) msg.obj;
				mActivityListAdapter.setData(mEventList);
				mPullDownView.notifyDidMore();
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_event_list, container, false);
		
		mListView = (ListView) view.findViewById(R.id.mainEventList);
		// Inflated once and reused: onScroll adds it while a page loads and LoadNextPage removes
		// it when done.
		footerView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.paging_footer, null, false);
		
		mListView.setOnItemClickListener(new ActItemClickListener());
		mActivityListAdapter = new ActivityListAdapter(getActivity(), R.layout.wall_photo, mEventList);
		
		// The header is added before setAdapter, as older ListView versions require. It occupies
		// position 0, which is why click handling reads items through parent.getAdapter().
		mListView.addHeaderView(buildHeadView(), null, true);
		mListView.setAdapter(mActivityListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// loading is set here and cleared only in LoadNextPage.onPostExecute, so it stays
				// set for the whole fetch of the next page.
				boolean load = load(mListView, mActivityListAdapter.getCount(), firstVisibleItem, visibleItemCount, totalItemCount);
				if(load){
					loading = true;
					mListView.addFooterView(footerView, null, false);
					// The string argument is never read by doInBackground.
					new LoadNextPage().execute(new String[] {""});
				}
				
			}
		});

		return view;
	}

	
	/**
	 * Called after each next page is appended; it does nothing here.
	 */
	protected void updateDisplayingTextView() {
	}

	private View buildHeadView() {
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.family_cover, null);

		// renderData runs from onResume and needs coverAttri, which exists only once onCreateView
		// has built the header.
		coverAttri = new FamilyCoverAttributes(getActivity(), rootView);
		return rootView;
	}

	public static FamilyHomeFrament newInstance() {
		FamilyHomeFrament fragment = new FamilyHomeFrament();
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		renderData();
		queryData(true, false);
	}

	/**
	 * The cover is first painted from cached data so it shows at once; the fresh family detail is
	 * then fetched off the UI thread, stored in app, and the count and cover are repainted.
	 */
	private void renderData() {
		final FamilyInfo mFamily = app.getCurFamily();
		coverAttri.update(mFamily);

		SmartCommands.execute(new Runnable() {

			@Override
			public void run() {
				final Result<FamilyInfo> result = MeijiaServices.getInstance().detailFamily(app.getAccessToken(),
						app.getCurFamily().id, true);
				if (result.getData() != null) {
					FamilyInfo data = result.getData();
					app.getCurFamily().childList = data.childList;
					app.setCurFamily(data.id, data.name, data.picPath, data.createTime,
							data.marriedDate);
					// The count stored here is what queryData later checks to decide whether to
					// show the guide row.
					app.setActCount(result.getData().count);
					// View changes go through runOnUiThread because the enclosing runnable is
					// handed to SmartCommands rather than run on the UI thread.
					// null once the fragment is detached: the screen was left meanwhile
					Activity activity = getActivity();
					if (activity != null) activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							coverAttri.updateActCount(mFamily.createTime, result.getData().count);
							coverAttri.update(app.getCurFamily());
							// A list read while the count was still 0 shows the guide row: read it again.
							if (app.getCurFamily().count > 0 && mActivityListAdapter.getCount() == 1 && "a".equals(
									((ActivityWrapper) mActivityListAdapter.getItem(0)).getBusinessObject().type)) {
								queryData(false, true);
							}
						}
					});

				}
			}
		});

	}

	/**
	 * onStart runs on the caller's thread and onDone runs on the worker thread once all three
	 * requests have returned, whether or not they brought data. The list is read from the server
	 * with a null checkpoint, and the family detail with a null id.
	 */
	public void refreshListener(final LanvevoMainActivity.RefreshCallback callback) {
		if (callback != null) {
			callback.onStart();
		}
		SmartCommands.execute(new Runnable() {
			@Override
			public void run() {
				final Result<ActListResult> result = MeijiaServices.getInstance().listActivity(null, 0, app.getAccessToken(),
						app.getCurFamily().id, app.getCurFamily().id, app, true, PAGESIZE);
				final Result<Integer> countResult = MeijiaServices.getInstance().countActivity(app.getAccessToken(),
						app.getCurFamily().id);
				final Result<FamilyInfo> familyResult = MeijiaServices.getInstance().detailFamily(app.getAccessToken(), null, true);
				if (familyResult.getData() != null) {
					final FamilyInfo familyInfo = familyResult.getData();
					app.setCurFamily(familyInfo.id, familyInfo.name, familyInfo.picPath, familyInfo.createTime,
							familyInfo.marriedDate);
					app.getCurFamily().childList = familyResult.getData().childList;
				}

				if (result.getData() != null) {
					Activity activity = getActivity();
					// When the first page came back, the count and cover are updated and
					// queryData(true, false) reloads the list from the store, which also starts
					// another check for newer server data.
					if (activity != null) activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (countResult.getData() != null) {
								app.setActCount(countResult.getData());
								coverAttri.updateActCount(app.getCurFamily().createTime, countResult.getData());
								coverAttri.update(app.getCurFamily());
							}
							queryData(true, false);
						}
					});

					// The server's upTime becomes the checkpoint that tryToServeQueryActList sends
					// next time.
					app.setTimestamp(result.getData().getUpTime());
				}

				if (callback != null) {
					callback.onDone();
				}
			}
		});
	}

	/**
	 * Runs on the calling thread, which is the UI thread in every shown call. The first and last
	 * rows of the page give the two checkpoints; for rows with occurTime values 3000, 2000 and
	 * 1000 ms, now becomes "3000" and orig becomes "1000", so the next page starts at 1000.
	 * setLocal(true) makes LoadNextPage read the local store next.
	 */
	private void queryData(boolean force, boolean onlyLocal) {
		final Result<ActListResult> result = MeijiaServices.getInstance().loadActivity(null, app.getCurFamily().id,
				app.getCurFamily().id, PAGESIZE, app);
		if (result.getData() != null) {

			mEventList = (ArrayList<ActivityWrapper>) result.getData().getActList();
			Log.d(TAG, "db size:"  + mEventList.size());
			if(mEventList.size() > 0){
				
				ActivityWrapper aw = mEventList.get(0);
				setNowCheckPoint(String.valueOf(aw.getBusinessObject().occurTime
						.getTime()));
				
				// the oldest loaded act is where the next page starts
				aw = mEventList.get(mEventList.size() - 1);
				setOrigCheckPoint(String.valueOf(aw.getBusinessObject().occurTime.getTime()));
				
				setHasMorePage(result.getData().isHasMore());
				mActivityListAdapter.setData(mEventList);
				setLocal(true);
			}

			// onlyLocal is true when this is itself a re-read after server data arrived, so no
			// further server request is made.
			if (!onlyLocal) {
				Log.d(TAG, "timestamp..." + app.getTimestamp());
				tryToServeQueryActList(String.valueOf((app.getTimestamp())));
			}
		}

		// With a count of 0, any rows loaded above are replaced by the single guide row.
		if (app.getCurFamily().count == 0) {
			mActivityListAdapter.setData(initGuideData());
		}
	}
	


	/**
	 * Builds a one-row list whose type "a" marks it as the guide; renderData and the click
	 * listener both recognise it by that type.
	 */
	private ArrayList<ActivityWrapper> initGuideData() {
		ArrayList<ActivityWrapper> actList = new ArrayList<ActivityWrapper>();
		ActivityInfo info = new ActivityInfo();
		info.type = "a";
		info.desc = getString(R.string.init_guilde_data_share_act);
		info.occurTime = new Date();
		ActivityWrapper act = new ActivityWrapper(info);
		actList.add(act);
		return actList;
	}

	/**
	 * Only a non-empty reply causes a re-read, and that re-read uses onlyLocal true, so this
	 * cannot start itself again. The timestamp is advanced only in that case.
	 */
	private void tryToServeQueryActList(final String ckpt) {
		SmartCommands.execute(new Runnable() {
			@Override
			public void run() {
				final Result<ActListResult> result = MeijiaServices.getInstance().listActivity(ckpt, 0,
						app.getAccessToken(), app.getCurFamily().id, app.getCurFamily().id, app, true, PAGESIZE);
				if (result.getData() != null && result.getData().getActList().size() > 0) {
					Activity activity = getActivity();
					if (activity != null) activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							queryData(false, true);
						}
					});
					app.setTimestamp(result.getData().getUpTime());
				}
			}
		});
	}

	public void onRefresh() {
	}

	public void onMore() {
	}

	/**
	 * Guide rows open PostPhotoActivity; other rows are copied field by field into an ActivityAttr
	 * extra, and only type "0" rows start DetailActivity, so any other type is ignored.
	 */
	class ActItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			ActivityWrapper aw = (ActivityWrapper) parent.getAdapter().getItem(position);
			// the header row has no item behind it
			if (aw == null) {
				return;
			}
			if ("a".equals(aw.getBusinessObject().type)) {
				Intent shareAct = new Intent(getActivity(), PostPhotoActivity.class);
				getActivity().startActivity(shareAct);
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
				as.tag = aw.getBusinessObject().tag;

				intent.putExtra("ACT_OBJ", as);
				if (aw.getBusinessObject().type.equals("0")) {
					getActivity().startActivity(intent);
				}
			}
		}
	}


	/**
	 * Holds the header views and the listeners set on them; update and updateActCount are called
	 * from renderData and refreshListener.
	 */
	private final class FamilyCoverAttributes {
		private final ImageView familyCover;
		private final TextView familyName;
		private final TextView actCount;
		private final TextView birthdayLabel;

		/**
		 * A family with a married date opens the explanation web page; a family without one is
		 * sent to EditFamilyActivity to enter it.
		 */
		private View.OnClickListener marryRankListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.getCurFamily().marriedDate != null) {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("title", getString(R.string.marry_desc_title));
					intent.putExtra("url", Constants.MARRY_DESC_URL);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), EditFamilyActivity.class);
					getActivity().startActivity(intent);
				}
			}
		};


		private View.OnClickListener coverListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EditFamilyActivity.class);
				getActivity().startActivity(intent);
			}
		};
		
		public FamilyCoverAttributes(Activity activity, View view) {
			familyCover = (ImageView) view.findViewById(R.id.familyCover);
			familyCover.setOnClickListener(coverListener);
			familyName = (TextView) view.findViewById(R.id.familyName);
			actCount = (TextView) view.findViewById(R.id.actCount);
			birthdayLabel = (TextView) view.findViewById(R.id.birthdayLabel);
			familyName.setOnClickListener(marryRankListener);
		}

		/**
		 * The picture and children come from the argument, but the marriage label always reads
		 * app.getCurFamily(). When there are no children, the birthday text is left as it was.
		 */
		public void update(FamilyInfo family) {
			ViewUtils.setImage(familyCover, family.picPath);
			Date marriedDate = app.getCurFamily().marriedDate;
			String marryRank = DateUtils.getMarryRankLabel(getActivity(), marriedDate);
			if (marryRank != null) {
				familyName.setText(getResources().getString(R.string.marry_rank, marryRank));
			} else {
				familyName.setText(getResources().getString(R.string.marry_rank_label));
			}

			if (family.childList != null && family.childList.size() > 0) {
				String birthdayLabel = DateUtils.genChildInfo(getActivity(), family.childList);
				// A null or empty label falls back to the prompt for entering birthdays.
				if (birthdayLabel != null && birthdayLabel.length() > 0) {
					this.birthdayLabel.setText(birthdayLabel);
				} else {
					this.birthdayLabel.setText(R.string.setting_member_birthday);
				}

			}
		}

		public void updateActCount(Date createTime, int count) {
			// Only the count is formatted into the text; createTime is not shown.
			actCount.setText(getResources().getString(R.string.activity_count, count));
		}
	}
	
	/**
	 * Worked case: after queryData a local page with hasMore false gives isLocal true, so the next
	 * run asks the server from the oldest checkpoint and sets isLocal false; the run after that
	 * reads the store again and sets isLocal true.
	 */
	protected class LoadNextPage extends AsyncTask<String, Void, String> {

		/**
		 * Starts empty so that onPostExecute adds nothing when the request brings no data;
		 * AsyncTask makes the value set in doInBackground visible in onPostExecute.
		 */
		private List<ActivityWrapper> newData = new ArrayList<ActivityWrapper>();
		
		
		protected String doInBackground(String... parms) {
			Result<ActListResult> result = new Result<ActListResult>();
			// 如果咱已经到底啦，就直接从服务器取取最新的
			
			if(isLocal() && !hasMorePage()){
				result = MeijiaServices.getInstance().listActivity(
						getOrigCheckPoint(), 1, app.getAccessToken(),
						app.getCurFamily().id, app.getCurFamily().id, app,
						true, PAGESIZE);
				setLocal(false);
			} else {
				// 从本地取
				result = MeijiaServices.getInstance().loadActivity(
						getOrigCheckPoint(), app.getCurFamily().id,
						app.getCurFamily().id, PAGESIZE, app);
				
				setLocal(true);
			}
			
			if (result.getData() != null) {
				// The last row of the new page moves orig back so the next page continues from it;
				// an empty page leaves orig unchanged.
				newData = result.getData().getActList();
				// the oldest loaded act is where the next page starts
				if(newData.size() > 0){
					ActivityWrapper aw = newData.get(newData.size() - 1);

					setOrigCheckPoint(String.valueOf(aw.getBusinessObject().occurTime
											.getTime()));
				}


				// 分页信息
				setHasMorePage(result.getData().isHasMore());
			}
			return null;
		}

		// 如果有新数据，则进行刷新
		protected void onPostExecute(String result) {
			// Runs on the UI thread: rows are appended, and the adapter is notified only when some
			// arrived. The footer is always removed and loading is always cleared, so a further
			// scroll can fetch again.
			for(ActivityWrapper value : newData){
				mActivityListAdapter.addData(value);
			}
			
			
			if (newData.size() > 0)mActivityListAdapter.notifyDataSetChanged();
			mListView.removeFooterView(footerView);
			updateDisplayingTextView();
			loading = false;
		}
	}

}
