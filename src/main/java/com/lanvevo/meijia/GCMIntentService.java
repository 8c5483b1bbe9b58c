/*
 * Receives push messages from Google Cloud Messaging and turns them into a status-bar
 * notification, and tells the server about registration changes. Registration and unregistration
 * go to ServerUtilities. An incoming message's four string extras pass from onMessage to
 * generateNotification, which checks them, picks a target screen by the type extra and hands a
 * PendingIntent to notify. For types a and 0 it first fetches the activity details through
 * MeijiaServices. For type a it also raises the locally cached comment count.
 */
package com.lanvevo.meijia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvevo.meijia.activity.DetailActivity;
import com.lanvevo.meijia.activity.LanvevoMainActivity;
import com.lanvevo.meijia.activity.NotificationActivity;
import com.lanvevo.meijia.gcm.ServerUtilities;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
  private static final String TAG = "GCMIntentService";

  public GCMIntentService() {
    super("YOUR_GCM_SENDER_ID");
  }

  @Override
  protected void onRegistered(Context context, String registrationId) {
    Log.i(TAG, "Device registered: regId = " + registrationId);
      // Sends the new registration id to the server with the application's current access token,
      // so the application must be a FamilySocialApplication.
      ServerUtilities.register(context, registrationId, ((FamilySocialApplication)getApplication()).getAccessToken());
  }

  @Override
  protected void onUnregistered(Context context, String registrationId) {
    Log.i(TAG, "Device unregistered");
    // No access token is passed when unregistering, unlike onRegistered.
    ServerUtilities.unregister(context, registrationId, null);
  }

  @Override
  protected void onMessage(Context context, Intent intent) {
    String content = intent.getStringExtra("content");
    String type = intent.getStringExtra("type");
    String refId = intent.getStringExtra("refId");
    String id = intent.getStringExtra("id");

    Log.i(TAG, "Received message.content=" + content + ",type=" + type + ",refId=" + refId +",id=" + id);

    // Any of these extras may be null; generateNotification checks all four with
    // StringUtils.isEmpty before doing anything else.
    generateNotification(context, content, refId, id, type);
  }

  @Override
  protected void onDeletedMessages(Context context, int total) {
    Log.i(TAG, "Received deleted messages notification");
    String message = "";
    // With an empty message and null refId, id and type, generateNotification stops at its
    // validation check, so this callback ends up only logging.
    generateNotification(context, message, null, null, null);
  }

  @Override
  public void onError(Context context, String errorId) {
    Log.i(TAG, "Received error: " + errorId);
  }

  @Override
  protected boolean onRecoverableError(Context context, String errorId) {
    Log.i(TAG, "Received recoverable error: " + errorId);
    // The base result tells the GCM library whether to retry.
    return super.onRecoverableError(context, errorId);
  }

  /**
   * Issues a notification to inform the user that server has sent a message.
   */
  private static void generateNotification(final Context context, String message, String refId, String id, String type) {
      // All four values are required; if any one is empty the method ends after a log line.
      if(StringUtils.isEmpty(type) || StringUtils.isEmpty(message) || StringUtils.isEmpty(refId) || StringUtils.isEmpty(id)){
          Log.i(TAG, "parameter invalid. type=" + type +",message=" + message +",refId=" + refId + ",id=" + id);
          return;
      }

      // Types a and 0 both open DetailActivity for the activity named by refId, and only a also
      // updates the cached comment count below. Any type other than a, 0, b or c matches no branch
      // and shows nothing.
      if(type.equals("a") || type.equals("0")){
          Intent notificationIntent = new Intent(context, DetailActivity.class);

          // The activity data is needed before notifying: if the lookup gives no result or no
          // data, no notification is shown.
          Result<ActivityInfo> result = MeijiaServices.getInstance().detailActivity(refId, ((FamilySocialApplication)context.getApplicationContext()).getAccessToken());
          if(result == null || result.getData() == null){
              Log.i(TAG, "query activity error. resultcode="+(result != null ? result.getCode() : null)+",id="+refId);
              return;
          }
          ActivityInfo actInfo = result.getData();

          // Copies selected fields of the fetched ActivityInfo into an ActivityAttr, which
          // DetailActivity receives under the ACT_OBJ extra.
          ActivityAttr as = new ActivityAttr();
          as.desc = actInfo.desc;
          as.occurTime = actInfo.occurTime;
          as.familyId = actInfo.familyId;
          as.id = actInfo.id;
          as.picPath = actInfo.picPath;
          as.name = actInfo.name;
          as.city = actInfo.city;
          as.resId = actInfo.resId;

          notificationIntent.putExtra("ACT_OBJ", as);
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          // CLEAR_TOP with SINGLE_TOP reuses a DetailActivity already on top instead of stacking a
          // new one. FLAG_UPDATE_CURRENT makes the request-code-0 PendingIntent carry this
          // message's ACT_OBJ rather than an earlier one.
          PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          notify(context, message, intent);

          if(type.equals("a")){
              // 更新本地缓存的评论数
              ActivityInfo existActInfo = ActivityInfo.query(((FamilySocialApplication)context.getApplicationContext()).getDbHelper(), actInfo.id);
              if(existActInfo != null){
                  // Example: a cached row with commCount 3 is saved back with 4; if the activity
                  // has no local row, nothing is written.
                  existActInfo.setCommCount(existActInfo.commCount+1);
                  ActivityInfo.updateActInfo(((FamilySocialApplication)context.getApplicationContext()).getDbHelper(), existActInfo);

              }
          }

      }else if(type.equals("b")){
          Intent notificationIntent = new Intent(context, NotificationActivity.class);
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          // Flags 0 here: a matching PendingIntent with request code 0 is reused as it is, and
          // this intent carries no extras.
          PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
          notify(context, message, intent);
      }else if(type.equals("c")){
          Intent notificationIntent = new Intent(context, LanvevoMainActivity.class);
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
          notify(context, message, intent);
      }

  }

    /**
     * 通知消息
     *
     * @param intent
     */
    private static void notify(final Context context, String message, PendingIntent intent) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message serves as both ticker text and content text, under the app name as title.
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);

        notification.setLatestEventInfo(context, title, message, intent);
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;

        // A fixed id of 0 means each new notification replaces the one still shown.
        notificationManager.notify(0, notification);

    }



}
