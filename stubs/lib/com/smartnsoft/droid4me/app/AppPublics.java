// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.content.Context;

/**
 * The broadcast listeners that droid4me screens register, and the loading broadcasts. Nothing registers a listener at run
 * time (only the app's unused TitleBar.onLifeCycleEvent would), so no loading broadcast is sent.
 */
public final class AppPublics {

  private AppPublics() {
  }

  /**
   * A listener that a screen registers through {@link Smarted#registerBroadcastListeners(BroadcastListener[])}.
   */
  public interface BroadcastListener {
  }

  /**
   * Marks a screen that would broadcast the start and the end of its business objects retrieval.
   */
  public interface SendLoadingIntent {
  }

  /**
   * Is told when an activity starts loading and when nothing loads any more.
   */
  public static abstract class LoadingBroadcastListener implements BroadcastListener {

    private final Activity activity;

    public LoadingBroadcastListener(Activity activity, boolean restrictToActivity) {
      this.activity = activity;
    }

    /**
     * Sends nothing: no listener is registered.
     */
    public static void broadcastLoading(Context context, Class<? extends Activity> targetActivityClass, boolean isLoading,
        boolean addCategory) {
    }

    protected final Activity getActivity() {
      return activity;
    }

    protected abstract void onLoading(boolean isLoading);

  }

}
