// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.app.Activity;

/**
 * Shows and hides a progress indicator on behalf of an activity.
 */
public abstract class ProgressHandler {

  protected abstract void show(Activity activity, Object progressExtra);

  protected abstract void dismiss(Activity activity, Object progressExtra);

}
