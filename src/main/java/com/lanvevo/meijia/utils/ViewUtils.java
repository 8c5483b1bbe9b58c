/*
 * Android view helpers. They put bitmaps into ImageViews and write dates into TextViews, either as
 * relative labels or as calendar-based strings. The public downloadPhoto runs its work through
 * SmartCommands.execute, optionally reading through the application's bitmapCache. It then posts
 * the bitmap via runOnUiThread, which hides the progress bar and calls setImage.
 */
package com.lanvevo.meijia.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.multouch.ImageViewTouch;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * 界面相关的一些快捷工具方法类
 * 
 */
public class ViewUtils {

	protected static String TAG = ViewUtils.class.getSimpleName();

	/**
	 * 根据指定的图片文件路径，在指定的{@link ImageView}中装载显示该图片
	 * 
	 * @param imageView
	 *            待装载显示图片的{@link ImageView}对象
	 * @param filePath
	 *            指定的图片文件路径
	 */
	public static void setImage(ImageView imageView, String filePath) {
		// A null path or a missing file leaves the view unchanged. A file that exists but cannot
		// be decoded yields a null bitmap, which is still set.
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
			}
		}
	}

	public static void setImage(ImageView imageView, Bitmap bitmap) {
		if (bitmap != null) {
			// A null bitmap is ignored. ImageViewTouch views take setImageBitmapResetBase with
			// true, and every other view takes setImageBitmap.
			if (imageView instanceof ImageViewTouch) {
				((ImageViewTouch) imageView).setImageBitmapResetBase(bitmap, true);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	static public void setTimeStamp(Context context, TextView view, Date date) {
		setTimeStamp(context, view, date, "yyyy年MM月dd日");
	}

	static public void setTimeStamp(Context context, TextView view, Date date, String formatPattern) {
		// A null date leaves the view's text unchanged.
		if (date != null) {
			view.setText(DateUtils.formatDate(date, formatPattern));
		}
	}

	static public void setTimeStampTimeLine(Context context, TextView view, Date date) {
		// date must be non-null. Because the absolute value is used, future dates fall into the
		// same buckets as past ones.
		long delta = System.currentTimeMillis() - date.getTime();
		// Integer division truncates, so 59 seconds gives 0 minutes and the plain label. For
		// example, 90 minutes falls in the hour branch and shows 1 (90 / 60). Exactly 60 minutes
		// still takes the minute branch. Months count as 30 days, so anything from 360 days on
		// shows the full date.
		int minutes = (int) Math.abs(delta / 1000 / 60);
		if (minutes < 1) {
			view.setText(context.getResources().getString(R.string.timeline_label));
		} else if (minutes >= 1 && minutes <= 60) {
			view.setText(context.getResources().getString(R.string.timeline_label_minute, minutes));
		} else if (minutes > 60 && minutes < 60 * 24) {
			view.setText(context.getResources().getString(R.string.timeline_label_hour, minutes / 60));
		} else if (minutes >= 60 * 24 && minutes < 60 * 24 * 30) {
			view.setText(context.getResources().getString(R.string.timeline_label_day, minutes / (60 * 24)));
		} else if (minutes >= 60 * 24 * 30 && minutes < 60 * 24 * 30 * 12) {
			view.setText(context.getResources().getString(R.string.timeline_label_month, minutes / (60 * 24 * 30)));
		} else {
			setTimeStamp(context, view, date, "yyyy年MM月dd日");
		}
	}

	static public String getEditTextValue(EditText view) {
		// view must be non-null; the result has surrounding whitespace removed.
		return view.getText().toString().trim();
	}

	static public void setTimeLine(Context context, TextView view, Date date) {
		if (date != null) {
			Calendar now = Calendar.getInstance();
			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Yesterday and the day before are found only within the same month. A date on the
			// last day of the previous month, seen on the 1st, reaches the M月d日 branch.
			if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
					&& day == calendar.get(Calendar.DAY_OF_MONTH)) {
				view.setText(context.getString(R.string.timeline_label_today, DateUtils.formatDate(date, "kk:mm")));
			} else if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
					&& day - calendar.get(Calendar.DAY_OF_MONTH) == 1) {
				view.setText(context.getString(R.string.timeline_label_yesterday, DateUtils.formatDate(date, "kk:mm")));
			} else if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
					&& day - calendar.get(Calendar.DAY_OF_MONTH) == 2) {
				view.setText(context.getString(R.string.timeline_label_befor_yesterday, DateUtils.formatDate(date, "kk:mm")));
			} else if (year == calendar.get(Calendar.YEAR)) {
				view.setText(DateUtils.formatDate(date, "M月d日 kk:mm"));
			} else {
				view.setText(DateUtils.formatDate(date, "yyyy年MM月dd日"));
			}
		}
	}

	/**
	 * Today puts 今天 in day, clears month and puts the time in year. Earlier years shift fields:
	 * day gets the month, month the year, and year the month and day. A date in a later year than
	 * now matches no branch and leaves all three views unchanged.
	 */
	static public void setTimeLine(TextView day, TextView month, TextView year, Date date) {
		if (date != null) {
			Calendar now = Calendar.getInstance();
			int cyear = now.get(Calendar.YEAR);
			int cmonth = now.get(Calendar.MONTH);
			int cday = now.get(Calendar.DAY_OF_MONTH);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			if (cyear == calendar.get(Calendar.YEAR) && cmonth == calendar.get(Calendar.MONTH) && cday == calendar.get(Calendar.DAY_OF_MONTH)) {
				day.setText("今天");
				month.setText("");
				year.setText(DateUtils.formatDate(date, "kk:mm"));
			} else if (cyear == calendar.get(Calendar.YEAR)) {
				day.setText(DateUtils.formatDate(date, "d日"));
				month.setText(DateUtils.formatDate(date, "M月"));
				year.setText(DateUtils.formatDate(date, "kk:mm"));
			} else if (cyear > calendar.get(Calendar.YEAR)) {
				day.setText(DateUtils.formatDate(date, "M月"));
				month.setText(DateUtils.formatDate(date, "yyyy年"));
				year.setText(DateUtils.formatDate(date, "M月d日"));
			}
		}
	}

	private static Bitmap downloadPhoto(Context context, final String resId, final String token, final String thumb, boolean directToS3) {
		// The application context must be a FamilySocialApplication, or the cast throws.
		FamilySocialApplication app = (FamilySocialApplication) context.getApplicationContext();
		// The cache key is resId alone, so a cached bitmap is returned whatever token, thumb or
		// directToS3 say.
		Bitmap bitmap = app.bitmapCache.get(resId);
		if (bitmap == null) {
			final String filePath = MeijiaServices.getInstance().downloadPhoto(token, resId, thumb, directToS3);
			bitmap = BitmapFactory.decodeFile(filePath);
			app.bitmapCache.put(resId, bitmap);
		}
		return bitmap;
	}

	public static void downloadPhoto(final Context context, final ImageView view, final ProgressBar progressbar, final String resId,
			final String token, final String thumb, final boolean cache, final boolean directToS3) {
		SmartCommands.execute(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				// Without the cache, decoding happens only when the returned path is non-empty and
				// the file exists; otherwise bitmap stays null.
				if (cache) {
					bitmap = downloadPhoto(context, resId, token, thumb, directToS3);
				} else {
					final String filePath = MeijiaServices.getInstance().downloadPhoto(token, resId, thumb, directToS3);
					if (!StringUtils.isEmpty(filePath)) {
						File file = new File(filePath);
						if (file.exists()) {
							bitmap = BitmapFactory.decodeFile(filePath);
						}
					}
				}
				// This runs even when bitmap is null, so the progress bar is hidden on a failed
				// download too.
				runOnUiThread(context, view, progressbar, bitmap);

			}
		});
	}

	/**
	 * context must be an Activity, or the cast throws ClassCastException. The image is set only
	 * for a non-null bitmap.
	 */
	private static void runOnUiThread(Context context, final ImageView view, final ProgressBar progressbar, final Bitmap bitmap) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressbar != null) {
					progressbar.setVisibility(View.GONE);
				}
				if (bitmap != null) {
					ViewUtils.setImage(view, bitmap);
				}
			}
		});
	}
}
