/*
 * Binds each SelectImage of the photo-upload grid to a cell, choosing by the image's tag:
 * "addView" shows the add-button drawable, "addViewHint" shows only the text, and any other image
 * shows its bitmap. Taps on an add cell go through AddPhotoOnClickListener, which checks the SD
 * card before asking the hosting PostPhotoActivity to open its image picker.
 */
package com.lanvevo.meijia.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.PostPhotoActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.model.SelectImage;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.SdCardUtils;

import java.util.List;

public class UploadPhotoGridAdapter extends BeanListAdapter<SelectImage> {

	public UploadPhotoGridAdapter(Context context, int layout) {
		super(context, layout);
	}

	public UploadPhotoGridAdapter(Context context, int layout,
			List<SelectImage> items) {
		super(context, layout, items);
	}

	@Override
	protected void bindView(View root, Context context, SelectImage image) {
		final ImageView photo = (ImageView) root.findViewById(R.id.photo);
		final TextView textView = (TextView) root.findViewById(R.id.text);
		if ("addView".equals(image.getTag())) {
			photo.setImageResource(R.drawable.photo_btn_add_selector);
			root.setOnClickListener(new AddPhotoOnClickListener());

			photo.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
		} else if ("addViewHint".equals(image.getTag())) {
			photo.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			textView.setOnClickListener(new AddPhotoOnClickListener());
		} else {
			photo.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			// Cells are recycled, so a cell that once was the add button must drop its listener,
			// or tapping a plain photo would still start the picker.
			root.setOnClickListener(null);
			photo.setImageBitmap(image.getBitmap());
		}
	}

	class AddPhotoOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The adapter's context must be a PostPhotoActivity, since every branch casts it. A
			// missing card, or a free size under 20 as SdCardUtils reports it, only shows a toast.
			if (!SdCardUtils.ExistSDCard()) {
				ToastHelper.get().toast(
						(PostPhotoActivity) mContext,
						mContext.getString(R.string.sdcard_not_exist),
						Toast.LENGTH_SHORT);
			} else {
				long sdcardSpace = SdCardUtils.getSDFreeSize();
				Log.d(UploadPhotoGridAdapter.class.getSimpleName(), "sdcard:"
						+ sdcardSpace);
				if (sdcardSpace < 20) {
					ToastHelper.get().toast(
							(PostPhotoActivity) mContext,
							mContext.getString(R.string.sdcard_not_enough),
							Toast.LENGTH_SHORT);
				} else {
					((PostPhotoActivity) mContext).startImagePicker();
				}
			}
		}

	}
}
