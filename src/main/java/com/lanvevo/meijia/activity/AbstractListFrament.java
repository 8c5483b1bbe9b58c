/*
 * Base fragment for paged lists: it holds paging state that subclasses update (two checkpoint
 * strings, a more-pages flag and a loading flag) and decides from scroll positions whether the
 * next page should be fetched. The application object is cached in onCreate, so app is null until
 * then.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.utils.Log;

public class AbstractListFrament extends Fragment {

	public static final String ACT_OBJ = "ACT_OBJ";
	public static final String ACT_ID = "ACT_ID";
	protected boolean loading = false;

	/**
	 * Both checkpoints start at "0"; the setters only store and log the value, with no check on
	 * it.
	 */
	private String nowCheckpoint = "0";
	private String origCheckpoint = "0";

	protected static final int PAGESIZE = 20;

	protected static final String TAG = AbstractListFrament.class.getSimpleName();
	protected View footerView; // 下拉列表加载view
	protected boolean hasMorePage;
	protected int dataSourceSize; // 数据源游标
	
	protected FamilySocialApplication app;

	/**
	 * When true, load treats the list as always having more rows and ignores hasMorePage.
	 */
	private boolean isLocal = false;

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		app = (FamilySocialApplication) activity.getApplication();
	}

	protected String getOrigCheckPoint() {
		return origCheckpoint;
	}

	protected String getNowCheckPoint() {
		return nowCheckpoint;
	}

	protected void setOrigCheckPoint(String aOrigCheckpoint) {
		Log.d(TAG, "setOrigCheckPoint ... " + aOrigCheckpoint);
		this.origCheckpoint = aOrigCheckpoint;
	}

	protected void setNowCheckPoint(String aNowCheckpoint) {
		Log.d(TAG, "setNowCheckPoint ... " + aNowCheckpoint);
		this.nowCheckpoint = aNowCheckpoint;
	}

	/**
	 * 滚动加载数据
	 * 
	 * @param listView
	 *            ListView
	 * @param listAdapterSize
	 *            Adapter.getCount()
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 * @param totalItemCount
	 */
	protected boolean load(final ListView listView, int listAdapterSize, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// True when the last visible row is the last item, e.g. firstVisibleItem 10 plus
		// visibleItemCount 5 equals totalItemCount 15.
		boolean reachBottomEdge = (firstVisibleItem + visibleItemCount == totalItemCount);
		// getChildAt counts from the first visible row, so index visibleItemCount - 1 is the last
		// visible one; with nothing visible the index is -1, getChildAt returns null and no load
		// starts.
		boolean reachBottomEdge1 = reachBottomEdge && listView.getChildAt(visibleItemCount - 1) != null;
		// Also requires that last row to be fully on screen: its bottom edge must not pass the
		// list's height.
		boolean reachBottomEdge2 = reachBottomEdge1
				&& (listView.getChildAt(visibleItemCount - 1).getBottom() <= listView.getHeight());
		boolean loadAtEndResult = reachBottomEdge && reachBottomEdge1 && reachBottomEdge2;

		boolean moreRows = hasMorePage;
		if (isLocal()) {
			moreRows = true;
		}
		Log.d(TAG, "hasMorePage:" + moreRows);
		// A load is requested only at the bottom, with more rows available and no load running;
		// loading is only read here, so subclasses set and clear it around each fetch.
		return moreRows && loadAtEndResult && !loading;
	}

	public boolean hasMorePage() {
		return hasMorePage;
	}

	public void setHasMorePage(boolean hasMorePage) {
		this.hasMorePage = hasMorePage;
	}

}
