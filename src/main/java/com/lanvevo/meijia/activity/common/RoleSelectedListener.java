/*
 * Callback that ChooseRoleFragment's host activity implements; called after each role tap.
 */
package com.lanvevo.meijia.activity.common;

public interface RoleSelectedListener
{

	void onRoleSelected();
	
}
