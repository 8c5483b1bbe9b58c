// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.os.Handler;

/**
 * What a droid4me screen offers to the code that decorates it.
 */
public interface Smarted<AggregateClass> {

  AggregateClass getAggregate();

  void setAggregate(AggregateClass aggregate);

  /**
   * Registers nothing: no broadcast is sent to the listeners (see {@link AppPublics}).
   */
  void registerBroadcastListeners(AppPublics.BroadcastListener[] broadcastListeners);

  /**
   * @return a handler bound to the UI thread
   */
  Handler getHandler();

}
