/*
 * Lists the device's photo albums so the user can pick one, then relays the pictures chosen inside
 * it back to the caller. onResume rebuilds the list from MediaStore each time, grouping images
 * through AlbumsUtils and moving an album whose name contains "Camera" to the top. Tapping an
 * album opens ImageGridActivity with its photo list under request code 1002; when that returns
 * data, the selected picture URIs and album name are passed on with result code 1004 and this
 * screen finishes.
 */
package com.lanvevo.meijia.activity;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.adapter.BeanListAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.PhotoAlbum;
import com.lanvevo.meijia.utils.AlbumsUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlbumBrowseListActivity extends ListActivity implements TitleBar.TitleBarShowBackFeature {

	private BeanListAdapter<PhotoAlbum> adapter;
	private ArrayList<PhotoAlbum> albumList;
	private static final String PHOTO_SORT_BY_TAKEN_DESC = "datetaken desc";
	private TitleBarAttributes mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initTitleBar runs before super.onCreate and setContentView, and installTitleBar only
		// after the content view is set.
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_album_browse);
		mTitleBar = titleBar.installTitleBar(this);

		mTitleBar.setTitle(getString(R.string.common_select_album));
		albumList = new ArrayList<PhotoAlbum>();
		adapter = new BeanListAdapter<PhotoAlbum>(getApplicationContext(), R.layout.photo_album_browse_item,
				albumList) {

			@Override
			protected void bindView(View view, Context context, PhotoAlbum album) {
				TextView tv = (TextView) view.findViewById(R.id.album_name);
				tv.setTextColor(Color.BLACK);
				tv.setText(album.getAlbumName());
				ImageView albumThumb = (ImageView) view.findViewById(R.id.album_thumb);
				Bitmap icon = MediaStore.Images.Thumbnails.getThumbnail(
						AlbumBrowseListActivity.this.getContentResolver(), album.getId(),
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if (icon != null) {
					albumThumb.setImageBitmap(icon);
				}
			}
		};

		setListAdapter(adapter);
		getListView().setOnItemClickListener(new ItemClickListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading in onResume picks up media that changed while this screen was hidden.
		ArrayList<PhotoAlbum> photoAlbum = findAlbumsInfo();
		adapter.setData(photoAlbum);

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Queries all external images newest first (datetaken desc) and returns an empty list when the
	 * query yields no cursor or no albums.
	 */
	private ArrayList<PhotoAlbum> findAlbumsInfo() {
		ArrayList<PhotoAlbum> albumList = new ArrayList<PhotoAlbum>();
		ContentResolver mContentResolver = getContentResolver();
		Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
				PHOTO_SORT_BY_TAKEN_DESC);
		if (mCursor == null) {
			Log.i("has no sdCard in the phone, please check it");
		} else {
			// The cursor is closed right after AlbumsUtils reads it, before any album is built.
			Map<String, ArrayList<String>> albumMap = AlbumsUtils.getAlbumsInfo(mCursor);
			mCursor.close();
			if (albumMap == null || albumMap.isEmpty())
				return albumList;
			PhotoAlbum album = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Iterator<Map.Entry<String, ArrayList<String>>> iter = albumMap.entrySet().iterator();
			while (iter.hasNext()) {

				Map.Entry<String, ArrayList<String>> entry = iter.next();
				ArrayList<String> itemPhotoList = entry.getValue();
				String name = entry.getKey();
				// The album id is the text before the first "&" in its first photo entry and must
				// parse as an integer; it is used as the image id for the thumbnail.
				String[] arr = itemPhotoList.get(0).split("&");
				String descId = arr[0];
				album = new PhotoAlbum();
				album.setId(Integer.valueOf(descId));
				StringBuilder strBuilder = new StringBuilder(name);
				// The shown name gets the photo count appended, e.g. a "Camera" album of 12 photos
				// becomes "Camera(12)".
				strBuilder.append("(").append(itemPhotoList.size()).append(")");
				album.setAlbumName(strBuilder.toString());
				album.setPhotoList(albumMap.get(name));
				albumList.add(album);
				// The test runs on the name with its count; with a Camera album third of three, it
				// is swapped into index 0 and the old head moves to the end.
				if (-1 != strBuilder.toString().indexOf("Camera")) {
					pushToHead(album, albumList);
				}
			}
		}
		return albumList;
	}

	/**
	 * Swaps the head with the last element, so photoAlbum must be the item just appended; with a
	 * single album both writes hit index 0 and nothing changes.
	 */
	private void pushToHead(PhotoAlbum photoAlbum, List<PhotoAlbum> albumList) {
		PhotoAlbum album = albumList.get(0);
		albumList.set(0, photoAlbum);
		albumList.set(albumList.size() - 1, album);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data is ignored, and resultCode is not checked, so any data returned
		// for request 1002 is relayed.
		if (data == null)
			return;
		switch (requestCode) {
		case 1002:
			// 返回选中的图片uri列表以及相册名称
			String[] pictures = data.getStringArrayExtra("MULTIPLE_SELECT_PHOTO_URI");
			String albumName = data.getStringExtra("albumName");
			Intent intent = new Intent();
			intent.putExtra("MULTIPLE_SELECT_PHOTO_URI", pictures);
			intent.putExtra("albumName", albumName);
			setResult(1004, intent);
			finish();
			break;
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PhotoAlbum mPhotoAlbum = (PhotoAlbum) adapter.getItem(position);
			Intent intent = new Intent(AlbumBrowseListActivity.this, ImageGridActivity.class);
			List<String> arrList = mPhotoAlbum.getPhotoList();
			// The photo list is copied into a String array for the "data" extra; the album name
			// sent along includes the count suffix.
			String[] arr = arrList.toArray(new String[arrList.size()]);
			intent.putExtra("data", arr);
			intent.putExtra("albumName", mPhotoAlbum.getAlbumName());
			startActivityForResult(intent, 1002);
		}
	}
}
