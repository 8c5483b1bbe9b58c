// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.smartnsoft.droid4me.LifeCycle;

/**
 * An activity that runs the {@link LifeCycle} steps: {@link #onRetrieveDisplayObjects()} in onCreate, then on the first
 * resume the retrieval of the business objects (on a worker thread under
 * {@link LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy}), then on the UI thread {@link #onFulfillDisplayObjects()}
 * once and {@link #onSynchronizeDisplayObjects()}; later resumes only synchronize. Nothing here touches the window before
 * the subclass does.
 */
public abstract class SmartActivity<AggregateClass>
    extends Activity
    implements Smarted<AggregateClass>, LifeCycle {

  private final Handler handler = new Handler();

  private final Object retrievalLock = new Object();

  private AggregateClass aggregate;

  private boolean resumedOnce;

  private boolean fulfilled;

  private final Runnable display = new Runnable() {

    @Override
    public void run() {
      if (isFinishing()) {
        return;
      }
      if (!fulfilled) {
        fulfilled = true;
        onFulfillDisplayObjects();
      }
      onSynchronizeDisplayObjects();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (ActivityController.getInstance().needsRedirection(this)) {
      return;
    }
    onRetrieveDisplayObjects();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (isFinishing()) {
      return;
    }
    if (!resumedOnce) {
      resumedOnce = true;
      refreshBusinessObjectsAndDisplay();
    } else if (fulfilled) {
      onSynchronizeDisplayObjects();
    }
  }

  /**
   * Retrieves the business objects again, on a worker thread under the asynchronous policy, then synchronizes the display
   * (and fulfills it first if that has not been done yet) on the UI thread. A failed retrieval is reported and leaves the
   * display as it is.
   */
  public void refreshBusinessObjectsAndDisplay() {
    if (this instanceof LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy) {
      SmartCommands.execute(new Runnable() {

        @Override
        public void run() {
          if (retrieveBusinessObjects()) {
            runOnUiThread(display);
          }
        }
      });
    } else if (retrieveBusinessObjects()) {
      display.run();
    }
  }

  private boolean retrieveBusinessObjects() {
    synchronized (retrievalLock) {
      try {
        onRetrieveBusinessObjects();
        return true;
      } catch (Throwable throwable) {
        ActivityController.getInstance().handleException(this, "Cannot retrieve the business objects of " + getClass().getName(),
            "数据加载失败", throwable);
        return false;
      }
    }
  }

  @Override
  public AggregateClass getAggregate() {
    return aggregate;
  }

  @Override
  public void setAggregate(AggregateClass aggregate) {
    this.aggregate = aggregate;
  }

  @Override
  public Handler getHandler() {
    return handler;
  }

  @Override
  public void registerBroadcastListeners(AppPublics.BroadcastListener[] broadcastListeners) {
  }

}
