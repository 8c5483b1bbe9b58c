/*
 * Adapts one FamilyInfo to a search-result row that reuses the friend row layout with the invite
 * button shown. Each row's listener forwards the family id to SearchFamilyActivity.sendInvite, so
 * this wrapper works only inside that activity.
 */
package com.lanvevo.meijia.activity.family;

import android.app.Activity;
import android.view.View;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.family.invite.SearchFamilyActivity;
import com.lanvevo.meijia.model.FamilyInfo;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.framework.SmartAdapters;

public class FamilySearchWrapper extends SmartAdapters.BusinessViewWrapper<FamilyInfo> {
  public FamilySearchWrapper(FamilyInfo familyInfo) {
    super(familyInfo);
  }

  @Override
  protected View createNewView(Activity activity, FamilyInfo businessObjectClass) {
    return activity.getLayoutInflater().inflate(R.layout.family_friend_item, null);
  }

  @Override
  protected Object extractNewViewAttributes(Activity activity, View view, FamilyInfo businessObjectClass) {
    // A listener is needed at construction, because the invite constructor attaches it
    // immediately.
    SendInviteListener sendInviteListener = new SendInviteListener(businessObjectClass.id, activity);
    return new FamilyFriendAttribues(view, sendInviteListener);
  }

  @Override
  protected void updateView(Activity activity, Object viewAttributes, View view, FamilyInfo businessObjectClass, int position) {
    // Built again on each update, because reused rows would otherwise invite the family they were
    // first created for.
    SendInviteListener sendInviteListener = new SendInviteListener(businessObjectClass.id, activity);
    ((FamilyFriendAttribues) viewAttributes).update(((Smarted) activity).getHandler(), activity, viewAttributes, view, businessObjectClass, position, null, sendInviteListener);
  }

  public class SendInviteListener implements View.OnClickListener {

    private String familyId;
    private Activity activity;

    public SendInviteListener(String familyId, Activity activity) {
      this.familyId = familyId;
      this.activity = activity;
    }

    /**
     * Casts the activity, so any host other than SearchFamilyActivity throws ClassCastException on
     * click.
     */
    public void onClick(View v) {
      //发送邀请
      ((SearchFamilyActivity) activity).sendInvite(familyId);
    }
  }
}
