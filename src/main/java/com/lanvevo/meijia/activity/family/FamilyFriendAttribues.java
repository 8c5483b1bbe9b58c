/*
 * Holds the widgets of one friend-family list row and fills them from a FamilyInfo. The first
 * constructor binds name, avatar and the marriage-rank text. The second binds name and avatar,
 * shows the invite button and attaches a click listener to it. The six-argument update writes the
 * name, reloads the avatar and, for FriendInfo objects only, writes either a pending notice or a
 * rank label. The listener-taking update rebinds the invite button before delegating to it.
 */
package com.lanvevo.meijia.activity.family;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.FriendInfo;
import com.lanvevo.meijia.utils.DateUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;

/**
 * 我的亲密朋友 attributes
 *
 * @see com.lanvevo.meijia.activity.family.FamilyFriendWrapper
 */
public class FamilyFriendAttribues {
  protected static final String TAG = FamilyMembersAttribues.class.getSimpleName();

  private TextView name;
  private ImageView avatar;
  /**
   * Looked up only by the first constructor and stays null for rows built with the invite
   * constructor.
   */
  private TextView marryRank;
  /**
   * Looked up only by the invite constructor, so it is null for display-only rows; the
   * listener-taking update checks for that.
   */
  private Button sendInvite;

  public FamilyFriendAttribues(View view) {
    name = (TextView) view.findViewById(R.id.name);
    avatar = (ImageView) view.findViewById(R.id.avatar);
    marryRank = (TextView) view.findViewById(R.id.marryRank);
  }

  public FamilyFriendAttribues(View view, View.OnClickListener sendInviteListener) {
    name = (TextView) view.findViewById(R.id.name);
    avatar = (ImageView) view.findViewById(R.id.avatar);
    sendInvite = (Button) view.findViewById(R.id.sendInvite);
    // Shown explicitly, so only rows built with a listener display the invite button.
    sendInvite.setVisibility(View.VISIBLE);
    sendInvite.setOnClickListener(sendInviteListener);
  }

  /**
   * Reads only activity, bo and the avatar and text widgets; handler, viewAttributes, view and
   * position are accepted but not used here.
   */
  public void update(Handler handler, Activity activity, Object viewAttributes, View view, FamilyInfo bo, int position) {
    name.setText(bo.name);
    // a reused row shows its default (none) until this one's picture arrives
    avatar.setImageDrawable(null);
    // The photo is requested with the application's current access token, and the remaining
    // arguments are passed through unchanged.
    ViewUtils.downloadPhoto(activity, avatar, null, bo.picture, ((FamilySocialApplication) activity.getApplication())
        .getAccessToken(), "s120", true, true);
    // Plain FamilyInfo objects skip this block, so marryRank keeps whatever text the row had
    // before.
    if (bo instanceof FriendInfo) {
      // Status "W" replaces the rank line with the pending-confirmation string instead of a
      // date-based label.
      if (((FriendInfo) bo).status.equals("W")) {
        marryRank.setText(R.string.wait_besure);
      } else {
        String marryLabel = DateUtils.getMarryRankLabel(activity, bo.marriedDate, R.string.friend_marry_rank_label);
        // When DateUtils yields no label, the rank string is formatted with the count alone;
        // otherwise the label and the count both fill family_friend_marry_rank.
        if (StringUtils.isEmpty(marryLabel)) {
          marryRank.setText(activity.getResources().getString(R.string.friend_marry_rank_label, bo.count));
        } else {
          marryRank.setText(activity.getResources().getString(R.string.family_friend_marry_rank, marryLabel, bo.count));
        }
      }
    }

  }

  /**
   * Rows are reused for other items, so the invite listener is reattached on every update to
   * target the current object; type is not read.
   */
  protected void update(Handler handler, Activity activity, Object viewAttributes, View view, FamilyInfo businessObjectClass, int position, String type, View.OnClickListener sendInviteListener) {
    if (sendInvite != null) {
      sendInvite.setOnClickListener(sendInviteListener);
    } else {
      // Reached when the row was built with the display-only constructor; the listener is dropped
      // and the update still runs.
      Log.e(TAG, "设置listener异常");
    }
    this.update(handler, activity, viewAttributes, view, businessObjectClass, position);
  }
}
