/*
 * Lays out the upgrade screen and passes its progress bar and label to an UpgradeApp task, which
 * it starts with the download address. It keeps the task in a field so the cancel button can stop
 * it before closing the screen.
 */
package com.lanvevo.meijia.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.Log;

/**
 * @功能描述：从启动Intent的数据中取出查询参数 version_url 作为安装包的下载地址，
 * 				例如：http://server.example:8080/FSWeb/download/app-mac.apk.
 */
public class UpgradeActivity extends Activity {  
	  
	private static final String tag = UpgradeActivity.class.getSimpleName();
	
    private ProgressBar pb;  
    private TextView tv;  
    private Button btnCancel;  
    
    private String fileEx,fileNa,filename;
    private UpgradeApp upgrade;

    /** Called when the activity is first created. */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.upgrade);  
          
        pb = (ProgressBar) findViewById(R.id.down_pb);  
        tv = (TextView) findViewById(R.id.progressLabel);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        Intent intent = getIntent();
        Uri downloadUri = intent.getData();
        if (downloadUri != null) {
        	// Without a data Uri or a version_url parameter no task starts and upgrade stays null,
        	// so the screen stays idle until cancel is pressed.
        	String url = downloadUri.getQueryParameter("version_url");
        	if (url != null) {
	        	Log.i(tag, url);
		        upgrade(url);
        	}
        }
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel(true) asks the task to interrupt its worker thread. doInBackground checks
				// isCancelled() once the download returns, and a cancelled run then skips the
				// signature check and the install.
				if (upgrade != null) {
					upgrade.cancel(true);
				}
				finish();
			}
		});
    }  
  
    
   
    /**
     * A new task is built for each call, because an AsyncTask instance can be executed only once.
     */
    private void upgrade(String apkUrl) {
    	upgrade = new UpgradeApp(this, pb, tv);
        upgrade.execute(apkUrl);
    }
}
