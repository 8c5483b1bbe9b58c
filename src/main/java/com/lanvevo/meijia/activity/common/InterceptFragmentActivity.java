/*
 * Runs the base onCreate, which sets app, then passes this activity to app.activityRedirector.
 */
package com.lanvevo.meijia.activity.common;

import android.os.Bundle;

/** 登录时的拦截 */
public class InterceptFragmentActivity extends LanvevoFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app.activityRedirector(this);
	}
	
}
