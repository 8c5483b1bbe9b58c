// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs commands on background threads. The pool grows as needed, so that a command that waits never holds back the others;
 * its threads are named "SmartCommands".
 */
public final class SmartCommands {

  private static final String TAG = "SmartCommands";

  private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(new ThreadFactory() {

    @Override
    public Thread newThread(Runnable runnable) {
      final Thread thread = new Thread(runnable, TAG);
      thread.setDaemon(true);
      return thread;
    }
  });

  private SmartCommands() {
  }

  /**
   * Runs the command on a background thread and returns at once. An exception of the command is logged.
   */
  public static void execute(final Runnable runnable) {
    THREAD_POOL.execute(new Runnable() {

      @Override
      public void run() {
        try {
          runnable.run();
        } catch (Throwable throwable) {
          Log.e(TAG, "A command failed", throwable);
        }
      }
    });
  }

  public static void execute(GuardedCommand<?> guardedCommand) {
    THREAD_POOL.execute(guardedCommand);
  }

  /**
   * A command whose failure goes to {@link #onThrowable(Throwable)}, then, unless that returns null, is reported.
   */
  public static abstract class GuardedCommand<ContextClass extends Context> implements Runnable {

    private final ContextClass context;

    protected GuardedCommand(ContextClass context) {
      this.context = context;
    }

    protected final ContextClass getContext() {
      return context;
    }

    protected abstract void runGuarded()
        throws Exception;

    /**
     * @return the throwable to report, or null when it has been dealt with
     */
    public Throwable onThrowable(Throwable throwable) {
      return throwable;
    }

    protected abstract void report(Throwable throwable);

    @Override
    public final void run() {
      try {
        runGuarded();
      } catch (Throwable throwable) {
        final Throwable reported = onThrowable(throwable);
        if (reported != null) {
          report(reported);
        }
      }
    }

  }

  /**
   * A guarded command that reports a failure by logging its warning message and toasting its display message.
   */
  public static abstract class SimpleGuardedCommand<ContextClass extends Context> extends GuardedCommand<ContextClass> {

    private final String warningLogMessage;

    private final int warningDisplayMessageResourceId;

    protected SimpleGuardedCommand(ContextClass context, String warningLogMessage, int warningDisplayMessageResourceId) {
      super(context);
      this.warningLogMessage = warningLogMessage;
      this.warningDisplayMessageResourceId = warningDisplayMessageResourceId;
    }

    @Override
    protected void report(Throwable throwable) {
      final Context context = getContext();
      ActivityController.getInstance().handleException(context, warningLogMessage,
          warningDisplayMessageResourceId == 0 ? null : context.getString(warningDisplayMessageResourceId), throwable);
    }

  }

  /**
   * A guarded command that dismisses its dialog on the UI thread when it ends, whatever happens.
   */
  public static abstract class DialogGuardedCommand extends SimpleGuardedCommand<Activity> {

    private final Dialog dialog;

    public DialogGuardedCommand(Activity activity, String warningLogMessage, int warningDisplayMessageResourceId,
        Dialog dialog) {
      super(activity, warningLogMessage, warningDisplayMessageResourceId);
      this.dialog = dialog;
    }

    protected abstract void runGuardedDialog()
        throws Exception;

    @Override
    protected final void runGuarded()
        throws Exception {
      try {
        runGuardedDialog();
      } finally {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

          @Override
          public void run() {
            if (dialog != null && dialog.isShowing()) {
              dialog.dismiss();
            }
          }
        });
      }
    }

  }

}
