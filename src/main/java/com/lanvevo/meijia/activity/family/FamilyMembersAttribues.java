/*
 * Holds the widgets of one family-member row and fills them from a UserInfo: nickname, avatar and
 * a role name from RoleUtil. The birthday line doubles as an action. For a member with status "W"
 * it shows a retry-invite prompt that opens InviteMemberActivity in its send step. Otherwise it
 * shows age and days until the birthday, or a hint when no birthday is known, and opens
 * EditMemberActivity.
 */
package com.lanvevo.meijia.activity.family;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.RoleUtil;
import com.lanvevo.meijia.activity.family.invite.InviteMemberActivity;
import com.lanvevo.meijia.model.UserInfo;
import com.lanvevo.meijia.utils.DateUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.ViewUtils;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * member item view
 *
 * @see com.lanvevo.meijia.activity.family.FamilyMembersWrapper
 */
public class FamilyMembersAttribues {
  protected static final String TAG = FamilyMembersAttribues.class.getSimpleName();

  private TextView name;
  private TextView role;
  private ImageView avatar;
  private TextView birthday;

  public FamilyMembersAttribues(View view) {
    name = (TextView) view.findViewById(R.id.name);
    role = (TextView) view.findViewById(R.id.role);
    avatar = (ImageView) view.findViewById(R.id.avatar);
    birthday = (TextView) view.findViewById(R.id.birthday);
  }

  /**
   * Listeners are created on every call, so a reused row always acts on the member it currently
   * shows.
   */
  public void update(Handler handler, Activity activity, Object viewAttributes, View view, UserInfo member, int position) {
    name.setText(member.nickName);
    // a reused row shows its default (none) until this one's picture arrives
    avatar.setImageDrawable(null);
    ViewUtils.downloadPhoto(activity, avatar, null, member.picture, ((FamilySocialApplication) activity.getApplication()).getAccessToken(), "s120", true, true);
    role.setText(RoleUtil.getNameForRole(member.familyRole));

    // Compared from the literal side, so a null status falls through to the birthday branch
    // instead of throwing.
    if ("W".equals(member.status)) {
      birthday.setText(R.string.retry_send_invite);
      birthday.setOnClickListener(new ReTryListener(activity, member.id));
    } else {
      if (member.birthday != null) {
        // The sign is dropped, so a result of -3 and one of 3 both show as 3 days.
        int days = Math.abs(DateUtils.getRemindDaysForBirthday(member.birthday));
        int age = 0;
        // If getAge throws, age stays 0 and the error is logged and sent to analytics as
        // non-fatal, so the row still renders.
        try {
          age = DateUtils.getAge(member.birthday);
        } catch (Exception e) {
          Log.e(TAG, "", e);
          EasyTracker.getTracker().sendException(e.getMessage(), false);
        }
        // The format string takes age first, then days, for example 30 and 12.
        birthday.setText(activity.getResources().getString(R.string.birthday_remind, age, days));
      } else {
        // The text is cleared so the hint becomes visible, and a reused row cannot keep the
        // previous member's birthday.
        birthday.setText(null);
        birthday.setHint(R.string.birthday_remind_hint);
      }
      birthday.setOnClickListener(new EditMemberListener(activity, member.id));
    }

  }

  /**
   * 编辑已经认证了 家庭成员页面
   */
  class EditMemberListener implements View.OnClickListener {

    private String userId;
    private Activity activity;

    public EditMemberListener(Activity activity, String userId) {
      this.userId = userId;
      this.activity = activity;
    }

    /**
     * Opens the member editor, passing the id under "userId".
     */
    public void onClick(View v) {
      Intent intent = new Intent(activity, EditMemberActivity.class);
      intent.putExtra("userId", userId);
      activity.startActivity(intent);
    }
  }

  /**
   * 没有注册的用户，重新发送邀请信息
   */
  class ReTryListener implements View.OnClickListener {

    private String userId;
    private Activity activity;

    public ReTryListener(Activity activity, String userId) {
      this.userId = userId;
      this.activity = activity;
    }

    /**
     * The "step" extra set to "send" and the member id under "userId" are both passed to
     * InviteMemberActivity.
     */
    public void onClick(View v) {
      Intent intent = new Intent(activity, InviteMemberActivity.class);
      intent.putExtra("step", "send");
      intent.putExtra("userId", userId);
      activity.startActivity(intent);
    }
  }
}
