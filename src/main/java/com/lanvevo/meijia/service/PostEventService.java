/*
 * Posts a new activity to the server on an IntentService worker thread, which takes intents one at
 * a time. The post uses either a form and image URI list from the extras, or the saved draft named
 * by draftId. Without images it posts once and reports the result in a toast. With images it shows
 * an in-progress status-bar notice and writes thumbnails to the temp dir. It then posts and
 * replaces the notice with a done notice that opens DetailActivity, or a failed notice that can
 * retry through RetryTaskActivity. On success it broadcasts EVENT_DATA_CHANGED_ACTION and deletes
 * the current family's draft; toasts are posted through mHandler so they run on the main thread.
 */
package com.lanvevo.meijia.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.DetailActivity;
import com.lanvevo.meijia.activity.RetryTaskActivity;
import com.lanvevo.meijia.model.ActDraft;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.DateUtils;
import com.lanvevo.meijia.utils.ImageUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostEventService extends IntentService {

    /**
     * Broadcast after each successful post so listeners can reload activity data.
     */
    public static final String EVENT_DATA_CHANGED_ACTION = "com.lanvevo.meijia.EVENT_DATA_CHANGED";
    protected String TAG = PostEventService.class.getSimpleName();

    private NotificationManager notificationManager;

    private MeijiaServices services;
    private Handler mHandler; 

    /**
     * "postService" names the worker thread; services is the shared MeijiaServices singleton,
     * fetched once here.
     */
    public PostEventService() {
        super("postService");
        services = MeijiaServices.getInstance();
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A Handler made with no arguments binds to the looper of the thread running onCreate, the
        // main thread, so runnables posted from onHandleIntent run there.
        mHandler = new Handler();
    }
    
    /**
     * 选择的图片地址不为空，会显示状态栏
     * @return
     */
    protected boolean isNeedSendNotifaction(List<String> selectImageUrl){
        // True when at least one image URL is given; an empty list means a plain post with only a
        // toast.
        return selectImageUrl.size() > 0;
    }

    /**
     * 
     * @param notificationManager
     * @param notificationIntent
     * @param activityDesc
     * @param sendStatus
     * @param notifationId
     * @param autoCancle 点击后notification是否自动消失，发送完成后为true，表示发送完成后自动消失。
     */
    private void sendNotify(NotificationManager notificationManager, Intent notificationIntent,
            String activityDesc, String sendStatus, int notifationId, boolean autoCancle) {
        // Builds the notice from the custom R.layout.notification view showing the description,
        // status and current HH:mm time; calling notify again with the same ID replaces the shown
        // notice.
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        Notification notification = new Notification();
        notification.when = when;
        notification.icon = icon;

		// setFlags overwrites any flags the caller already set on the intent.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take
		// this intent's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.title, getString(R.string.nofifation_title));
        contentView.setTextViewText(R.id.text, activityDesc);
        contentView.setTextViewText(R.id.status, sendStatus);
        contentView.setTextViewText(R.id.time, DateUtils.formatDate(new Date(), "HH:mm"));
        notification.contentView = contentView;
        
        // Only final notices auto-cancel; the in-progress notice stays until it is replaced.
        if (autoCancle) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;// 开启这个flag可以在点击状态栏后自动消失
        }
        notificationManager.notify(notifationId, notification);
    }

    /**
     * 创建缩略图
     * @param selectImageUrl
     * @return
     */
    private List<File> createFileList(List<String> selectImageUrl){
        // Each URL is turned into a file path; files that do not exist are skipped, so the result
        // can be shorter than the input or empty. Each existing file is scaled with the value 800
        // into a new jpg in the temp dir, named after the current milliseconds.
        List<File> fileList = new ArrayList<File>();
        // 生成缩略图
        for (String url : selectImageUrl) {
            String path = Uri.parse(url).getPath();
            File file = new File(path);
            if (file.exists()) {
				String targetFilePath = Constants.MeijiaFiles.MEIJIA_PHOTO_TMP_DIR
						+ String.valueOf(System.currentTimeMillis()) + ".jpg";
                File targetFile = new File(targetFilePath);
                ImageUtils.createThumbnailToFile(path, targetFile, 800);
                fileList.add(targetFile);
            }
        }
        return fileList;
    }
    
    private void deleteTempFiles(){
		// Deletes every entry in the temp dir, not only the files made for this post; listFiles
		// gives null when the dir is missing, and then nothing happens.
		File temp = new File(Constants.MeijiaFiles.MEIJIA_PHOTO_TMP_DIR);
		File[] tempFiles = temp.listFiles();
		if(tempFiles != null){
			for (File file : tempFiles) {
				file.delete();
			}
		}
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "service start ...");
        // Whole seconds cast to int, e.g. 12345678 ms gives 12345; the in-progress and final
        // notices share this ID so the final one replaces the first.
        int notifationId = (int) (System.currentTimeMillis() / 1000);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            // Callers supply POST_SERVICE_DATA and activityFormList, or a retry (RetryTaskActivity)
            // the id of the saved draft; neither is checked.
            ActivityInfo.ActivityCreateForm activityForm = (ActivityInfo.ActivityCreateForm) bundle.get("POST_SERVICE_DATA");

            @SuppressWarnings("unchecked")
            List<String> selectImageUrl = (List<String>) bundle.getSerializable("activityFormList");
            String draftId = bundle.getString("draftId");
            // For a draft the form from the extras is discarded: the draft's form is used with
            // type set to "0", along with the draft's image list.
            if (draftId != null) {
                ActDraft draft = services.getActDraft((FamilySocialApplication) getApplication());
                // Already sent, or replaced by a newer draft: nothing to post.
                if (draft == null || !draftId.equals(draft.id)) {
                    return;
                }
                activityForm = draft.getActivityForm();
                activityForm.setType("0");
                selectImageUrl = draft.getImageList();
            }
            String desc = activityForm.getDesc();

            // The branch depends only on the URL list being non-empty, even if createFileList
            // later finds none of the files.
            boolean isNeedSendNotifaction = isNeedSendNotifaction(selectImageUrl);
            
            if(isNeedSendNotifaction){
            	mHandler.post(new DisplayToast(getString(R.string.waiting_send_picture)));
            }

            if (!isNeedSendNotifaction) { // 没有图片
                // Blocking network call on the worker thread; success means the result carries
                // data.
                Result<ActivityInfo> result = services.createActivity(activityForm,
                		((FamilySocialApplication) getApplication()).getAccessToken());

				boolean resultSucc = result.getData() != null;

				String msg = getString(R.string.send_status_failed);
				if (resultSucc) {
					msg = getString(R.string.send_status_done);
					sendBroadcast(new Intent(EVENT_DATA_CHANGED_ACTION));
					// The draft is deleted only on success, so after a failure it stays available
					// for a later retry.
					ActivityInfo
							.deleteActDraft(((FamilySocialApplication) getApplication()).getCurFamily().id, ((FamilySocialApplication) getApplication()).getDbHelper());
				}

                // 提示发送结果
                mHandler.post(new DisplayToast(msg));

            } else {
                // Starts with no target and is reused for the failure notice, where it gets
                // RetryTaskActivity only if a draft exists.
                Intent notificationIntent = new Intent();
                String activityDesc;
                if (StringUtils.isEmpty(desc)) {
                    activityDesc = getString(R.string.default_send_message);
                } else {
					activityDesc = desc;
                }
                // 显示正在发送状态栏
                sendNotify(notificationManager, notificationIntent, activityDesc,
                		getString(R.string.send_status_doing), notifationId, false);

                // 生成缩略图
                List<File> fileList = createFileList(selectImageUrl);
                // The thumbnails, not the original images, are attached to the form that gets
                // uploaded.
                activityForm.setFileList(fileList);

                Result<ActivityInfo> result = services.createActivity(activityForm,
                ((FamilySocialApplication) getApplication()).getAccessToken());
                ActivityInfo data = result.getData();
				if (data != null) {
					ActivityAttr as = new ActivityAttr();
					as.desc = data.desc;
					as.familyId = data.familyId;
					as.occurTime = data.occurTime;
					// Same picPath pattern as elsewhere: photo dir + avatar + "_s120".
					as.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR
							+ data.avatar + "_" + "s120";

					as.id = data.id;
					as.name = data.name;
					as.city = data.city;
					as.resId = data.resId;
					as.address = data.address;

                    Intent detailIntent = new Intent(this, DetailActivity.class);
                    detailIntent.putExtra("ACT_OBJ", as);
					detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Replaces the in-progress notice under the same ID; tapping it opens the new
                    // activity's detail screen.
                    sendNotify(notificationManager, detailIntent, activityDesc,
                    		getString(R.string.send_status_done), notifationId, true);
					sendBroadcast(new Intent(EVENT_DATA_CHANGED_ACTION));

                    // 提示发送成功
					String msg = getString(R.string.send_status_done);
                    mHandler.post(new DisplayToast(msg));

                    // Temp thumbnails are removed only on success; after a failure they stay in
                    // the temp dir.
                    deleteTempFiles();
			ActivityInfo.deleteActDraft(((FamilySocialApplication) getApplication()).getCurFamily().id, ((FamilySocialApplication) getApplication()).getDbHelper());
	            } else {
					// The failure notice replaces the in-progress notice under the same ID; tapping
					// it posts the saved draft again.
					ActDraft draft = services.getActDraft((FamilySocialApplication) getApplication());
					if (draft != null) {
						notificationIntent.setClass(this, RetryTaskActivity.class).putExtra("draftId", draft.id);
					}
					sendNotify(notificationManager, notificationIntent, activityDesc,
	    					getString(R.string.send_status_failed), notifationId, true);
                }
				}
        }

    }

    /**
     * Runnable posted to mHandler so Toast.makeText runs on the main thread; it uses the
     * application context.
     */
    private class DisplayToast implements Runnable {
        String mText;

        public DisplayToast(String text) {
            mText = text;
        }

        public void run() {
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
        }

    }
}
