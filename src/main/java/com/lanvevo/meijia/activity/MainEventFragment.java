/*
 * Shows the current family's activity feed as a paged list. onResume calls queryData, which fills
 * the adapter from loadActivity and records the first and last items' createTime as checkpoints.
 * It then starts a background server fetch; if that returns items, queryData runs again on the UI
 * thread in local-only mode so the fetch is not repeated. Scrolling to the end starts LoadNextPage
 * from the last-item checkpoint and appends the results. refreshListener performs the same server
 * fetch on demand and reports start and finish through a callback.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.content.Context;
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
import com.lanvevo.meijia.activity.family.FamilyFriendsActivity;
import com.lanvevo.meijia.adapter.EventListAdapter;
import com.lanvevo.meijia.model.ActListResult;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityWrapper;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.List;

public class MainEventFragment extends AbstractListFrament  {
	protected final String TAG = MainEventFragment.class.getSimpleName();

	

	private ListView mListView;
	private EventListAdapter mEventAdapter;

	/**
	 * Replaced wholesale by queryData and handed to the adapter, so it always holds the last local
	 * result.
	 */
	private ArrayList<ActivityWrapper> mEventList = new ArrayList<ActivityWrapper>();
	
	protected View loadingView;
	protected TextView emptyText;
	protected ProgressBar progress;	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	}
	
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	   	View view = inflater.inflate(R.layout.main_event_list, container, false);
	   	
	   	mListView = (ListView) view.findViewById(R.id.mainEventList);
	   	// Paging footer, hidden until a next-page load starts.
	   	footerView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.paging_footer, null, false);
	   	
    	loadingView = inflater.inflate(R.layout.empty_list_view, null);
		emptyText = (TextView) loadingView.findViewById(R.id.emptyText);
		progress = (ProgressBar) loadingView.findViewById(R.id.progress);
		// The loading view is laid over the whole activity content and serves as the list's empty
		// view, so its text and progress bar show only while the adapter is empty.
		getActivity().addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		footerView.setVisibility(View.GONE);
    	mListView.setEmptyView(loadingView);
    	
    	
	   	mListView.setOnItemClickListener(new ActItemClickListener());
	   	
	   	mEventAdapter = new EventListAdapter(getActivity(),
				R.layout.main_event_list_item, mEventList);
		
	   	// Added before setAdapter, which older platform versions require for footers; it is not
	   	// selectable, so taps on it never reach the item listener.
	   	mListView.addFooterView(footerView, null, false);
	   	mListView.setAdapter(mEventAdapter);
	   	
	   	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
					// do nothing now
				}

				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem,
						final int visibleItemCount, final int totalItemCount) {
					// The inherited load check decides from adapter size and scroll position
					// whether to fetch the next page. The footer is removed and re-added visible
					// so it shows at the bottom while loading.
					boolean load = MainEventFragment.this.load(mListView, mEventAdapter.getCount(),
							firstVisibleItem, visibleItemCount, totalItemCount);
					if (load) {
						loading = true;
						mListView.removeFooterView(footerView);
						footerView.setVisibility(View.VISIBLE);
						mListView.addFooterView(footerView, null, false);
						
						//trigger get more data
						new LoadNextPage().execute("");
					}
				}
			});
	   	
	    return view;
	   
   }
   
   public View getLoadingView(){
	   return loadingView;
   }
   protected void updateDisplayingTextView(){
	   
   }
	public static MainEventFragment newInstance() {
        return new MainEventFragment();
    }
	
	public void onResume() {
		super.onResume();
			queryData(true,false);
	}

	/**
	 * With onlyLocal true it skips the server fetch; the server fetch uses that mode when it
	 * re-runs this method, which avoids a fetch loop.
	 */
	public void queryData(boolean force,boolean onlyLocal) {
		com.lanvevo.meijia.model.Result<ActListResult> result = MeijiaServices.getInstance()
				.loadActivity(null, app.getCurFamily().id, null, PAGESIZE, app);
		// When the result carries no data, the list, checkpoints and empty text stay as they were.
		if(result.getData()!=null){
			mEventList = (ArrayList<ActivityWrapper>) result.getData().getActList(); 
			if(mEventList.size() > 0 ) {
				mEventAdapter.setData(mEventList);
				
				// The first item's createTime in milliseconds becomes the "now" checkpoint and the
				// last item's becomes the "orig" checkpoint that LoadNextPage continues from.
				ActivityWrapper aw = mEventList.get(0);
				setNowCheckPoint(String.valueOf(aw.getBusinessObject().createTime.getTime()));
				
				ActivityWrapper lastAw = mEventList.get(mEventList.size() - 1);
				setOrigCheckPoint(String.valueOf(lastAw.getBusinessObject().createTime.getTime()));
				
				setEmptyText("", false);
    		}else{
    			// An empty feed shows a prompt whose tap opens FamilyFriendsActivity.
    			setEmptyText(getActivity().getResources().getString(R.string.not_family_friend), false);
    			setEmptyOnClickListener();
    		}
    		
		    if(!onlyLocal)
    			tryToServeQueryActList(null);
		}
	}
	protected final void setEmptyOnClickListener() {
		emptyText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(getActivity(), FamilyFriendsActivity.class);
				startActivity(intent);
			}
		});
	}
	protected final void setEmptyText(final String text, final boolean showProgress) {
		emptyText.setText(text);
		progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}
	

	/**
	 * Runs on a worker through SmartCommands; only a non-empty server result triggers the UI
	 * refresh, the timestamp update and the has-more flag.
	 */
	private void tryToServeQueryActList(final String ckpt){
    	SmartCommands.execute(new Runnable() {

			@Override
			public void run() {
				com.lanvevo.meijia.model.Result<ActListResult> result = MeijiaServices.getInstance()
						.listActivity(ckpt, 0 , app.getAccessToken(), app.getCurFamily().id, null,
								app,true,PAGESIZE);
				
				boolean refresh=false;
				
				if(result.getData()!=null&&result.getData().getActList().size()>0){
					refresh=true;
				}
				
				if(refresh){
					// null once the fragment is detached: the screen was left meanwhile
					Activity activity = getActivity();
					if (activity != null) activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							queryData(false,true);
						}
					});
					
					// These run on the worker thread right after the UI refresh is posted, not
					// after it finishes.
					app.setFriendTimestamp(result.getData().getUpTime());
					setHasMorePage(result.getData().isHasMore());
					
				}
				
			}
		});
    }
    
    /**
     * callback.onStart runs on the caller's thread before the fetch; onDone runs on the worker
     * thread after it, whether or not anything new arrived.
     */
    public void refreshListener(
			final LanvevoMainActivity.RefreshCallback callback) {
		callback.onStart();
		SmartCommands.execute(new Runnable() {


			@Override
			public void run() {
				com.lanvevo.meijia.model.Result<ActListResult> result = MeijiaServices.getInstance()
						.listActivity(null, 0, app.getAccessToken(), app.getCurFamily().id, null,
												app,true,PAGESIZE);
				
				boolean refresh=false;
				
				if(result.getData()!=null){
					if(result.getData().getActList().size()>0){
						refresh=true;
					}
				}
				
				
				if(refresh){
					Activity activity = getActivity();
					if (activity != null) activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							queryData(false,true);
						}
					});
					app.setFriendTimestamp(result.getData().getUpTime());
				}
				
				callback.onDone();

			}
		});
	}
	
	/**
	 * Type "a" opens PostPhotoActivity. Any other type gets its fields copied into an
	 * ActivityAttr, which goes to DetailActivity as "ACT_OBJ". That activity is started only for
	 * type "0"; taps on other types do nothing.
	 */
	class ActItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			
			ActivityWrapper aw = (ActivityWrapper)parent.getAdapter().getItem(position);
			if(aw.getBusinessObject().type.equals("a")){
				Intent shareAct = new Intent(getActivity(), PostPhotoActivity.class);
				getActivity().startActivity(shareAct);				
			}else{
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
		
				if(aw.getBusinessObject().type.equals("0")){
					getActivity().startActivity(intent);								
				}
			}
		}
	}
	
	/**
	 * doInBackground fetches the page after the orig checkpoint off the UI thread, and
	 * onPostExecute appends it on the UI thread.
	 */
	protected class LoadNextPage extends AsyncTask<String, Void, String> {
		private List<ActivityWrapper> newData = new ArrayList<ActivityWrapper>();
		@Override
		protected String doInBackground(final String... params) {
			// Passes 1 in the slot where the refresh calls pass 0, along with the stored
			// checkpoint.
			com.lanvevo.meijia.model.Result<ActListResult> result = MeijiaServices.getInstance()
					.listActivity(getOrigCheckPoint(), 1, app.getAccessToken(), app.getCurFamily().id, null, app,
							true,PAGESIZE);
			if (result.getData() != null) {
				newData = result.getData().getActList();
				if (newData.size() > 0) {
					ActivityWrapper aw = newData.get(newData.size() - 1);
					// The checkpoint advances to the last fetched item's createTime, the order of
					// the feed, so the next page continues from there.
					setOrigCheckPoint(String.valueOf(aw.getBusinessObject().createTime.getTime()));
				}
				setHasMorePage(result.getData().isHasMore());
			} 
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			// newData starts empty, so a failed fetch appends nothing but still hides the footer
			// and clears the loading flag.
			for (ActivityWrapper value : newData)
				mEventAdapter.addData(value);
			
			if(newData.size() > 0)
				mEventAdapter.notifyDataSetChanged();
			
			// Removing the footer ends the loading indicator; the flag is cleared last so another
			// page can be requested.
			mListView.removeFooterView(footerView);
			updateDisplayingTextView();
			loading = false;
		}
	}
}
