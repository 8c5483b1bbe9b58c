/*
 * Shows an activity's photos one per page, swiping across them. The photo ids come from the
 * ActivityAttr passed in the intent, and the pager adapter turns each id into an ImageView that
 * starts its own download with the signed-in token. Pages are built and dropped by the ViewPager
 * as the user swipes, so only nearby photos exist as views at any time.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;

/**
 * Pages through the photos of one activity (ACT_OBJ, its resId split on ","), starting at
 * CUR_ITEM. Each page loads its photo in the large size.
 */
public class PhotoViewPagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_view_pager);
		ActivityAttr act = (ActivityAttr) getIntent().getSerializableExtra(FriendHomeListActivity.ACT_OBJ);
		// An empty resId gives zero pages, and "a,b" gives two. Java's split drops trailing empty
		// pieces, so "a,b," also gives two.
		final String[] resIds = StringUtils.isEmpty(act.resId) ? new String[0] : act.resId.split(",");
		// Read once here and captured by the adapter, so every page downloads with the token that
		// was current when the screen opened.
		final String token = ((FamilySocialApplication) getApplication()).getAccessToken();
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return resIds.length;
			}

			@Override
			public Object instantiateItem(View collection, int position) {
				// A fresh view for each page the pager asks for; none are reused.
				ImageView photo = new ImageView(PhotoViewPagerActivity.this);
				((ViewPager) collection).addView(photo);
				ViewUtils.downloadPhoto(PhotoViewPagerActivity.this, photo, null, resIds[position], token, "s700",
						false, false);
				// The view itself is the page's key object, which is why isViewFromObject below
				// can compare by identity.
				return photo;
			}

			@Override
			public void destroyItem(View collection, int position, Object view) {
				((ViewPager) collection).removeView((View) view);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		// Called after setAdapter, since the pager can only move to a page once it has pages; with
		// no CUR_ITEM extra the first photo shows.
		viewPager.setCurrentItem(getIntent().getIntExtra("CUR_ITEM", 0));
	}
}
