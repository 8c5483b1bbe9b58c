// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * Wraps business objects with the way they are shown as list rows.
 */
public final class SmartAdapters {

  private SmartAdapters() {
  }

  /**
   * What the user did on a row.
   */
  public enum ObjectEvent {
    Clicked
  }

  /**
   * A business object with the view that shows it: the view is created by {@link #createNewView(Activity, Object)}, its
   * attributes (the looked-up child views) by {@link #extractNewViewAttributes(Activity, View, Object)} are kept as its tag,
   * and {@link #updateView(Activity, Object, View, Object, int)} binds the object to it.
   */
  public static abstract class BusinessViewWrapper<BusinessObjectClass> {

    private final BusinessObjectClass businessObject;

    public BusinessViewWrapper(BusinessObjectClass businessObject) {
      this.businessObject = businessObject;
    }

    public final BusinessObjectClass getBusinessObject() {
      return businessObject;
    }

    protected abstract View createNewView(Activity activity, BusinessObjectClass businessObject);

    protected abstract Object extractNewViewAttributes(Activity activity, View view, BusinessObjectClass businessObject);

    protected abstract void updateView(Activity activity, Object viewAttributes, View view,
        BusinessObjectClass businessObject, int position);

    /**
     * @return whether the event has been dealt with
     */
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, BusinessObjectClass businessObject,
        ObjectEvent objectEvent, int position) {
      return false;
    }

    /**
     * @return the intent to start for the event, or null
     */
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, BusinessObjectClass businessObject,
        ObjectEvent objectEvent, int position) {
      return null;
    }

    public boolean isEnabled(BusinessObjectClass businessObject) {
      return true;
    }

    public View getNewView(Activity activity) {
      final View view = createNewView(activity, businessObject);
      view.setTag(extractNewViewAttributes(activity, view, businessObject));
      return view;
    }

    public void updateView(Activity activity, View view, int position) {
      updateView(activity, view.getTag(), view, businessObject, position);
    }

    /**
     * Starts the intent that {@link #computeIntent} gives for the event, or else hands the event to
     * {@link #onObjectEvent}.
     */
    public boolean onEvent(Activity activity, View view, ObjectEvent objectEvent, int position) {
      final Intent intent = computeIntent(activity, view.getTag(), view, businessObject, objectEvent, position);
      if (intent != null) {
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
          Log.e("SmartAdapters", "No screen handles " + intent, exception);
        }
        return true;
      }
      return onObjectEvent(activity, view.getTag(), view, businessObject, objectEvent, position);
    }

  }

  /**
   * A wrapper whose view is inflated from a layout.
   */
  public static abstract class SimpleBusinessViewWrapper<BusinessObjectClass>
      extends BusinessViewWrapper<BusinessObjectClass> {

    private final int layoutResourceId;

    /**
     * @param type the kind of row; the rows here are told apart by their wrapper class
     */
    public SimpleBusinessViewWrapper(BusinessObjectClass businessObject, int type, int layoutResourceId) {
      super(businessObject);
      this.layoutResourceId = layoutResourceId;
    }

    @Override
    protected View createNewView(Activity activity, BusinessObjectClass businessObject) {
      return activity.getLayoutInflater().inflate(layoutResourceId, null);
    }

  }

  /**
   * Makes and keeps the view of a single wrapper, such as a list header.
   */
  public static class BusinessViewHolder<BusinessObjectClass> {

    private final BusinessViewWrapper<BusinessObjectClass> businessViewWrapper;

    private View view;

    public BusinessViewHolder(BusinessViewWrapper<BusinessObjectClass> businessViewWrapper) {
      this.businessViewWrapper = businessViewWrapper;
    }

    public View getView(Activity activity) {
      if (view == null) {
        view = businessViewWrapper.getNewView(activity);
        businessViewWrapper.updateView(activity, view, 0);
      }
      return view;
    }

  }

}
