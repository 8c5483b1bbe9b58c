/*
 * Adapts one FamilyInfo to a droid4me list row in the close-friends list. It inflates
 * family_friend_item, binds it through a display-only FamilyFriendAttribues, and delegates each
 * refresh with the host activity's Handler. A click opens FriendHomeListActivity for that family,
 * passing the friend status when there is one.
 */
package com.lanvevo.meijia.activity.family;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.FriendHomeListActivity;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.FriendInfo;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.framework.SmartAdapters;

/**
 * 我的亲密朋友 wrapper
 *
 * @see com.lanvevo.meijia.model.FriendInfo
 * {@link com.lanvevo.meijia.activity.family.FamilyFriendsActivity}
 */
public class FamilyFriendWrapper extends SmartAdapters.BusinessViewWrapper<FamilyInfo> {

  /**
   * Kept as a separate reference so getFamilyInfo can expose the object passed to the constructor.
   */
  private FamilyInfo familyInfo;

  public FamilyFriendWrapper(FamilyInfo familyInfo) {
    super(familyInfo);
    this.familyInfo = familyInfo;
  }

  @Override
  protected View createNewView(Activity activity, FamilyInfo businessObjectClass) {
    // Inflated without a parent; the adapter places the view in the list.
    return activity.getLayoutInflater().inflate(R.layout.family_friend_item, null);
  }

  @Override
  protected Object extractNewViewAttributes(Activity activity, View view, FamilyInfo businessObjectClass) {
    // The display-only constructor is used, so these rows bind marryRank and have no invite
    // button.
    return new FamilyFriendAttribues(view);
  }

  /**
   * The activity is cast to Smarted to reach its Handler, so the host activity must implement
   * Smarted or a ClassCastException follows.
   */
  @Override
  protected void updateView(Activity activity, Object viewAttributes, View view, FamilyInfo businessObjectClass, int position) {
    ((FamilyFriendAttribues) viewAttributes).update(((Smarted) activity).getHandler(), activity, viewAttributes, view, businessObjectClass, position);
  }

  @Override
  public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, FamilyInfo bo, SmartAdapters.ObjectEvent objectEvent, int position) {
    if (objectEvent == SmartAdapters.ObjectEvent.Clicked) {
      Intent intent = new Intent(activity, FriendHomeListActivity.class);
      intent.putExtra("familyId", bo.id);
      // Only FriendInfo carries a status, so the "status" extra is absent for plain FamilyInfo
      // rows.
      if (bo instanceof FriendInfo) {
        intent.putExtra("status", ((FriendInfo) bo).status);
      }
      activity.startActivity(intent);
    }
    // The return value always comes from the superclass, whether or not a click was handled here.
    return super.onObjectEvent(activity, viewAttributes, view, bo, objectEvent, position);
  }

  public FamilyInfo getFamilyInfo() {
    return familyInfo;
  }
}
