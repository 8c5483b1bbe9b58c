/*
 * Renders an activity's detail list, where the header, photos and comments are ActDetailInfo
 * subtypes with their own layouts. getView picks the layout and binder by runtime type. It keeps
 * one view per item in the shared cache, keyed by the item's id or resId, rather than reusing
 * convertView.
 */
package com.lanvevo.meijia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.model.ActComment;
import com.lanvevo.meijia.model.ActDetailInfo;
import com.lanvevo.meijia.model.ActHeader;
import com.lanvevo.meijia.model.ActResources;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;
import com.lanvevo.meijia.view.FaceView;

import java.util.List;

public class DetailActivityAdapter extends BeanListAdapter<ActDetailInfo> {

	public DetailActivityAdapter(Context context, int layout, List<ActDetailInfo> items) {
		super(context, layout, items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position >= getCount()){
			throw new IllegalStateException( "list do not have any element at position "+ position );
		}
		View view = null;
		if (convertView != null) {
			view = convertView;
		}
		
		ActDetailInfo item = (ActDetailInfo) getItem(position);
		// Each branch casts item so the compiler picks the matching private bindView overload.
		// Without the cast the empty ActDetailInfo override would run and the row would stay
		// blank.
		if(item instanceof ActHeader) {
			view = cache.get(((ActHeader) item).id);
			// On a cache miss this inflates mLayout as the header row and stores it under the
			// header id, so later calls get the same view back.
			if(view == null){
				view = mInflater.inflate( this.mLayout, parent, false);
				cache.put(((ActHeader) item).id, view);
			}
			bindView(view, mContext, (ActHeader) item);
		}else if(item instanceof ActResources){
			view = cache.get(((ActResources) item).resId);
			if(view == null){
				view = mInflater.inflate(R.layout.activity_detail_photo, parent, false);	
				cache.put(((ActResources) item).resId, view);
			}
			bindView(view, mContext, (ActResources) item);
		}else if(item instanceof ActComment){
			view = cache.get(((ActComment) item).id);
			if(view == null){
				view = mInflater.inflate(R.layout.activity_detail_comment, parent, false);
				cache.put(((ActComment) item).id, view);
			}
			bindView(view, mContext, (ActComment) item);
		}
		// An item of any other subtype skips every branch and gets convertView back unchanged.
		return view;
	}
	
	/**
	 * Binds the activity header.
	 * @param view
	 * @param context
	 * @param header
	 */
	private void bindView(View view, Context context, ActHeader header ){
		final ImageView avatar = (ImageView)view.findViewById(R.id.avatar);
		final TextView name = (TextView)view.findViewById(R.id.name);
		final TextView actTimeStamp = (TextView)view.findViewById(R.id.actTimeStamp);
		final TextView commentText = (TextView)view.findViewById(R.id.commentText);
		
		ViewUtils.setImage(avatar, header.picPath);
		// The pattern prints year, month and day with Chinese unit characters, then the time to
		// the second.
		ViewUtils.setTimeStamp(context, actTimeStamp, header.occurTime,"yyyy年MM月dd日 HH:mm:ss");
		
		final TextView location = (TextView)view.findViewById( R.id.location);
		// With an empty address the location view keeps whatever text it already had.
		if(!StringUtils.isEmpty(header.address))
			location.setText(header.address);
		
		name.setText(header.name);
		
		// Tag and description are joined with no separator: tag "A" and desc "B" give "AB", and
		// either one may be empty.
		StringBuffer text = new StringBuffer();
		if(!StringUtils.isEmpty(header.tag)) text.append(header.tag);
		if(!StringUtils.isEmpty(header.desc)) text.append(header.desc);
		commentText.setText(FaceView.parseFace(context, text.toString()));
	}
	
	/**
	 * Binds a photo of the activity.
	 * @param view
	 * @param context
	 * @param resources
	 */
	private void bindView(View view, Context context,ActResources resources){
		final ImageView photo = (ImageView) view.findViewById( R.id.photo );

		// The token is read from the application object, which must be a FamilySocialApplication.
		// mContext must be an Activity for the download call.
		String token = ((FamilySocialApplication)mContext.getApplicationContext()).getAccessToken();
		ViewUtils.downloadPhoto((Activity)mContext, photo, null, resources.resId, token, "s200", false, false);
	}
	
	/**
	 * Binds a comment on the activity.
	 * @param view
	 * @param context
	 * @param comment
	 */
	private void bindView(View view, Context context,ActComment comment){
		final ImageView avatar = (ImageView)view.findViewById(R.id.avatar);
		final TextView name = (TextView)view.findViewById(R.id.name);
		final TextView timeStamp = (TextView)view.findViewById(R.id.timeStamp);
		final TextView commentText = (TextView)view.findViewById(R.id.commentText);
		
		ViewUtils.setImage(avatar, comment.userPicPath);
		name.setText(comment.name);
		ViewUtils.setTimeStamp(context, timeStamp, comment.createTime, "yyyy年MM月dd日 HH:mm:ss");
		commentText.setText(
				FaceView.parseFace(context, comment.content));
		
	}

	/**
	 * Required by the base class but never reached, since getView always calls the typed
	 * overloads.
	 */
	@Override
	protected void bindView(View view, Context context, ActDetailInfo item) {
		
	}

}
