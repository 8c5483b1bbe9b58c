package com.lanvevo.meijia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.BaseActivity;
import com.lanvevo.meijia.activity.common.ImagePicker;
import com.lanvevo.meijia.adapter.UploadPhotoGridAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.ActDraft;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.LocationAddress;
import com.lanvevo.meijia.model.SelectImage;
import com.lanvevo.meijia.service.PostEventService;
import com.lanvevo.meijia.utils.ImageUtils;
import com.lanvevo.meijia.utils.StringUtils;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Posts photos with a text and a place (filled in from the device's position). Photos come from
 * ImagePicker (camera, or the multi-picker for at most 9), the title's "next" text sends everything
 * to PostEventService. What is typed and picked is kept as the family's draft when the screen is
 * left unsent or sent, and an existing draft is shown again when the screen opens.
 */
public class PostPhotoActivity extends BaseActivity implements TitleBar.TitleBarShowBackFeature {

	private static final int MAX_PHOTOS = 9;

	private FamilySocialApplication app;
	private TitleBarAttributes mTitleBar;
	private EditText mPostText;
	private EditText mAddress;
	private UploadPhotoGridAdapter mAdapter;
	private ImagePicker mImagePicker;
	// Picked photos as URIs or paths, in the order they came.
	private final List<String> mSelectUris = new ArrayList<String>();
	// Where the device is, and the city the server names for it.
	private String mLat, mLng, mCity;
	private boolean mSent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.post_photo);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.common_share_photo));
		super.onCreate(savedInstanceState);
		app = (FamilySocialApplication) getApplication();
		mPostText = (EditText) findViewById(R.id.postText);
		mAddress = (EditText) findViewById(R.id.address);
		mAdapter = new UploadPhotoGridAdapter(this, R.layout.post_photo_grid_item, new ArrayList<SelectImage>());
		((GridView) findViewById(R.id.gridViewPhoto)).setAdapter(mAdapter);
		mImagePicker = new ImagePicker(this);
		mTitleBar.setShowTitleNext(getString(R.string.layout_send), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		// Without a family the redirect to sign in is under way, and there is no draft to read.
		if (app.getCurFamily() != null) {
			ActDraft draft = MeijiaServices.getInstance().getActDraft(app);
			if (draft != null) {
				mPostText.setText(draft.getActivityForm().getDesc());
				mAddress.setText(draft.getActivityForm().getAddr());
				mSelectUris.addAll(draft.getImageList());
				mLat = draft.getActivityForm().getLat();
				mLng = draft.getActivityForm().getLng();
				mCity = draft.getActivityForm().getCity();
			} else {
				locate();
			}
		}
		showPhotos();
	}

	/**
	 * Fills the place with the address the server gives for the device's last known position.
	 */
	private void locate() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location here = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (here == null) {
			here = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (here == null) {
			return;
		}
		mLat = String.valueOf(here.getLatitude());
		mLng = String.valueOf(here.getLongitude());
		final String location = mLat + "," + mLng;
		SmartCommands.execute(new Runnable() {
			@Override
			public void run() {
				final LocationAddress address = MeijiaServices.getInstance().geocoder(location, app.getAccessToken()).getData();
				if (address != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCity = address.city;
							if (mAddress.getText().length() == 0) {
								mAddress.setText(address.address);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Called by the grid's add cell.
	 */
	public void startImagePicker() {
		mImagePicker.pickGalleryMultipleSelect(ImagePicker.MULTIPLE_CHOOSE_PHOTO_CODE, true,
				new ImagePicker.OnMultipleSelectedListener() {
					@Override
					public void onImageMultipleSelected(List<String> pathList) {
						// The pickers answer with the whole selection, not only the new photos.
						mSelectUris.clear();
						mSelectUris.addAll(pathList);
						showPhotos();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mImagePicker.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the photos, then the add cell while fewer than 9 are picked, then the hint when none
	 * is. The application's selection, which the multi-picker starts from, is set to the same
	 * photos.
	 */
	private void showPhotos() {
		Set<String> selected = app.getSelectUriList();
		selected.clear();
		selected.addAll(mSelectUris);
		List<SelectImage> images = new ArrayList<SelectImage>();
		for (String uri : mSelectUris) {
			Bitmap thumb = ImageUtils.createThumbnailForRotate(Uri.parse(uri).getPath(), 200);
			images.add(new SelectImage(uri, thumb));
		}
		if (mSelectUris.size() < MAX_PHOTOS) {
			images.add(new SelectImage("addView", null));
		}
		if (mSelectUris.isEmpty()) {
			images.add(new SelectImage("addViewHint", null));
		}
		mAdapter.setData(images);
	}

	private ActDraft buildDraft() {
		ActDraft draft = new ActDraft();
		String place = mAddress.getText().toString().trim();
		draft.getActivityForm().setDesc(mPostText.getText().toString().trim());
		draft.getActivityForm().setAddr(place);
		draft.getActivityForm().setCity(StringUtils.isEmpty(mCity) ? place : mCity);
		draft.getActivityForm().setLat(mLat);
		draft.getActivityForm().setLng(mLng);
		draft.setImageList(new ArrayList<String>(mSelectUris));
		return draft;
	}

	/**
	 * Saves the draft first, so a failed post keeps it; PostEventService deletes it once the post
	 * has succeeded.
	 */
	private void send() {
		ActDraft draft = buildDraft();
		if (StringUtils.isEmpty(draft.getActivityForm().getDesc()) && mSelectUris.isEmpty()) {
			shortToast(R.string.act_not_empty_toast);
			return;
		}
		MeijiaServices.getInstance().saveActDraft(draft, app);
		ActivityInfo.ActivityCreateForm form = draft.getActivityForm();
		form.setType("0");
		Intent intent = new Intent(this, PostEventService.class);
		intent.putExtra(FamilySocialApplication.POST_SERVICE_DATA, form);
		intent.putExtra("activityFormList", new ArrayList<String>(mSelectUris));
		startService(intent);
		mSent = true;
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			// Leaving unsent keeps what is typed and picked as the draft; leaving with nothing
			// drops an older draft.
			if (!mSent && app.getCurFamily() != null) {
				ActDraft draft = buildDraft();
				if (StringUtils.isEmpty(draft.getActivityForm().getDesc()) && mSelectUris.isEmpty()) {
					ActivityInfo.deleteActDraft(app.getCurFamily().id, app.getDbHelper());
				} else {
					MeijiaServices.getInstance().saveActDraft(draft, app);
				}
			}
			app.clearSelectUriList();
		}
	}
}
