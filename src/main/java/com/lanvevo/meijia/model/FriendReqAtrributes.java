package com.lanvevo.meijia.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;

/**
 * View holder for a system activity row: type "a" a family was created, "b" a member joined,
 * "c" two families became friends. The row reads "<name> <what happened>" with its time.
 */
public class FriendReqAtrributes {

	private final ImageView avatar;
	private final TextView text;
	private final TextView timeStamp;

	public FriendReqAtrributes(View view) {
		avatar = (ImageView) view.findViewById(R.id.avatar);
		text = (TextView) view.findViewById(R.id.text);
		timeStamp = (TextView) view.findViewById(R.id.timeStamp);
	}

	/**
	 * For the droid4me wrapper: the row's own Activity and the signed-in token are used.
	 */
	public void update(Object viewAttributes, View view, ActivityInfo bo) {
		Context context = view.getContext();
		update(context, bo, ((FamilySocialApplication) context.getApplicationContext()).getAccessToken());
	}

	/**
	 * context must be the Activity that shows the row.
	 */
	public void update(Context context, ActivityInfo bo, String token) {
		int what;
		if ("a".equals(bo.type)) {
			what = R.string.act_family_created;
		} else if ("b".equals(bo.type)) {
			what = R.string.act_member_joined;
		} else {
			what = R.string.act_friend_made;
		}
		StringBuilder str = new StringBuilder();
		if (!StringUtils.isEmpty(bo.name)) {
			str.append(bo.name).append(" ");
		}
		str.append(context.getString(what));
		if (!StringUtils.isEmpty(bo.desc)) {
			str.append(" ").append(bo.desc);
		}
		text.setText(str.toString());
		if (bo.occurTime != null) {
			ViewUtils.setTimeStampTimeLine(context, timeStamp, bo.occurTime);
		}
		if (!StringUtils.isEmpty(bo.avatar)) {
			ViewUtils.downloadPhoto(context, avatar, null, bo.avatar, token, "s120", true, true);
		}
	}
}
