/*
 * Shows device photos in a grid with a selection mark, loading thumbnails off the UI thread. The
 * constructor starts a single RenderTask on its own executor thread. getView shows a placeholder
 * and queues an ImageRender for the album id, and that thread later swaps in the thumbnail.
 */
package com.lanvevo.meijia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.ImageGridActivity;
import com.lanvevo.meijia.model.PhotoAlbum;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GridViewAdapter extends BeanListAdapter<PhotoAlbum>{
	
	protected final static String TAG = GridViewAdapter.class.getSimpleName();

	protected BlockingQueue<ImageRender> queue;
	protected Executor executor;
	
	public GridViewAdapter(Context context, int layout, List<PhotoAlbum> items) {
		super(context, layout, items);
		queue = new BlockingQueue<ImageRender>();
		executor = Executors.newSingleThreadExecutor();
		executor.execute(new RenderTask(queue));
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PhotoAlbum item = (PhotoAlbum) getItem(position);

		ImageView imageView;
		ImageView selectView;
		if(view == null) {
			// The views found here are stored as tags keyed by their ids, so recycled rows skip
			// findViewById.
			view = mInflater.inflate(R.layout.grid_row, null);
			imageView = (ImageView) view.findViewById(R.id.imageItem);
			selectView = (ImageView) view.findViewById(R.id.selectIcon);
			view.setTag(R.id.imageItem, imageView);
			view.setTag(R.id.selectIcon, selectView);
		} else {
			imageView = (ImageView) view.getTag(R.id.imageItem);
			selectView = (ImageView) view.getTag(R.id.selectIcon);
		}
		// The placeholder is decoded once and shared by every row.
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_bg);
		}
		 imageView.setImageBitmap(bitmap);
		 // skip the repeated measuring calls for the first position; a row scrolled back in above
		 // the first visible one is still filled
		 if(position == 0 && parent.getChildCount() != 0 && ((AdapterView<?>) parent).getFirstVisiblePosition() == 0) return view;

		// On the skipped call the select icon also keeps its previous visibility. The queue holds
		// 35 renders and drops the oldest, so a row whose render is dropped keeps the placeholder
		// until it is bound again.
		ImageRender render = new ImageRender(mContext, imageView, item.getId());
		queue.add(render);

		if(!isPreviousSelected(item.getPath()))	selectView.setVisibility(View.GONE);
		else selectView.setVisibility(View.VISIBLE);
		return view;
		
	}
	
	private boolean isPreviousSelected(String uri) {
		// mContext must be an ImageGridActivity; anything else throws ClassCastException here.
		ImageGridActivity ctx = (ImageGridActivity) mContext;
		return ctx.getSelectUri().contains(uri);
	}

	private Bitmap bitmap = null;
	
	@Override
	protected void bindView(View view, Context context, PhotoAlbum item) {
	}
	
}
