package com.lanvevo.meijia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

/**
 * One pending thumbnail load: the MediaStore image id and the view that will show it.
 */
public class ImageRender {
	protected String TAG = ImageRender.class.getSimpleName();

	private ImageView view;
	private Context mContext;
	private int id;

	public ImageRender( Context context, ImageView view, int id) {
		this.view = view;
		mContext = context;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId( int id ) {
		this.id = id;
	}

	public ImageView getView() {
		return view;
	}

	public void setView( ImageView view ) {
		this.view = view;
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext( Context mContext ) {
		this.mContext = mContext;
	}

	/**
	 * Runs on the render thread. It fetches the MICRO_KIND thumbnail there, then sets it on the UI
	 * thread, because views may only be touched there. Without a thumbnail the view keeps what it
	 * shows. mContext must be an Activity.
	 */
	public void setImage() {
		 final Bitmap mainbmp = MediaStore.Images.Thumbnails.getThumbnail(mContext.
				 getContentResolver(),
				 id, MediaStore.Images.Thumbnails.MICRO_KIND, 
				 new BitmapFactory.Options());
		 if (mainbmp == null) return;
		 ((Activity)mContext).runOnUiThread(new Runnable() {
			 
			@Override
			public void run() {
				Log.d(TAG, "w:" + mainbmp.getWidth() + 
						" h:" + mainbmp.getHeight());
			 view.setImageBitmap(mainbmp);
			}
		});
		
	}
}
