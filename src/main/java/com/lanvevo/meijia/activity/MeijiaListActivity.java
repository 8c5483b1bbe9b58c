/*
 * Base list screen on the droid4me wrapped list: it installs an empty-list view with a message and
 * spinner, supplies no business objects of its own, and reports start and stop to Google
 * Analytics.
 */
package com.lanvevo.meijia.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.lanvevo.meijia.view.KeyboardListenerListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.AbstractWrappedSmartListActivity;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.List;

public class MeijiaListActivity
    extends AbstractWrappedSmartListActivity<TitleBarAggregate, KeyboardListenerListView>
    implements AppPublics.SendLoadingIntent, View.OnClickListener, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy {

  protected static final String TAG = MeijiaListActivity.class.getSimpleName();

  protected View loadingView;

  /**
   * The view that allows to display the "empty list"/"loading list" text.
   */
  private TextView emptyText;

  /**
   * The loading progress bar.
   */
  private ProgressBar progress;

  protected View mapAction;

  protected View newsAction;

  protected View contactsAction;

  protected View eventsAction;

  protected View messagesAction;

  protected boolean fromCache = true;

  /**
   * @see AbstractWrappedSmartListActivity#onRetrieveDisplayObjects()
   */
  @Override
  public void onRetrieveDisplayObjects() {
    super.onRetrieveDisplayObjects();
    // Inflated after super has built the list and set as its empty view, so it appears whenever
    // the list has no rows.
    loadingView = getLayoutInflater().inflate(R.layout.empty_list_view, null);
    emptyText = (TextView) loadingView.findViewById(R.id.emptyText);
    progress = (ProgressBar) loadingView.findViewById(R.id.progress);
    getWrappedListView().setEmptyView(loadingView);
  }

  public void onClick(View view) {
  }

  /**
   * Shows the text with the spinner hidden.
   */
  protected final void setEmptyText(final String text) {
    setEmptyText(text, false);
  }

  /**
   * Posts to the UI thread, so it can be called from background retrieval. showProgress shows or hides
   * the spinner.
   */
  protected final void setEmptyText(final String text, final boolean showProgress) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        emptyText.setText(text);
        progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException {
    // Returns null, so no business objects are supplied at this level.
    return null;
  }
  
  @Override
  public void onStart() {
    // Each onStart pairs with the activityStop call in onStop for analytics session tracking.
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

}
