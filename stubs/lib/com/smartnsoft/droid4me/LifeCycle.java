// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me;

/**
 * The steps of a screen's life: its views are looked up once, its business objects are retrieved, then the views are filled
 * once and synchronized with the business objects on each display.
 */
public interface LifeCycle {

  /**
   * Thrown when the business objects of a screen cannot be retrieved.
   */
  class BusinessObjectUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

  }

  /**
   * Marks a screen whose business objects are retrieved on a worker thread instead of the UI thread.
   */
  interface BusinessObjectsRetrievalAsynchronousPolicy {
  }

  void onRetrieveDisplayObjects();

  void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException;

  void onFulfillDisplayObjects();

  void onSynchronizeDisplayObjects();

}
