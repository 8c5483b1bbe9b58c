package com.lanvevo.meijia.model;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.LanvevoMainActivity;
import com.lanvevo.meijia.activity.NotificationActivity;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;

/**
 * View holder for a notification row: who, what and when. A friend request not yet handled gets
 * an accept button and a friend suggestion a button that sends the request; both call the host
 * screen, NotificationActivity or LanvevoMainActivity.
 */
public class NotificationAtrributes {

	private final ImageView avatar;
	private final TextView name;
	private final TextView content;
	private final TextView timeStamp;
	private final Button acceptInvite;
	private final Button sendSuggest;

	public NotificationAtrributes(View view) {
		avatar = (ImageView) view.findViewById(R.id.avatar);
		name = (TextView) view.findViewById(R.id.name);
		content = (TextView) view.findViewById(R.id.content);
		timeStamp = (TextView) view.findViewById(R.id.timeStamp);
		acceptInvite = (Button) view.findViewById(R.id.acceptInvite);
		sendSuggest = (Button) view.findViewById(R.id.sendSuggest);
	}

	/**
	 * context must be the Activity that shows the row.
	 */
	public void updateView(final Context context, final Notification notification) {
		name.setText(notification.name);
		content.setText(notification.content);
		if (notification.createTime != null) {
			ViewUtils.setTimeStampTimeLine(context, timeStamp, notification.createTime);
		}
		if (!StringUtils.isEmpty(notification.avatar)) {
			ViewUtils.downloadPhoto(context, avatar, null, notification.avatar,
					((FamilySocialApplication) context.getApplicationContext()).getAccessToken(), "s120", true, true);
		}
		// Status "2" means the request or suggestion has already been handled.
		boolean open = !"2".equals(notification.status);
		if ("b".equals(notification.type) && open) {
			acceptInvite.setVisibility(View.VISIBLE);
			acceptInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (context instanceof NotificationActivity) {
						((NotificationActivity) context).acceptInvite(notification.id);
					} else {
						((LanvevoMainActivity) context).acceptInvite(notification.id);
					}
				}
			});
		} else {
			acceptInvite.setVisibility(View.GONE);
		}
		if ("f".equals(notification.type) && open) {
			sendSuggest.setVisibility(View.VISIBLE);
			sendSuggest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (context instanceof NotificationActivity) {
						((NotificationActivity) context).sendSuggest(notification);
					} else {
						((LanvevoMainActivity) context).sendSuggest(notification);
					}
				}
			});
		} else {
			sendSuggest.setVisibility(View.GONE);
		}
	}
}
