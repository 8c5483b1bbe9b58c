/*
 * Shows the signed-in user's close-friend families. onCreate prepares and installs the title bar
 * before super.onCreate runs. onFulfillDisplayObjects adds a header whose two buttons open the
 * search and invite screens. Every onResume reloads the list, and retrieveBusinessObjectsList
 * fetches the rows with the application's access token. It sets an empty-list message when the
 * server returns no rows. Analytics tracking is started in onStart and stopped in onStop.
 */
package com.lanvevo.meijia.activity.family;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.MeijiaListActivity;
import com.lanvevo.meijia.activity.family.invite.InviteFamilyActivity;
import com.lanvevo.meijia.activity.family.invite.SearchFamilyActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Family;
import com.lanvevo.meijia.model.Result;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.List;

/**
 * 我的亲密朋友 页面
 * <p/>
 * 头部按钮：查找朋友，邀请朋友
 */
public class FamilyFriendsActivity extends MeijiaListActivity implements TitleBar.TitleBarShowBackFeature {
  protected static final String TAG = FamilyFriendsActivity.class.getSimpleName();
  private FamilySocialApplication app;
  private Family mFamily;
  /**
   * Holder for the search and invite header; a new one is created each time
   * onFulfillDisplayObjects runs.
   */
  private SmartAdapters.BusinessViewHolder<Family> headerViewHolder;
  private TitleBarAttributes mTitleBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The title bar is initialised before the layout is set and installed after it, and both steps
    // happen before super.onCreate.
    TitleBar mTitleBarWrapper = new TitleBar();
    mTitleBarWrapper.initTitleBar(this);
    setContentView(R.layout.empty_list_view);

    mTitleBar = mTitleBarWrapper.installTitleBar(this);
    mTitleBar.setTitle(getString(R.string.family_friend));

    super.onCreate(savedInstanceState);
    // retrieveBusinessObjectsList reads the access token through this field.
    app = (FamilySocialApplication) getApplication();
  }

  @Override
  public void onFulfillDisplayObjects() {
    super.onFulfillDisplayObjects();
    // The header's updateView ignores its business object, so the Family passed here is never read
    // for display.
    headerViewHolder = new SmartAdapters.BusinessViewHolder<Family>(new HeaderWrapper(mFamily));
    getWrappedListView().addHeaderFooterView(true, true, headerViewHolder.getView(this));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloading on every resume makes changes made in the search or invite screens appear on
    // return.
    refreshBusinessObjectsAndDisplay();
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
  public void onSynchronizeDisplayObjects() {
    super.onSynchronizeDisplayObjects();
  }

  /**
   * Uses the family_friend_header layout and passes 0 for the type. updateView is empty because
   * the buttons are wired once in HeaderAttributes.
   */
  private final class HeaderWrapper extends SmartAdapters.SimpleBusinessViewWrapper<Family> {

    public HeaderWrapper(Family object) {
      super(object, 0, R.layout.family_friend_header);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, Family businessObject) {
      return new HeaderAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view,
                              Family businessObject, int position) {

    }
  }

  /**
   * Each button sends an analytics event before starting its screen, so every click is counted
   * even if the screen fails to open.
   */
  private final class HeaderAttributes {
    private final Button btnSearchFriend;
    private final Button btnInvateFriend;

    public HeaderAttributes(View view) {
      btnSearchFriend = (Button) view.findViewById(R.id.btnsearch_friend);
      btnInvateFriend = (Button) view.findViewById(R.id.btninvite_friend);

      btnSearchFriend.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          EasyTracker.getTracker().sendEvent("ui_action", "family_friends", "searchFriend", 0L);
          Intent intent = new Intent(FamilyFriendsActivity.this, SearchFamilyActivity.class);
          startActivity(intent);
        }
      });
      btnInvateFriend.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          EasyTracker.getTracker().sendEvent("ui_action", "family_friends", "invateFriend", 0L);
          Intent intent = new Intent(FamilyFriendsActivity.this, InviteFamilyActivity.class);
          startActivity(intent);
        }
      });
    }
  }

  @Override
  public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException {
    Result<List<FamilyFriendWrapper>> result = MeijiaServices.getInstance().listMyFamilyFriend(app.getAccessToken());
    // The message is set only for a non-null, empty list; a null list is returned as is without a
    // message.
    if (result.getData() != null && result.getData().size() <= 0) {
      setEmptyText("赶紧邀请您的亲密朋友、兄长、姐妹、表兄妹一起来玩吧，与他们一起分享您的家庭精彩瞬间", false);
    }
    // An empty list is returned unchanged, unlike MembersActivity, which returns null in that
    // case.
    return result.getData();
  }

}
