/*
 * Base activity for paged lists. On create it registers with the application object and inflates
 * an empty-list view; setEmptyText changes that view's text and spinner through the UI thread, so
 * worker threads may call it. Paging state is two checkpoint strings, both starting at "0", plus a
 * has-more flag and message codes for a handler. checkNetwork returns connectivity and, when
 * offline, also sends the given handler an empty list under the refresh code.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.NetwrokUtils;

import java.util.ArrayList;

public class AbstractPullDownListActivity extends Activity {
	
	protected static final String TAG = AbstractPullDownListActivity.class.getSimpleName();
	/**
	 * The three what codes have distinct values, so a handler can tell an initial load, a refresh
	 * and a load-more result apart.
	 */
	protected static final int WHAT_DID_LOAD_DATA = 0;
	protected static final int WHAT_DID_REFRESH = 1;
	protected static final int WHAT_DID_MORE = 2;
    protected static final int PAGESIZE=20;
	protected boolean hasMorePage;
	protected int dataSourceSize = 0;
	protected boolean loading = false;
	protected View loadingView;
	protected View footerView;
	protected TextView textViewDisplaying;
	/**
	 * These are read and written only through the checkpoint accessors below.
	 */
	private String nowCheckpoint = "0";
	private String origCheckpoint = "0";
	private FamilySocialApplication app;

	private TextView emptyText;
	private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (FamilySocialApplication) getApplication();
        app.activityRedirector(this);
        // Inflated with a null parent, so the view is not attached to any layout here.
        loadingView = getLayoutInflater().inflate(R.layout.empty_list_view,
        		null);
        emptyText = (TextView) loadingView.findViewById(R.id.emptyText);
        progress = (ProgressBar) loadingView.findViewById(R.id.progress);
    }
    
    protected final void setEmptyText(final String text){
    	setEmptyText(text,false);
    }
    
    protected final void setEmptyText(final String text,final boolean showProgress){
    	// runOnUiThread runs the update at once on the UI thread and posts it otherwise, so the
    	// views are touched only on the main thread.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				emptyText.setText(text);
				progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
			}
		});
    }

	// When offline, shows a toast and posts an empty refresh result to the handler.
	protected boolean checkNetwork(Context context, Handler handler) {
		boolean isNetworkConnected = NetwrokUtils
				.isNetworkConnected(context);
		if (!isNetworkConnected) {
			Toast.makeText(
					context,
					getResources().getString(
							R.string.network_not_available),
							Toast.LENGTH_SHORT).show();
			ArrayList<Object> array = new ArrayList<Object>();
			// obtainMessage binds the message to this handler, so sendToTarget delivers, for
			// example, what = 1 with obj = [] to it.
			Message msg = handler.obtainMessage(WHAT_DID_REFRESH);
			msg.obj = array;
			msg.sendToTarget();
		}
		return isNetworkConnected;
	}
	
	/**
	 * Empty hook that a subclass may override, for example to refresh textViewDisplaying.
	 */
	protected void updateDisplayingTextView() {
	}
	
	protected String getOrigCheckPoint() {
		return origCheckpoint;
	}
	
	protected String getNowCheckPoint() {
		return nowCheckpoint;
	}
	
	protected void setOrigCheckPoint(String origCheckpoint) {
		this.origCheckpoint = origCheckpoint;
	}
	
	protected void setNowCheckPoint(String nowCheckpoint) {
		this.nowCheckpoint = nowCheckpoint;
	}
	
	public boolean hasMorePage() {
		return hasMorePage;
	}
	
	public void setHasMorePage(boolean morePage) {
		hasMorePage = morePage;
	}
    
}
