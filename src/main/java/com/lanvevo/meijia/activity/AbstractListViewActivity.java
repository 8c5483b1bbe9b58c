/*
 * Base ListActivity for paged lists: on creation it attaches a full-size empty view with a spinner
 * and message, and it keeps paging state that subclasses update, namely two pairs of checkpoint
 * strings, a more-pages flag and a loading flag. load turns scroll positions into a decision to
 * fetch the next page, and setEmptyText changes the empty view from any thread. onStart and onStop
 * report the screen to Google Analytics through EasyTracker.
 */
package com.lanvevo.meijia.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.google.analytics.tracking.android.EasyTracker;

public class AbstractListViewActivity extends ListActivity {

	protected static final int PAGESIZE = 20;
	protected static final String TAG = AbstractListViewActivity.class.getSimpleName();
	protected View loadingView; // 列表加载view
	protected View footerView; // 下拉列表加载view
	protected boolean hasMorePage;
	protected int dataSourceSize; // 数据源游标
	protected TextView textViewDisplaying;

	protected boolean loading = false;

	/**
	 * Two independent checkpoint pairs, nowcp/origcp and nowfcp/origfcp, each starting at "0";
	 * this class only stores them.
	 */
	private String nowcp = "0";
	private String origcp = "0";

	private String nowfcp = "0";
	private String origfcp = "0";

	public String getNowfcp() {
		return nowfcp;
	}

	public void setNowfcp(String nowfcp) {
		this.nowfcp = nowfcp;
	}

	public String getOrigfcp() {
		return origfcp;
	}

	public void setOrigfcp(String origfcp) {
		this.origfcp = origfcp;
	}

	private FamilySocialApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activityRedirector is called before any view is built or attached.
		app = (FamilySocialApplication) getApplication();
		app.activityRedirector(this);
		loadingView = getLayoutInflater().inflate(R.layout.empty_list_view, null);
		// The text and spinner are cached here, so setEmptyText works only after onCreate has run.
		emptyText = (TextView) loadingView.findViewById(R.id.emptyText);
		progress = (ProgressBar) loadingView.findViewById(R.id.progress);

		// loadingView is attached to the content and shown whenever the adapter is empty.
		// setEmptyText switches it between the progress spinner and a message.
		addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		getListView().setEmptyView(loadingView);
	}

	private TextView emptyText;
	private ProgressBar progress;

	protected final void setEmptyText(final String text) {
		// The one-argument form always hides the spinner.
		setEmptyText(text, false);
	}

	/**
	 * A true showProgress shows the spinner next to the text. False removes it with GONE, so it takes
	 * no space.
	 */
	protected final void setEmptyText(final String text, final boolean showProgress) {
		// Posted with runOnUiThread so that background loading code can call it directly.
		runOnUiThread(new Runnable() {
			public void run() {
				emptyText.setText(text);
				progress.setVisibility((showProgress == true ? View.VISIBLE : View.GONE));
			}
		});
	}

	protected void updateDisplayingTextView() {
	}

	protected String getOrigCheckPoint() {
		return origcp;
	}

	protected String getNowCheckPoint() {
		return nowcp;
	}

	protected void setOrigCheckPoint(String aOrigcp) {
		this.origcp = aOrigcp;
	}

	protected void setNowCheckPoint(String aNowcp) {
		this.nowcp = aNowcp;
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

	/**
	 * 滚动加载数据
	 * 
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 * @param totalItemCount
	 * @param dataSourceSize
	 *            Adapter.getCount()
	 */
	protected boolean load(int firstVisibleItem, int visibleItemCount, int totalItemCount, int dataSourceSize) {
		// Same bottom test as the fragment base: rows 10 to 14 visible of 15 gives 10 + 5 == 15,
		// then the last visible child (index visibleItemCount - 1, null when nothing is visible)
		// must exist and end within the list's height.
		boolean reachBottomEdge = (firstVisibleItem + visibleItemCount == totalItemCount);
		boolean reachBottomEdge1 = reachBottomEdge && getListView().getChildAt(visibleItemCount - 1) != null;
		boolean reachBottomEdge2 = reachBottomEdge1
				&& (getListView().getChildAt(visibleItemCount - 1).getBottom() <= getListView().getHeight());
		boolean loadAtEndResult = reachBottomEdge && reachBottomEdge1 && reachBottomEdge2;

		// Unlike the fragment version there is no local override, so hasMorePage alone allows more
		// rows; loading is only read here and must be managed by the subclass.
		return hasMorePage && loadAtEndResult && !loading;
	}

	public boolean hasMorePage() {
		return hasMorePage;
	}

	public void setHasMorePage(boolean hasMorePage) {
		this.hasMorePage = hasMorePage;
	}

}
