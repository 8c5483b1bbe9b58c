package com.lanvevo.meijia.model;

/**
 * A settings entry that holds only its display title.
 */
public class SettingItem {

  protected String title;

  public SettingItem(String title) {
    this.title = title;
  }

  public String getTitle() {
    return this.title;
  }

  public interface ItemListener {
    public void itemOnClick();
  }

}
