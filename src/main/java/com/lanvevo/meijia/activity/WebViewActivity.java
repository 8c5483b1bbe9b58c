/*
 * Shows a web page in a WebView under the app's title bar. The title and address come from the
 * "title" and "url" intent extras, which onCreate reads before init() runs. JavaScript and
 * built-in zoom are enabled, mailto links go to a mail app, and the progress bar is hidden once
 * loading reaches 100.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.utils.Log;
import com.google.analytics.tracking.android.EasyTracker;

public class WebViewActivity extends Activity implements TitleBar.TitleBarShowBackFeature{

	private TitleBarAttributes mTitleBar;
	private WebView webView;
	private ProgressBar pgb;
	private String mUrl;
	private String mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = getIntent().getStringExtra("title");
		mUrl = getIntent().getStringExtra("url");
		init();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * The title bar is prepared before setContentView and installed after it, the same order
	 * LanvevoFragmentActivity uses.
	 */
	private void init() {
		 // init the title bar
		final TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);

		setContentView(R.layout.help);

		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(mTitle);
		
		webView = (WebView)findViewById(R.id.webView);
		pgb=(ProgressBar) findViewById(R.id.progressBar);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		WebViewClient webViewClient = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d("finish load url", url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(" load url", url);
				if (url.startsWith("mailto:")) {
				    Intent intent;
				    intent = new Intent(Intent.ACTION_SENDTO);
				    intent.setData(Uri.parse(url));
				    try {
				        startActivity(intent);
				    } catch (ActivityNotFoundException e) {
				        Log.e("no mail app for url", url);
				    }
				}
				return url.startsWith("mailto:");
			}
		};
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Nothing in this class makes the bar visible again after this.
				if (newProgress == 100) { 
					pgb.setVisibility(View.INVISIBLE); 
				}
			    super.onProgressChanged(view, newProgress);
			}
			
		});  
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(mUrl);

	}
}
