/*
 * Opens PhotoViewPagerActivity for a tapped grid cell, passing a copy of the activity fields from
 * the ActivityInfo given at construction.
 */
package com.lanvevo.meijia.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;

public class GridViewOnClickListener implements AdapterView.OnItemClickListener {

    /**
     * The same ActivityInfo is used for every cell; only the position differs between clicks.
     */
    private ActivityInfo mActivityInfo;
    private Context mContext;

    public GridViewOnClickListener(Context context, ActivityInfo activityInfo) {
        this.mActivityInfo = activityInfo;
        this.mContext = context;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, PhotoViewPagerActivity.class);

        ActivityAttr as = new ActivityAttr();
        as.desc = mActivityInfo.desc;
        as.familyId = mActivityInfo.familyId;
        as.occurTime = mActivityInfo.occurTime;
        as.picPath = mActivityInfo.picPath;
        as.id = mActivityInfo.id;
        as.name = mActivityInfo.name;
        as.city = mActivityInfo.city;
        as.resId = mActivityInfo.resId;

        intent.putExtra(FriendHomeListActivity.ACT_OBJ, as);
        // The tapped cell's index is sent as "CUR_ITEM".
        intent.putExtra("CUR_ITEM", position);

        mContext.startActivity(intent);
    }
}
