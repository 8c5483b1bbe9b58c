/*
 * Caches the widgets of one family event row and fills them from an ActivityInfo. The one-argument
 * constructor only looks up views; the three-argument one also attaches a photo grid whose adapter
 * starts empty and is refilled by update. update calls the adapter whenever resId is non-empty,
 * and only the grid constructor creates it. Type "a" hides the avatar, timeline and comment
 * controls; other types show them, with either a comment count or an icon.
 */
package com.lanvevo.meijia.model;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.List;

public class FamilyEventAtrributes {
	protected static final String TAG = PhotoAttributes.class.getSimpleName();
	private final ImageView avatar;
	private final TextView text;
	private final TextView name;
	private final TextView actTimeStamp;
	private final TextView updateTimestamp;
	private final TextView tagNumber;
	 
	private final TextView timeLine;
	private final TextView timeLineTwo;
	 
	private final ImageView locationIcon;
	 
	private final TextView commentNumber;
	private final TextView location;
	private LinearLayout commentReplyButton;
	private final ImageView iconComment;
	
	private GridPhotoAdapter adapter;
	private GridView photoGridView;
	 
	  

	public FamilyEventAtrributes(View view) {
		avatar = (ImageView) view.findViewById(R.id.avatar);
		text = (TextView) view.findViewById(R.id.text);
		name = (TextView) view.findViewById(R.id.name);
		actTimeStamp = (TextView) view.findViewById(R.id.actTimeStamp);
		updateTimestamp = (TextView) view.findViewById(R.id.updateTimestamp);
		tagNumber = (TextView) view.findViewById(R.id.tagNumber);
		timeLine = (TextView) view.findViewById(R.id.timeLine);
		timeLineTwo = (TextView) view.findViewById(R.id.timeLineTwo);
		locationIcon = (ImageView) view.findViewById(R.id.locationIcon);
		commentNumber = (TextView) view.findViewById(R.id.commentNumber);
		location = (TextView) view.findViewById(R.id.location);
		commentReplyButton = (LinearLayout) view.findViewById(R.id.commentReplyButton);
		iconComment = (ImageView) view.findViewById(R.id.iconComment);
	}
	
	/**
	 * Reuses the plain lookups, then binds an empty grid adapter and the given click listener.
	 */
	public FamilyEventAtrributes(Context context,View view,GridViewOnClickListener listener) {
		this(view);
		List<String> datas = new ArrayList<String>();
		adapter = new GridPhotoAdapter(context, R.layout.photo_list_grid_item, datas);
		photoGridView = (GridView) view.findViewById(R.id.photoGridView);
		photoGridView.setOnItemClickListener(listener);
		photoGridView.setAdapter(adapter);
	}

	public void update(Context context,ActivityInfo bo){
		// Tag and description are joined with no separator, e.g. tag "#trip" and description "fun"
		// show as "#tripfun".
		StringBuffer str = new StringBuffer(); 
    	if (!StringUtils.isEmpty(bo.tag)){
    		str.append(bo.tag);
    	} 
    	if (!StringUtils.isEmpty(bo.desc)){
    		str.append(bo.desc);
    	} 
    	name.setText(bo.name);
    	location.setText(bo.city);
    	// The text row is hidden when both parts are empty; otherwise the text is passed through
    	// FaceView.parseFace before display.
    	if(StringUtils.isEmpty(str.toString())){
    		text.setVisibility(View.GONE);
    	}else{
    		text.setVisibility(View.VISIBLE);
    		text.setText(FaceView.parseFace(context,str.toString()));
    	}    	
    	
    	ViewUtils.setTimeLine(timeLine, timeLineTwo, actTimeStamp, bo.occurTime);
    	
    	if(!StringUtils.isEmpty(bo.resId)){
    		// resId holds comma-separated ids, e.g. "r1,r2" gives two grid items; when empty the
    		// adapter is not touched and keeps whatever data it held.
    		String[] resIds = bo.resId.split(",");
    		adapter.setData(Arrays.asList(resIds));
    	}
		// The token comes from the application object, so the context must belong to a
		// FamilySocialApplication; an empty avatar leaves the image view unchanged.
		if(!StringUtils.isEmpty(bo.avatar)){
			ViewUtils.downloadPhoto(context, avatar, null, bo.avatar, ((FamilySocialApplication)context.getApplicationContext()).getAccessToken(), "s120", true, true);
		}
		// Throws NullPointerException when type is null, unlike the null-tolerant checks in
		// ActivityWrapper.
		if(bo.type.equals("a")){
			commentReplyButton.setVisibility(View.GONE);
			avatar.setVisibility(View.GONE);
			timeLine.setVisibility(View.GONE);
			actTimeStamp.setVisibility(View.GONE);
		}else{
			commentReplyButton.setVisibility(View.VISIBLE);
			avatar.setVisibility(View.VISIBLE);
			timeLine.setVisibility(View.VISIBLE);
			actTimeStamp.setVisibility(View.VISIBLE);
			// A positive count replaces the comment icon with the number; zero or less hides the
			// number and shows the icon.
			if(bo.commCount>0){
				commentNumber.setVisibility(View.VISIBLE);
	    		// Concatenating with an empty string passes text, since an int argument to setText
	    		// would be read as a resource id.
	    		commentNumber.setText(""+bo.commCount);
	    		iconComment.setVisibility(View.GONE);
			}else{
				commentNumber.setVisibility(View.GONE);
				iconComment.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
