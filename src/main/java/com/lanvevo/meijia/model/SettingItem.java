package com.lanvevo.meijia.model;

import android.app.Activity;
import android.view.View;

import com.lanvevo.meijia.R;
import com.smartnsoft.droid4me.framework.SmartAdapters;

/**
 * A settings entry that holds only its display title. As a list row it shows the title in the
 * list_section layout; subclasses bind the row's views.
 */
public class SettingItem extends SmartAdapters.BusinessViewWrapper<String> {

  protected String title;

  public SettingItem(String title) {
    super(title);
    this.title = title;
  }

  public String getTitle() {
    return this.title;
  }

  @Override
  protected View createNewView(Activity activity, String title) {
    return activity.getLayoutInflater().inflate(R.layout.list_section, null);
  }

  @Override
  protected Object extractNewViewAttributes(Activity activity, View view, String title) {
    return view;
  }

  @Override
  protected void updateView(Activity activity, Object viewAttributes, View view, String title, int position) {
  }

  public interface ItemListener {
    public void itemOnClick();
  }

}
