/*
 * Wraps a DatePickerDialog that edits a GregorianCalendar owned by the caller. The picker opens on
 * the calendar's current date. On confirm, the chosen day is written into that calendar, shown in
 * the TextView, and then the caller's Runnable runs.
 */
package com.lanvevo.meijia.activity.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.text.format.DateUtils;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lanvevo.meijia.utils.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateDialog
{
	
	private static final String TAG = DateDialog.class.getSimpleName();
    /**
     * For the date dialog.
     */
    private Activity mActivity;
    
	public DateDialog(Activity activity)
	{
		this.mActivity = activity;
	}
	
	public void populateDateDialog(final GregorianCalendar calendar, final TextView textView, final Runnable runnable)
	{		
		final DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker datePicker, int year, int month, int day)
			{
				// DatePicker and Calendar both count months from zero, so the values go in
				// unchanged. The calendar's time of day is left as it was.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				textView.setText(DateUtils.formatDateTime(mActivity.getApplicationContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
				Log.d(TAG, "long:"+calendar.getTimeInMillis());
				runnable.run();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		datePickerDialog.setCancelable(true);
		datePickerDialog.show();
	}

}
