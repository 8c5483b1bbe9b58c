/*
 * Lists the signed-in user's family members. onCreate installs a title bar whose extra button
 * opens InviteMemberActivity, then calls super.onCreate. Each onResume reloads the rows through
 * retrieveBusinessObjectsList, which fetches them with the application's access token. For an
 * empty result it sets a message and returns null. Analytics tracking is started in onStart and
 * stopped in onStop.
 */
package com.lanvevo.meijia.activity.family;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.MeijiaListActivity;
import com.lanvevo.meijia.activity.family.invite.InviteMemberActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Result;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.List;

/**
 * 家庭成员列表页面
 */
public class MembersActivity extends MeijiaListActivity implements TitleBar.TitleBarShowBackFeature, View.OnClickListener {
  protected static final String TAG = MembersActivity.class.getSimpleName();
  private FamilySocialApplication app;
  private TitleBarAttributes mTitleBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The title bar is prepared before the layout is set and configured after it, all before
    // super.onCreate.
    TitleBar mTitleBarWrapper = new TitleBar();
    mTitleBarWrapper.initTitleBar(this);
    setContentView(R.layout.empty_view_members);

    mTitleBar = mTitleBarWrapper.installTitleBar(this);
    mTitleBar.setShowTitleNext(getString(R.string.famaily_add_member), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MembersActivity.this, InviteMemberActivity.class);
        startActivity(intent);
      }
    });
    mTitleBar.setTitle(getString(R.string.title_bar_title_family_member_list));

    super.onCreate(savedInstanceState);
    // retrieveBusinessObjectsList reads the access token through this field.
    app = (FamilySocialApplication) getApplication();
  }

  @Override
  public void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  @Override
  public void onFulfillDisplayObjects() {
    super.onFulfillDisplayObjects();
  }

  @Override
  public void onSynchronizeDisplayObjects() {
    super.onSynchronizeDisplayObjects();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloading on every resume shows members added or edited in the invite and edit screens.
    refreshBusinessObjectsAndDisplay();
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException {
    Result<List<FamilyMembersWrapper>> result = MeijiaServices.getInstance().listMyFamilyMember(app.getAccessToken());
    // Three outcomes: rows are returned when present; an empty list sets the message and yields
    // null; null data yields null with no message.
    if (result.getData() != null) {
      if (result.getData().size() > 0) {
        return result.getData();
      } else {
        setEmptyText(getString(R.string.family_add_member_toast), false);
      }
    }
    return null;
  }

}
