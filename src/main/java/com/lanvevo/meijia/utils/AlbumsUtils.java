/*
 * Groups MediaStore image rows by album, reads a photo's EXIF orientation as degrees, and rotates
 * a bitmap's pixels in place. getRotate returns degrees in the unit BmpRotate takes, so the two
 * can be chained to turn a photo upright.
 */
package com.lanvevo.meijia.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumsUtils {
	private static final String TAG=AlbumsUtils.class.getSimpleName();
	public AlbumsUtils(){
		
	}
	/**
	 * 按相册名分组图片，每项为 "id&路径"
	 * 
	 * @param cursor
	 * @return 相册名到图片列表的映射
	 */
	public static Map<String, ArrayList<String>> getAlbumsInfo(Cursor cursor)
	{
		// Reads from the cursor's current position to its end, so rows already passed are skipped
		// and the cursor is left exhausted. Each entry is the row id and path joined by '&', e.g.
		// id 12 with path /a/b.jpg gives "12&/a/b.jpg". A null bucket name becomes the HashMap's
		// null key.
		Map<String, ArrayList<String>> albumsInfos=new HashMap<String, ArrayList<String>>();
		String _path=MediaStore.Images.Media.DATA;
		String _album=Media.BUCKET_DISPLAY_NAME;
		while (cursor.moveToNext()) {
			int _id = cursor.getInt(cursor.getColumnIndex(Media._ID)); 
			String path = cursor.getString(cursor.getColumnIndex(_path));
			String album = cursor.getString(cursor.getColumnIndex(_album));
			ArrayList<String> albums;
			if(albumsInfos.containsKey(album))
			{
				// Removing and re-putting the same list changes nothing but the appended entry, so
				// each album keeps its rows in cursor order.
				albums=albumsInfos.remove(album);
				albums.add(_id+"&"+path);
				albumsInfos.put(album, albums);
			}
			else{
				albums=new ArrayList<String>();
				albums.add(_id+"&"+path);
				albumsInfos.put(album, albums);
			}
		}
		
		return albumsInfos;
	}
	
	
	/**
	 * 获取图片的旋转角度
	 * 
	 * @param path
	 * 图片绝对路径
	 * @return角度
	 */
	public static double getRotate(String path){
	  // Stays 0 for a normal, mirrored or other orientation value, and when the file can't be read
	  // (the IOException is logged, not thrown).
	  double rotate = 0;

	  try {
	    ExifInterface exif = new ExifInterface(path);
	    // 读取图片中相机方向信息
	    int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	        ExifInterface.ORIENTATION_NORMAL);
	    switch (ori) {
	    case ExifInterface.ORIENTATION_ROTATE_90:
	      rotate = 90;
	      break;
	    case ExifInterface.ORIENTATION_ROTATE_180:
	      rotate = 180;
	      break;
	    case ExifInterface.ORIENTATION_ROTATE_270:
	      rotate = 270;
	      break;

	    default:
	      break;
	    }
	  } catch (IOException e) {
	    Log.e(TAG,"the picture's path has error.",e);
	  }

	  return rotate;
	}

	/**
	 * 图片旋转（在原图上修改）
	 * 
	 * @param bmp
	 *      图片
	 * @param angle
	 * 旋转角度
	 * @return 旋转后的图片bitmap
	 */
	
	public static Bitmap BmpRotate(Bitmap bmp , double angle) {
	  // The copy keeps the original pixels for reading, so pixels already rotated never feed later
	  // ones. bmp must be mutable for setPixel; it is changed and returned.
	  Bitmap src = bmp.copy(bmp.getConfig(), false);
	  int w = bmp.getWidth();
	  int h = bmp.getHeight();
	  int mx = w / 2;
	  int my = h / 2;
	  int x, y, r;
	  if (mx <= my)
	    r = mx;
	  else
	    r = my;
	  double m, n;
	  // Degrees to radians. For 90 degrees C is about 0 and S 1, so the pixel at offset (dx, dy)
	  // from the centre inside the inscribed circle takes the source pixel at offset (dy, -dx).
	  double C = Math.cos(angle / 360 * 2 * Math.PI);
	  double S = Math.sin(angle / 360 * 2 * Math.PI);
	  for (x = 0; x < w; x++)
	    for (y = 0; y < h; y++)
	      if ( ( x - mx)*( x - mx) + ( y - my)*( y - my) >= r*r )
	        bmp.setPixel(x, y, bmp.getPixel(x,y));
	      else{
	        m = C*(x - mx) + S*(y - my);
		   n = -S*(x - mx) + C*(y - my);		
	      bmp.setPixel(x, y, src.getPixel((int)m+mx, (int)n+my));
	      }
	  return bmp;
	}
}
