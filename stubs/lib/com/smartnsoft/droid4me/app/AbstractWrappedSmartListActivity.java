// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here.
package com.smartnsoft.droid4me.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A screen whose content is a list of the {@link SmartAdapters.BusinessViewWrapper}s that
 * {@link #retrieveBusinessObjectsList()} gives. A click on a row starts the row's intent or else goes to its
 * {@link SmartAdapters.BusinessViewWrapper#onObjectEvent}. The list is a plain {@link ListView}.
 */
public abstract class AbstractWrappedSmartListActivity<AggregateClass, ListViewClass extends ViewGroup>
    extends SmartActivity<AggregateClass> {

  /**
   * The list with the views around it: the empty view over the list and the fixed headers above.
   */
  public static final class WrappedListView {

    private final ListView listView;

    private final FrameLayout listFrame;

    private final LinearLayout fixedHeaders;

    private WrappedListView(ListView listView, FrameLayout listFrame, LinearLayout fixedHeaders) {
      this.listView = listView;
      this.listFrame = listFrame;
      this.fixedHeaders = fixedHeaders;
    }

    /**
     * The view is shown instead of the list while the list has no row; it takes the place of the former one.
     */
    public void setEmptyView(View emptyView) {
      listFrame.removeView(listView.getEmptyView());
      listFrame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      listView.setEmptyView(emptyView);
    }

    /**
     * Adds a view above the rows that stays in place; the app asks only for that (onTop and fixed).
     */
    public void addHeaderFooterView(boolean onTop, boolean fixed, View view) {
      fixedHeaders.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }

  }

  private final class WrappersAdapter extends BaseAdapter {

    private List<? extends SmartAdapters.BusinessViewWrapper<?>> wrappers = Collections.emptyList();

    /**
     * The wrapper class that made each row view, so that a view is only reused for the same kind of row.
     */
    private final Map<View, Class<?>> viewMakers = new WeakHashMap<View, Class<?>>();

    @Override
    public int getCount() {
      return wrappers.size();
    }

    @Override
    public Object getItem(int position) {
      return wrappers.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public boolean isEnabled(int position) {
      final SmartAdapters.BusinessViewWrapper wrapper = wrappers.get(position);
      return wrapper.isEnabled(wrapper.getBusinessObject());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final SmartAdapters.BusinessViewWrapper<?> wrapper = wrappers.get(position);
      View view = convertView;
      if (view == null || viewMakers.get(view) != wrapper.getClass()) {
        view = wrapper.getNewView(AbstractWrappedSmartListActivity.this);
        viewMakers.put(view, wrapper.getClass());
      }
      wrapper.updateView(AbstractWrappedSmartListActivity.this, view, position);
      return view;
    }

  }

  private final WrappersAdapter adapter = new WrappersAdapter();

  private WrappedListView wrappedListView;

  private volatile List<? extends SmartAdapters.BusinessViewWrapper<?>> retrievedWrappers = Collections.emptyList();

  /**
   * Called during the retrieval of the business objects, on a worker thread under the asynchronous policy.
   *
   * @return the rows of the list; null stands for none
   */
  public abstract List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException;

  public final WrappedListView getWrappedListView() {
    return wrappedListView;
  }

  /**
   * Makes the list and sets it as the content of the activity, which keeps the custom title that the activity installed.
   */
  @Override
  public void onRetrieveDisplayObjects() {
    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    final LinearLayout fixedHeaders = new LinearLayout(this);
    fixedHeaders.setOrientation(LinearLayout.VERTICAL);
    final FrameLayout listFrame = new FrameLayout(this);
    final ListView listView = new ListView(this);
    listFrame.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(fixedHeaders, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(listFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final int index = position - listView.getHeaderViewsCount();
        if (index >= 0 && index < adapter.getCount()) {
          adapter.wrappers.get(index).onEvent(AbstractWrappedSmartListActivity.this, view,
              SmartAdapters.ObjectEvent.Clicked, index);
        }
      }
    });
    wrappedListView = new WrappedListView(listView, listFrame, fixedHeaders);
    setContentView(root);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException {
    final List<? extends SmartAdapters.BusinessViewWrapper<?>> wrappers = retrieveBusinessObjectsList();
    retrievedWrappers = wrappers == null ? Collections.<SmartAdapters.BusinessViewWrapper<?>>emptyList() : wrappers;
  }

  @Override
  public void onFulfillDisplayObjects() {
  }

  /**
   * Shows the rows of the last retrieval.
   */
  @Override
  public void onSynchronizeDisplayObjects() {
    adapter.wrappers = retrievedWrappers;
    adapter.notifyDataSetChanged();
  }

}
