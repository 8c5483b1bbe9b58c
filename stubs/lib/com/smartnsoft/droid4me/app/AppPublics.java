// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The broadcast listeners that droid4me screens register, and the loading broadcasts.
 */
public final class AppPublics {

  /**
   * The action of the broadcasts that tell a screen that it starts or stops loading.
   */
  public static final String UI_LOADING_ACTION = "com.smartnsoft.droid4me.action.UI_LOADING";

  public static final String EXTRA_UI_LOADING = "com.smartnsoft.droid4me.extra.UI_LOADING";

  private AppPublics() {
  }

  /**
   * A broadcast receiver that a screen registers through {@link Smarted#registerBroadcastListeners(BroadcastListener[])}.
   */
  public interface BroadcastListener {

    IntentFilter getIntentFilter();

    void onReceive(Intent intent);

  }

  /**
   * Marks a screen that broadcasts the start and the end of its business objects retrieval.
   */
  public interface SendLoadingIntent {
  }

  /**
   * Counts the loading broadcasts meant for an activity and tells when it starts loading and when nothing loads any more.
   */
  public static abstract class LoadingBroadcastListener implements BroadcastListener {

    private final Activity activity;

    private final boolean restrictToActivity;

    private int counter;

    public LoadingBroadcastListener(Activity activity, boolean restrictToActivity) {
      this.activity = activity;
      this.restrictToActivity = restrictToActivity;
    }

    /**
     * Sends a loading broadcast; when addCategory, only the listeners of the given activity class get it.
     */
    public static void broadcastLoading(Context context, Class<? extends Activity> targetActivityClass, boolean isLoading,
        boolean addCategory) {
      final Intent intent = new Intent(UI_LOADING_ACTION).setPackage(context.getPackageName());
      intent.putExtra(EXTRA_UI_LOADING, isLoading);
      if (addCategory) {
        intent.addCategory(targetActivityClass.getName());
      }
      context.sendBroadcast(intent);
    }

    protected final Activity getActivity() {
      return activity;
    }

    @Override
    public IntentFilter getIntentFilter() {
      final IntentFilter intentFilter = new IntentFilter(UI_LOADING_ACTION);
      if (restrictToActivity) {
        intentFilter.addCategory(activity.getClass().getName());
      }
      return intentFilter;
    }

    @Override
    public void onReceive(Intent intent) {
      if (intent.getBooleanExtra(EXTRA_UI_LOADING, false)) {
        if (++counter == 1) {
          onLoading(true);
        }
      } else if (counter > 0 && --counter == 0) {
        onLoading(false);
      }
    }

    /**
     * Called on the UI thread when the first loading starts and when the last one ends.
     */
    protected abstract void onLoading(boolean isLoading);

  }

}
