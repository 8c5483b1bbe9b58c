/*
 * Downloads a package file in the background into the app's files directory and reports percent
 * progress to a progress bar and label. It hands the file to the system installer only if its
 * package name and signing certificates match the running app. doInBackground runs the steps in
 * order: delete the old file, download, verify, then install or delete; onPostExecute then shows
 * success or failure text. Create and execute it on the UI thread, since the constructor and the
 * progress callbacks touch views.
 */
package com.lanvevo.meijia.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpgradeApp extends AsyncTask<String, Integer, Boolean> {
	/**
	 * One fixed name, so each run deletes, writes, verifies and installs the same file.
	 */
	public static final String filename = "upgrade.apk";
	public static final String TAG = "UpgradeApp";
	/**
	 * Request code given to startActivityForResult when the installer is launched.
	 */
	public final static int RQ_FINISH_INSTALL = 31201;

	private Activity context;
	private ProgressBar pb;
	/**
	 * Size in bytes reported by the server; setDownload divides by it to get the percent.
	 */
	private int contentLength;
	private TextView label;
	/**
	 * Size text such as 2000K, shown after the percent in the label.
	 */
	private String total;

	public UpgradeApp(Activity context, ProgressBar pb, TextView tv) {
		this.context = context;
		this.pb = pb;
		// Progress is published as a percentage, so the bar's range is 0 to 100.
		pb.setMax(100); // prepare percent
		label = tv;
	}

	/**
	 * 下载数据包
	 * 
	 * @param packageUrl
	 *            下载地址
	 * @param packageName
	 *            下载后的包保存在手机中的名称
	 * @return 返回已下载的字节数
	 */
	private int download(String packageUrl, String packageName) {
		int downloaded = 0;
		try {
			// 构建网络组件
			URL url = new URL(packageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
			// getContentLength returns -1 when the server sends no length.
			contentLength = conn.getContentLength();
			setTotal(contentLength);
			Log.d(TAG, "Content Length: " + contentLength);
				InputStream is = conn.getInputStream();
				FileOutputStream fos = context.openFileOutput(packageName, Context.MODE_WORLD_READABLE);
				byte[] buf = new byte[1024];
				// 开始下载
				conn.connect();
				int code = conn.getResponseCode();
				// For a status below 400 the body is copied in 1024-byte chunks, and progress is
				// published after each write.
				if (code < 400) {
					while(true) {
						int numread = is.read(buf);
						if (numread == -1) {
							break;
						}
						fos.write(buf, 0, numread);
						downloaded += numread;
						setDownload(downloaded);
					}
				}
				else {
					Toast.makeText(context, "connection overtime", Toast.LENGTH_SHORT).show();
				}
				// 完毕，关闭所有连接
				conn.disconnect();
				fos.close();
				is.close();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage());			
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} 
		// URL and I/O errors are only logged. The bytes counted before the error are still
		// returned, so an interrupted transfer can report a positive count.
		return downloaded;
	}

	/**
	 * 启动系统安装程序安装下载的包
	 */
	private void install() {
		Log.d(TAG, "install: " + UpgradeApp.filename);
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(context.getFileStreamPath(UpgradeApp.filename)), 
				"application/vnd.android.package-archive");
		context.startActivityForResult(i, RQ_FINISH_INSTALL);
		context.finish();
	}

	/**
	 * 检查下载的包与当前应用的包名和签名是否一致
	 */
	private boolean matchesInstalledPackage() {
		PackageManager pm = context.getPackageManager();
		String path = context.getFileStreamPath(UpgradeApp.filename).getAbsolutePath();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		// Rejects the file if it cannot be parsed as a package, carries no signatures, or declares
		// a package name other than this app's.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// The signatures are compared as sets, so their order does not matter, but both sides
			// must hold exactly the same certificates. One extra or one missing signature fails
			// the check.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 清理下载后未安装成功的包
	 */
	private void clean() {
		boolean ret = context.deleteFile(UpgradeApp.filename);
		Log.d(TAG, "deleteFile: " + UpgradeApp.filename + ", result=" + ret);
	}

	private void setDownload(final int downloaded) {  
		Log.d(TAG, "download: " + downloaded);
		// The percent is computed in float, then truncated: 512 of 2048 bytes gives 0.25 × 100 =
		// 25.
		publishProgress((int) (((float)downloaded/this.contentLength)*100));
    }  
	
	private void setTotal(int total) {
		// Integer division to whole kilobytes: 2048000 bytes becomes 2000K, and 1023 bytes becomes
		// 0K.
		this.total = total/1024 + "K";
	}


	@Override
	protected Boolean doInBackground(String... sUrl) {
		// 清理旧包
        clean();
		
        int downloaded = download(sUrl[0], UpgradeApp.filename);
        // Installs only when bytes arrived and the task was not cancelled. On a signature mismatch
        // the file is deleted and false is returned, so onPostExecute shows the failure text.
        if (downloaded > 0 && !isCancelled()) {
        	if (!matchesInstalledPackage()) {
        		Log.e(TAG, "package signature mismatch: " + UpgradeApp.filename);
        		clean();
        		return false;
        	}
        	install();
        	return true;
        }
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		 pb.setProgress(progress[0]); 
		 // The label reads like "25% of 2000K", joining the published percent with the total set
		 // during download.
		 label.setText(progress[0] + "% of " + total);
	}

	@Override
	protected void onPreExecute() {
		label.setText(R.string.upgrade_label_start);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) { 
			label.setText(R.string.upgrade_label_success);
        } 
        else { 
        	label.setText(R.string.upgrade_label_fail);
        } 
	}

}
