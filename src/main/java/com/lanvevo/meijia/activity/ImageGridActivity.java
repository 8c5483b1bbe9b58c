/*
 * Shows a grid of photos from the "data" intent extra and lets the user pick up to
 * Constants.SELECT_IMAGE_MAXNUM of them. onCreate parses each "id&path" string into a PhotoAlbum
 * for the adapter. It then wires three listeners. A tap toggles the item's check icon together
 * with its path in the application-wide selectUri set. A long press opens the photo in
 * PhotoViewActivity. The title-bar "next" button returns the selected paths with result code 1002
 * and finishes. The title-bar label is rebuilt after every change so it keeps showing the current
 * count.
 */
package com.lanvevo.meijia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.InterceptFragmentActivity;
import com.lanvevo.meijia.adapter.GridViewAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.model.PhotoAlbum;
import com.lanvevo.meijia.utils.Constants;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ImageGridActivity extends InterceptFragmentActivity implements TitleBar.TitleBarShowBackFeature {

	/**
	 * Raw entries of the form "id&path", as passed in the "data" extra.
	 */
	private String[] albums = null;
	
	private View remindInfo;
	
	private GridView gridView;
	
	private GridViewAdapter gridViewAdapter = null;
	
	/**
	 * Selected image paths, taken from the application object in onCreate; the title-bar count and
	 * the returned array are both read from this set.
	 */
	private Set<String> selectUri;
	
	/**
	 * How many times the long-press hint toast may be shown in total; the running count lives on
	 * the application object.
	 */
	private final static int MAX_REMIND_LONG_CLICK = 5;
	
	public View getRemindInfo(){
		return remindInfo;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.album_grid_view);
        mTitleBar.setTitle(getString(R.string.common_select_phot));
       selectUri = ((FamilySocialApplication) getApplication()).getSelectUriList();
        gridView = (GridView) findViewById(R.id.gridview);
        
        albums = this.getIntent().getStringArrayExtra("data");
        
        List<PhotoAlbum> photoAlbums = parsePhotoAlbums(albums);
        gridViewAdapter = new GridViewAdapter(this, R.layout.grid_row, photoAlbums);
        gridView.setAdapter(gridViewAdapter);
        
        int longClickDown = ((FamilySocialApplication) getApplication()).getLongClickDown();
        // The hint shows while the stored count is 0 to 4, and each showing adds one, so it stops
        // appearing after the fifth time.
        if( longClickDown < MAX_REMIND_LONG_CLICK ){
        	Toast.makeText(this, getString(R.string.longclick_toast), Toast.LENGTH_LONG).show();
	       ((FamilySocialApplication) getApplication()).setLongClickDown(longClickDown+1);
	    }
        //注册一个点击的事件  
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
        		// A tap toggles selection only when the icon state and the set agree; otherwise
        		// the path is added.
        		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        			ImageView selectView = (ImageView)view.findViewById(R.id.selectIcon);
        			PhotoAlbum item = (PhotoAlbum)gridViewAdapter.getItem(position); 
        			String uri=item.getPath();
        			// At the cap only deselection is allowed, so the count can never go past the
        			// maximum.
        			if(selectUri.size() >= Constants.SELECT_IMAGE_MAXNUM ){ //9张已选
        				 if(selectView.getVisibility() == View.VISIBLE && selectUri.contains(uri)){//选中后要取消选中
        					 selectView.setVisibility(View.GONE);
	       				     selectUri.remove(uri);
	       				     mTitleBar.setShowTitleNextText(getTitleBarNextText(String.valueOf(selectUri.size())));
        				 }else{//没有选中并且9张已经选满，不能继续选中
        						Toast.makeText(ImageGridActivity.this, (getString(R.string.max_support_select) + Constants.SELECT_IMAGE_MAXNUM + getString(R.string.pic_share_toast)),
										Toast.LENGTH_SHORT).show();
      					}
        			}else{//选中
      					 // Below the cap, a tap adds or removes the path, and the title label is
      					 // refreshed in both cases.
      					 if(selectView.getVisibility() == View.VISIBLE && selectUri.contains(uri)){//选中后要取消选中
	       					 selectView.setVisibility(View.GONE);
	       					 selectUri.remove(uri);
      					 }else{
	       					 selectView.setVisibility(View.VISIBLE);
	       					 selectUri.add(uri);
      					 }
      					 mTitleBar.setShowTitleNextText(getTitleBarNextText(String.valueOf(selectUri.size())));
      				}
        		}  
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    			// Returning true consumes the long press, so the tap handler does not also run.
    			PhotoAlbum item = (PhotoAlbum)gridViewAdapter.getItem(position); 
    			String filePath=item.getPath();
				Intent intent =new Intent(ImageGridActivity.this,PhotoViewActivity.class);
				intent.putExtra("filePath", filePath);
				startActivityForResult(intent,1005);
				return true;
			}
		});
        mTitleBar.setShowTitleNext(getTitleBarNextText(String.valueOf(selectUri.size())), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ImageGridActivity.this, PostPhotoActivity.class);
				// With nothing selected no result is set, and the activity just finishes.
				if(selectUri!=null && selectUri.size()>0){
					intent.putExtra("MULTIPLE_SELECT_PHOTO_URI", selectUri.toArray(new String[selectUri.size()]));
					setResult(1002,intent);
				}
				
				ImageGridActivity.this.finish();
			}
		});
        
        
    }
	
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Builds the "finished" label with the count and a closing parenthesis, e.g. count 3 gives the
	 * image_select_finished text followed by "3)".
	 */
	private String getTitleBarNextText(String selectCount){
		return new StringBuilder(getString(R.string.image_select_finished)).append(selectCount).append(")").toString();
		
	}
	
	/**
	 * @return the selectUri
	 */
	public Set<String> getSelectUri() {
		return selectUri;
	}

	/**
	 * @param selectUri the selectUri to set
	 */
	public void setSelectUri(Set<String> selectUri) {
		this.selectUri = selectUri;
	}

	/**
	 * Back action required by TitleBarShowBackFeature; it closes the screen without setting a
	 * result.
	 */
	public void goToPreviousMode() {
    	finish();
    }

	/**
	 * Turns each "id&path" string into a PhotoAlbum whose name is the whole string, e.g.
	 * "12&/sdcard/a.jpg" gives id 12 and path "/sdcard/a.jpg".
	 */
	private List<PhotoAlbum> parsePhotoAlbums(String[] albums) {
		List<PhotoAlbum> photoAlbums = new ArrayList<PhotoAlbum>();
		String pathId = null , path = null;
		for(String album : albums)
		{ 
			PhotoAlbum photoAlbum = new PhotoAlbum();
			photoAlbum.setAlbumName(album);
			// An entry without "&" fails on index 1, and a non-numeric id makes Integer.valueOf
			// throw NumberFormatException.
			pathId = album.split("&")[0];
			path = album.split("&")[1];
			photoAlbum.setPath(path);
			photoAlbum.setId(Integer.valueOf(pathId));
			photoAlbums.add(photoAlbum);
		}
		return photoAlbums;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
