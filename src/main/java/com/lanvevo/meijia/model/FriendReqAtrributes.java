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
 * View holder of an act_friend_request row (types "a", "b" and "c"): "<name> <desc>", the time and the avatar.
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
		String name = StringUtils.isEmpty(bo.name) ? "" : bo.name;
		text.setText(StringUtils.isEmpty(bo.desc) ? name : (name + " " + bo.desc).trim());
		if (bo.occurTime != null) {
			ViewUtils.setTimeStampTimeLine(context, timeStamp, bo.occurTime);
		}
		if (!StringUtils.isEmpty(bo.avatar)) {
			ViewUtils.downloadPhoto(context, avatar, null, bo.avatar, token, "s120", true, true);
		}
	}
}
