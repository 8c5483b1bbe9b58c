/*
 * Binds one feed row's views to the data of an ActivityInfo. The constructor looks up the row's
 * views once and gives the photo grid a GridPhotoAdapter, which starts empty, and the caller's
 * item click listener. update is then called each time the row shows an item. It fills the name,
 * place, time, comment count and avatar, and passes tag plus desc through FaceView.parseFace. The
 * comma-separated resId becomes the grid's photo list.
 */
package com.lanvevo.meijia.model;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.GridViewOnClickListener;
import com.lanvevo.meijia.adapter.GridPhotoAdapter;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;
import com.lanvevo.meijia.view.FaceView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * View holder for a row of the friends' feed: who posted, the text, place, time, comment count
 * and the photo grid, whose taps open the photo pager.
 */
public class PhotoAttributes {

	private final ImageView avatar;
	private final TextView name;
	private final TextView text;
	private final TextView location;
	private final TextView timeStamp;
	private final TextView commentNumber;
	/**
	 * Kept so that update can swap the grid's photo list through setData without building a new
	 * adapter for each item.
	 */
	private final GridPhotoAdapter adapter;

	public PhotoAttributes(Context context, View view, GridViewOnClickListener listener) {
		avatar = (ImageView) view.findViewById(R.id.avatar);
		name = (TextView) view.findViewById(R.id.name);
		text = (TextView) view.findViewById(R.id.text);
		location = (TextView) view.findViewById(R.id.location);
		timeStamp = (TextView) view.findViewById(R.id.timeStamp);
		commentNumber = (TextView) view.findViewById(R.id.commentNumber);
		// Starts with an empty list, so the grid shows no photos until update supplies resId.
		adapter = new GridPhotoAdapter(context, R.layout.photo_list_grid_item, new ArrayList<String>());
		GridView photoGridView = (GridView) view.findViewById(R.id.photoGridView);
		photoGridView.setOnItemClickListener(listener);
		photoGridView.setAdapter(adapter);
	}

	public void update(Context context, ActivityInfo bo) {
		// Tag and desc are joined with no separator, as in the family timeline rows.
		StringBuilder str = new StringBuilder();
		if (!StringUtils.isEmpty(bo.tag)) {
			str.append(bo.tag);
		}
		if (!StringUtils.isEmpty(bo.desc)) {
			str.append(bo.desc);
		}
		// A row with neither tag nor desc uses GONE, so the text view takes no space instead of
		// leaving an empty line.
		if (str.length() == 0) {
			text.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.VISIBLE);
			text.setText(FaceView.parseFace(context, str.toString()));
		}
		name.setText(bo.name);
		location.setText(bo.city);
		if (bo.occurTime != null) {
			ViewUtils.setTimeStampTimeLine(context, timeStamp, bo.occurTime);
		}
		// String.valueOf is needed here, because setText with a bare int would be read as a string
		// resource id.
		commentNumber.setText(String.valueOf(bo.commCount));
		if (!StringUtils.isEmpty(bo.resId)) {
			// For example, resId "a,b,c" becomes a three-photo list. Arrays.asList wraps the split
			// array as a fixed-size list.
			adapter.setData(Arrays.asList(bo.resId.split(",")));
		}
		if (!StringUtils.isEmpty(bo.avatar)) {
			ViewUtils.downloadPhoto(context, avatar, null, bo.avatar,
					((FamilySocialApplication) context.getApplicationContext()).getAccessToken(), "s120", true, true);
		}
	}
}
