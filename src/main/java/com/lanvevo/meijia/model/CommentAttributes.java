/*
 * Holds the widgets of one comment row, found once in the inflated view, and fills them from a
 * CommentInfo. The five-argument updateView matches the adapter callback but reads only the
 * comment; the one-argument form passes nulls and 0 for the rest.
 */
package com.lanvevo.meijia.model;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.DateUtils;
import com.lanvevo.meijia.utils.ViewUtils;

public class CommentAttributes {

    private final ImageView avatar;
    private final TextView name;
    private final TextView commentText;
    private final TextView commentTimeStamp;

    public CommentAttributes(View anActivityView)
    {
      avatar = (ImageView) anActivityView.findViewById(R.id.avatar);
      name = (TextView) anActivityView.findViewById(R.id.name);
      commentText = (TextView) anActivityView.findViewById(R.id.commentText);
      commentTimeStamp = (TextView) anActivityView.findViewById(R.id.commentTimeStamp);
    }


    public void updateView(Activity activity, Object viewAttributes, View convertView, CommentInfo anObject,int position){
    	commentText.setText(anObject.content);
    	name.setText(anObject.name);
    	// The pattern puts the Chinese year, month and day markers after each number.
    	commentTimeStamp.setText(DateUtils.formatDate(anObject.createTime, "yyyy年MM月dd日"));
    	ViewUtils.setImage(avatar, anObject.userPicPath);
    }
   
    public void updateView(CommentInfo comment){
    	updateView(null, null, null, comment, 0);
    }
	
	
}
