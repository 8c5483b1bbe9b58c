/*
 * Adapts one UserInfo to a row in the family-member list. It inflates family_member_item, binds it
 * through FamilyMembersAttribues and refreshes it with the host activity's Handler. A click
 * anywhere on the row opens EditMemberActivity for that member.
 */
package com.lanvevo.meijia.activity.family;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.model.UserInfo;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.framework.SmartAdapters;

public class FamilyMembersWrapper extends SmartAdapters.BusinessViewWrapper<UserInfo> {
  public FamilyMembersWrapper(UserInfo user) {
    super(user);
  }

  @Override
  protected View createNewView(Activity activity, UserInfo bo) {
    return activity.getLayoutInflater().inflate(R.layout.family_member_item, null);
  }

  @Override
  protected Object extractNewViewAttributes(Activity activity, View view, UserInfo businessObjectClass) {
    return new FamilyMembersAttribues(view);
  }

  /**
   * The cast means the host activity must implement Smarted.
   */
  @Override
  protected void updateView(Activity activity, Object viewAttributes, View view, UserInfo bo, int position) {
    ((FamilyMembersAttribues) viewAttributes).update(((Smarted) activity).getHandler(), activity, viewAttributes, view, bo, position);
  }

  @Override
  public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, UserInfo bo, SmartAdapters.ObjectEvent objectEvent, int position) {
    // A whole-row click always opens the editor, even for "W" members, whose birthday line opens
    // the invite screen instead.
    if (SmartAdapters.ObjectEvent.Clicked == objectEvent) {
      Intent intent = new Intent(activity, EditMemberActivity.class);
      intent.putExtra("userId", bo.id);
      activity.startActivity(intent);
    }
    // The result always comes from the superclass.
    return super.onObjectEvent(activity, viewAttributes, view, bo, objectEvent, position);
  }
}
