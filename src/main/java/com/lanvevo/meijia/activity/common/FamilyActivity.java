package com.lanvevo.meijia.activity.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lanvevo.meijia.Destroyable;

/**
 * Plain Activity base keeping the same destroyed and paused flags and toast helpers as
 * LanvevoFragmentActivity.
 */
public class FamilyActivity extends Activity implements Destroyable
{
	
	private boolean mDestroyed;
	
	private boolean mPaused;
	
	/**
	 * @return The default shared preferences of the application
	 */
	public SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	public boolean isDestroyed()
	{
		return mDestroyed;
	}
	
	/**
	 * Indicates if the activity is currently on pause.
	 * 
	 * @return {@code true} if the activity is currently on pause, {@code false} otherwise
	 */
	public boolean isPaused()
	{
		return mPaused;
	}
	
	/**
	 * Displays a long duration {@link Toast Toast}.
	 */
	protected void longToast(int text)
	{
		ToastHelper.get().toast(this, getString(text), Toast.LENGTH_LONG);
	}
	
	/**
	 * Displays a long duration {@link Toast Toast}.
	 */
	protected void longToast(String text)
	{
		ToastHelper.get().toast(this, text, Toast.LENGTH_LONG);
	}
	
	@Override
	protected void onDestroy()
	{
		// Set before super so anything run during teardown already sees true.
		mDestroyed = true;
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// Set before super here and cleared after super in onResume, so the flag covers both
		// transitions.
		mPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mPaused = false;
	}
	
	/**
	 * Displays a short duration {@link Toast Toast}.
	 */
	protected void shortToast(int text)
	{
		ToastHelper.get().toast(this, getString(text), Toast.LENGTH_SHORT);
	}
	
	/**
	 * Displays a short duration {@link Toast Toast}.
	 */
	protected void shortToast(String text)
	{
		ToastHelper.get().toast(this, text, Toast.LENGTH_SHORT);
	}
	
}
