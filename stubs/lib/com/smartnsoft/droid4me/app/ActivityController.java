// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Holds the application's redirector, which {@link SmartApplication} registers, and reports the errors of the screens and
 * commands.
 */
public final class ActivityController {

  /**
   * Would be told of the steps in the life of a droid4me activity; the app's interceptor does nothing, so none is sent.
   */
  public interface Interceptor {

    enum InterceptorEvent {
    }

    void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event);

  }

  /**
   * Tells which screen must be shown instead of the given one, or null to let it run.
   */
  public interface Redirector {

    Intent getRedirection(Activity activity);

  }

  /**
   * Marks an activity that is never redirected.
   */
  public interface EscapeToRedirector {
  }

  /**
   * The extra of the redirection intent that holds the intent of the activity which was left.
   */
  public static final String CALLING_INTENT = "com.smartnsoft.droid4me.callingIntent";

  private static final String TAG = "ActivityController";

  private static final ActivityController INSTANCE = new ActivityController();

  private Redirector redirector;

  private ActivityController() {
  }

  public static ActivityController getInstance() {
    return INSTANCE;
  }

  void register(Redirector redirector) {
    this.redirector = redirector;
  }

  /**
   * Starts the screen that the redirector gives instead of the activity and finishes the activity.
   *
   * @return whether the activity was redirected
   */
  boolean needsRedirection(Activity activity) {
    if (redirector == null || activity instanceof EscapeToRedirector) {
      return false;
    }
    final Intent redirection = redirector.getRedirection(activity);
    if (redirection == null) {
      return false;
    }
    redirection.putExtra(CALLING_INTENT, activity.getIntent());
    activity.startActivity(redirection);
    activity.finish();
    return true;
  }

  /**
   * Logs the error and, when there is a message for the user, toasts it on the UI thread. Callable from any thread.
   */
  void handleException(final Context context, String logMessage, final CharSequence displayMessage, Throwable throwable) {
    Log.e(TAG, logMessage, throwable);
    if (displayMessage != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {

        @Override
        public void run() {
          Toast.makeText(context, displayMessage, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

}
