/*
 * Shows one photo full screen, with a multi-touch listener on the image view. onCreate chooses the
 * source: a "filePath" extra is displayed directly, and otherwise loadData downloads the
 * "resourceId" photo with the application's access token. The download runs inside a droid4me
 * guarded command behind a progress dialog, and the result is posted back to the UI thread for
 * display. onStart and onStop report the activity to Google Analytics.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;
import com.lanvevo.meijia.view.MulitPointTouchListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.SmartCommands;

/**
 * 查看大图
 */
public class PhotoViewActivity extends Activity {
    protected static final String TAG = PhotoViewActivity.class.getSimpleName();
    private FamilySocialApplication app;
    private ImageView imageView;
    /**
     * Read from the intent in onCreate and used only by loadData.
     */
    private String resourceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view);
        app = (FamilySocialApplication) getApplication();
        Intent intent = getIntent();
        resourceId = intent.getStringExtra("resourceId");
        imageView = (ImageView) this.findViewById(R.id.photo);
        imageView.setOnTouchListener(new MulitPointTouchListener());
        // The picker's long press sends a local file instead of a server resource.
        String filePath = intent.getStringExtra("filePath");
        // When both extras are present, the local file wins and no download is started.
        if (filePath != null) {
            ViewUtils.setImage(imageView, filePath);
        } else {
            loadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics
        EasyTracker.getInstance().activityStart(PhotoViewActivity.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Google Analytics
        EasyTracker.getInstance().activityStop(PhotoViewActivity.this);
    }

    private void loadData() {
        // This dialog is not cancelable and is also given to the guarded command, so it stays up
        // until the download returns.
        final ProgressDialog progressDialog = new ProgressDialog(PhotoViewActivity.this);
        progressDialog.setMessage(getString(R.string.wall_press_load));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this,
                "", R.string.common_press_load, progressDialog) {
            @Override
            protected void runGuardedDialog() throws Exception {
                // UI work in this body is posted through runOnUiThread, because it runs on the
                // command's worker thread.
                MeijiaServices services = MeijiaServices.getInstance();
                // The returned string is passed to ViewUtils.setImage, the same helper used for a
                // local file path.
                final String result = services.downloadPhoto(app.getAccessToken(),
                        resourceId, null, true);

                PhotoViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the result is checked, so the dialog closes on both the
                        // failure path and the success path.
                        progressDialog.dismiss();
                    }
                });
                // An empty result shows a load-failed toast and leaves the image view unchanged.
                if (StringUtils.isEmpty(result)) {
                    ToastHelper.get().toast(PhotoViewActivity.this,
                            getString(R.string.common_load_failed), Toast.LENGTH_SHORT);
                } else {
                    PhotoViewActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ViewUtils.setImage(imageView, result);
                        }
                    });
                }
            }
        });
    }
}
