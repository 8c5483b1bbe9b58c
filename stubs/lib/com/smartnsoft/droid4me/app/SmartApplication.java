// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.app.Application;

/**
 * The application of a droid4me program: it registers the program's redirector, then lets the program
 * initialize itself in {@link #onCreateCustom()}, before any activity is created.
 */
public abstract class SmartApplication extends Application {

  /**
   * The texts that droid4me shows on errors. This replacement always shows its own plain texts, so it needs none.
   */
  protected static final class I18N {
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    ActivityController.getInstance().register(getActivityRedirector());
    onCreateCustom();
  }

  protected void onCreateCustom() {
  }

  protected abstract I18N getI18N();

  protected abstract String getLogReportRecipient();

  /**
   * Not asked: no life-cycle event is sent (see {@link ActivityController.Interceptor}).
   */
  protected ActivityController.Interceptor getInterceptor() {
    return null;
  }

  protected ActivityController.Redirector getActivityRedirector() {
    return null;
  }

}
