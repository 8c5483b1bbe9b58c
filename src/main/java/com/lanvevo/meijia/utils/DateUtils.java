/*
 * Converts dates to and from text and computes day counts, ages and anniversary labels. Server
 * timestamps go through one shared UTC formatter (parse(String), toString, getCurrentDateString);
 * other fixed patterns have their own shared formatters, and calls with a caller-given pattern
 * build a new SimpleDateFormat each time. The label methods compare the current time with a date
 * using Calendar fields and fill string resources from the Activity; genChildInfo joins
 * getBirthdayLabel results for several children.
 */
package com.lanvevo.meijia.utils;

import android.app.Activity;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.model.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * The trailing Z is a quoted literal, not a zone field, so the zone comes from sdf's setting
	 * in the static block.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public static final String DATE_FORMAT_TRANS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String DATE_FORMAT_HM = "HH:mm";
	public static final String DATE_FORMAT_HMS = "HH:mm:ss";
	public static final String DATE_FORMAT_YMD_HMS = "yyyy年MM月dd日 HH:mm:ss";
	public static final String DATE_FORMAT_YMD = "yyyy年MM月dd日";
	public static final String DATE_FORMAT_SM = "yyyy:MM:dd HH:mm:ss";
	public static final String DATE_FORMAT_YMDHM = "yyyy-MM-dd' 'HH:mm";

	private static final String TAG = DateUtils.class.getSimpleName();
	private static SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			DATE_FORMAT_YMD);
	private static SimpleDateFormat hmsFormat = new SimpleDateFormat(
			DATE_FORMAT_HMS);
	private static SimpleDateFormat smFormat = new SimpleDateFormat(
			DATE_FORMAT_SM);
	private static SimpleDateFormat dspFmt = new SimpleDateFormat(
			DATE_FORMAT_YMDHM);

	static TimeZone utc = TimeZone.getTimeZone("UTC");
	static {
		// Without this the literal Z would be read and written in the device's zone. hmsFormat
		// uses GMT so that a millisecond count formats as a clock-style duration with no local
		// offset.
		sdf.setTimeZone(utc);
		hmsFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
	}

	public static class DatePattern {
		/**
		 * d日
		 */
		public static final String DD = "d日";
		/**
		 * 年
		 */
		public static final String YY = "yyyy年";
		/**
		 * 月
		 */
		public static final String MM = "M月";

		/**
		 * 月日
		 */
		public static final String MM_dd = "M月d日";

		/**
		 * 月日时分
		 */
		public static final String MM_DD_HM_COLON_24 = "M月d日 kk:mm";

		/**
		 * 12小时 时:分
		 */
		public static final String HM_COLON_12 = "hh:mm aa";

		/**
		 * 24小时 时:分
		 */
		public static final String HM_COLON_24 = "kk:mm";

		/**
		 * 年-月-日格式
		 */
		public static final String YMD_YMD = "yyyy-MM-dd ";

		/**
		 * 年月日格式
		 */
		public static final String YMD = "yyyyMMdd";

		/**
		 * 月-日-年格式
		 */
		public static final String YMD_MDY = "MM-dd-yyyy";

		/**
		 * 日-月-年格式
		 */
		public static final String YMD_DMY = "dd-MM-yyyy";

	}

	/**
	 * Defaults to 24-hour hours:minutes; setTimeFormat replaces it for all later reminder
	 * formatting and ignores null.
	 */
	private static SimpleDateFormat remiderDisplayFormet = new SimpleDateFormat(
			DatePattern.HM_COLON_24);

	/**
	 * 設定顯示的時間格式
	 *
	 * @param pattern
	 */
	public static void setTimeFormat(final String pattern) {
		if(pattern!=null)
			remiderDisplayFormet = new SimpleDateFormat(pattern);
	}

	/**
	 * 以設定的時間格式輸出提醒時間
	 *
	 * @param remiderTime
	 * @return
	 */
	public static String formatReminderHourAndMinute(final Date remiderTime) {
		if (remiderTime == null)
			return null;

		return remiderDisplayFormet.format(remiderTime);

	}

	/**
	 * 判斷是否是平日
	 *
	 * @param time
	 * @return
	 */
	public static boolean isWeekdayEvent(final Time time) {
		return (time.weekDay != Time.SUNDAY && time.weekDay != Time.SATURDAY);
	}

	/**
	 * Blank or null input gives null without parsing; text that does not match fmt is logged and
	 * also gives null.
	 */
	public static Date parse(String str, String fmt) {
		Date ret = null;
		try {
			if (str != null && str.trim().length() != 0) {
				SimpleDateFormat sdf = new SimpleDateFormat(fmt);
				ret = sdf.parse(str);
			}
		} catch (ParseException e) {
			Log.e(TAG, "", e);
		}
		return ret;
	}

	public static Date parse(String str) {
		Date ret = null;
		try {
			if (str != null && str.trim().length() != 0) {
				// Text must match DATE_FORMAT including the literal Z, and is read as UTC.
				ret = sdf.parse(str);
			}
		} catch (ParseException e) {
			Log.e(TAG, "", e);
		}
		return ret;
	}

	public static String getCurrentDateString() {
		return toString(new Date());
	}

	public static String toString(Date date) { 
		return date == null ? "" : sdf.format(date);
	}

	public static Date formatSMDate(String str) {
		Date date = null;
		try {
			if (str != null && str.trim().length() != 0) {
				date = smFormat.parse(str);
			}
		} catch (ParseException e) {
			Log.e(TAG, "str=" + str, e);
		}
		return date;
	}

	public static String formatDate(Date date, String fmt) {
		if (date == null) {
			return "";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			return sdf.format(date);
		}
	}

	public static String formatDate(Date date) {
		return date == null ? "" : dateFormat.format(date);
	}

	/**
	 * 根據指定的格式取得時間字串
	 *
	 * @param date
	 * @param formaet
	 * @return
	 */
	public static String formatTime(Date date, final String formaet) {
		return date == null ? null : DateFormat
				.format(formaet, date.getTime()).toString();
	}

	public static String formatHMS(long time) {
		return hmsFormat.format(new Date(time));
	}

	/**
	 * Null or non-numeric input falls back to 0 and gives "00:00:00". Example: "3723000" is 1 h 2
	 * min 3 s and formats as "01:02:03"; a day or more wraps, since only the time of day is
	 * printed.
	 */
	public static String formatHMS(String time) {
		long ltime = 0;
		try {
			ltime = Long.parseLong(time);
		} catch (NumberFormatException e) {
		}
		return hmsFormat.format(new Date(ltime));
	}

	public static boolean getWhetherTody(Date date) {
		SimpleDateFormat dd = new SimpleDateFormat(DATE_FORMAT_YMD);
		// Compares year-month-day text with that of today's midnight, so any time on the current
		// local day counts as today.
		return dd.format(date).equals(dd.format(getCurrentDate()));
	}

	// 偏移量保证相减结果为正，使整除按天向下取整
	private static long offset = 86400000l * 1000 * 1000;
	private static long offsetDay = offset / 86400000l;

	public static int getCurrentDiff(Date date) {

		// Adding a whole number of days keeps the numerator positive for any realistic date, so
		// division rounds down rather than toward zero. Example: 10:00 two days before today's
		// midnight is -38 h; rounding down gives -2 days, truncation would give -1. The absolute
		// value makes past and future days count alike.
		long offMilli = date.getTime() - getCurrentDate().getTime() + offset;
		long temp = offMilli / 86400000l - offsetDay;
		return Math.abs((int) temp);
	}

	public static Date getCurrentDate() {

		GregorianCalendar o = new GregorianCalendar();
		o.set(GregorianCalendar.HOUR_OF_DAY, 0);
		o.set(GregorianCalendar.MINUTE, 0);
		o.set(GregorianCalendar.SECOND, 0);
		o.set(GregorianCalendar.MILLISECOND, 0);
		return o.getTime();

	}

	public static int getRemindDaysForBirthday(Date birthday) {
		int remindDays = 0;
		if (birthday != null) {			
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			c.setTime(birthday);
			int birtyear = c.get(Calendar.YEAR);
			// Moves the birthday forward to the current year; a birthday already in the current
			// year or later is kept as is.
			while (birtyear < year) {
				c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
				birtyear = c.get(Calendar.YEAR);
			}

			Date ed = new Date();
			Date sd = c.getTime();
			long day = (ed.getTime() - sd.getTime()) / 86400000l;
			// Truncation toward zero makes a birthday less than a day ahead also give 0, so the
			// next year's date is used. Otherwise the result is the whole days until this year's
			// birthday, e.g. 21.5 days ahead gives 21.
			if (day >= 0) {
				// sd+1year -ed
				c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
				sd = c.getTime();
				day = (sd.getTime() - ed.getTime()) / 86400000l;
				remindDays = (int) day;
			} else {
				// -ed+sd
				day = (sd.getTime() - ed.getTime()) / 86400000l;
				remindDays = (int) day;

			}
		}

		return remindDays;

	}

	public static int getAge(Date birthDay) throws Exception {
		Calendar cal = Calendar.getInstance();

		if (cal.getTime().before(birthDay)) {
			throw new IllegalArgumentException(
					"The birthDay is before Now.It's unbelievable!");
		}

		int yearNow = cal.get(Calendar.YEAR);
		int monthNow = cal.get(Calendar.MONTH);
		int dayNow = cal.get(Calendar.DATE);
		cal.setTime(birthDay);

		int yearBirth = cal.get(Calendar.YEAR);
		int monthBirth = cal.get(Calendar.MONTH);
		int dayBirth = cal.get(Calendar.DATE);

		int age = yearNow - yearBirth;

		// One year less when this year's birthday hasn't arrived: a later month, or the same month
		// with a later day.
		if (monthBirth > monthNow || monthBirth == monthNow && dayBirth > dayNow) {
			age--;
		}

		return age;
	}

	public static String getBirthdayLabel(final Activity activity,
			String displayName, Date birthday) {
		String birthdayLabel = null;
		if (birthday != null) {
			GregorianCalendar curCal = new GregorianCalendar();
			GregorianCalendar birthdayCal = new GregorianCalendar();
			birthdayCal.setTimeInMillis(birthday.getTime());

			int year = curCal.get(Calendar.YEAR) - birthdayCal.get(Calendar.YEAR);
			int month = curCal.get(Calendar.MONTH)
					- birthdayCal.get(Calendar.MONTH);
			int day = curCal.get(Calendar.DATE)
					- birthdayCal.get(Calendar.DATE);

			// Borrows a month when the day difference is negative; getMaximum gives the calendar's
			// largest day of month, 31 for GregorianCalendar, not the birth month's length.
			if (day < 0) {
				day = birthdayCal.getMaximum(Calendar.DATE)
						- birthdayCal.get(Calendar.DATE)
						+ curCal.get(Calendar.DATE);
				month--;
			}
			if (month < 0) {
				month += 12;
				year--;
			}

			// Under a year with no whole month shows days, under a year shows months and days,
			// otherwise years and months. A birthday in the future makes year negative, matches no
			// branch and returns null. Example: 1 year 2 months 5 days gives the year label with 1
			// and 2.
			if (year == 0 && month <= 0) {
				birthdayLabel = activity.getResources().getString(
						R.string.birthday_label_day, displayName,
						Integer.valueOf(day));
			} else if(year == 0 && month > 0){
				birthdayLabel = activity.getResources().getString(
						R.string.birthday_label_month, displayName,
						Integer.valueOf(month), Integer.valueOf(day));
			}else if(year>0){
				birthdayLabel = activity.getResources().getString(
						R.string.birthday_label_year, displayName,
						Integer.valueOf(year), Integer.valueOf(month));
			}
		}
		return birthdayLabel;
	}

	// Synchronized: dspFmt is shared, and the lists are parsed on several threads at once.
	public static synchronized Date converTime(long timestamp,TimeZone timezone){
		Date date=new Date();
		// Formatting at minute precision and parsing back in the same zone drops seconds and
		// milliseconds; if parsing fails, the current time is returned.
		dspFmt.setTimeZone(timezone);
		try {
			date=dspFmt.parse(dspFmt.format(timestamp));
		} catch (ParseException e) {
			Log.e(TAG, "", e);
		}
		return date;
	}
	
	public static String getMarryRankLabel(final Activity activity, Date marryDate){
		return getMarryRankLabel(activity, marryDate, R.string.marry_rank_label);
	}
	public static String getMarryRankLabel(final Activity activity, Date marryDate,int id) {
		
		if(marryDate==null)
			return null;
		String marry_rank_label=activity.getResources().getString(id);
		
		String[] res= activity.getResources().getStringArray(R.array.marry_rank);
		String marryRankLabel = marry_rank_label;
		if (marryDate != null) {
			GregorianCalendar curCal = new GregorianCalendar();
			GregorianCalendar marryCal = new GregorianCalendar();
			marryCal.setTimeInMillis(marryDate.getTime());

			int year = curCal.get(Calendar.YEAR) - marryCal.get(Calendar.YEAR);
			int month = curCal.get(Calendar.MONTH)- marryCal.get(Calendar.MONTH);
			int day = curCal.get(Calendar.DATE)- marryCal.get(Calendar.DATE);
			
			// The year difference is clamped to 0..60 before subtracting one when this year's
			// anniversary hasn't come yet.
			int increment=15;// 15周年以内每年一档，之后每5年一档
			int endYear=60;
			if(year<0)year=0;
			if(year>endYear)
				year=endYear;
			if (month < 0 || (month == 0 && day < 0) )
				year=year-1;			
			int index=year;
			// index equals year, so the last two tests always hold; anniversaries up to 15 years
			// use res[index] directly.
			if(index<=increment&&index>=year&&index<year+1){
				if(index>=0&&index<=res.length)
					marryRankLabel =res[index];
			}else
			if(index>increment&&index<=endYear){
			   // Beyond 15 years, each five-year band shares one entry: 16-19 give index 15, 20-24
			   // give 16, 25-29 give 17, and 60 gives 24. A year of -1 matches neither branch and
			   // leaves the default label.
			   int step=(index-increment+5)/5;
			   index=step+increment-1;
			   if(index>=0&&index<=res.length)
					marryRankLabel =res[index];
			}
		}
		return marryRankLabel;
	}
	
	public static String genChildInfo(final Activity activity,List<UserInfo> children){
		// A null or empty list gives null; children without a birthday are skipped, so a list
		// where none has one gives an empty string.
		if(children==null||children.size()==0)
			return null;
		StringBuffer str=new StringBuffer();
		for(UserInfo user:children){
			if(user.birthday!=null){
				if(str.length()>0)
					str.append(",");
				String label=DateUtils.getBirthdayLabel(activity,
						user.nickName,
								user.birthday);
				str.append(label);
			}
		}
		return str.toString();
		     
	}
}
