/*
 * Callback that a title bar back click uses instead of finishing the activity.
 */
package com.lanvevo.meijia.common.view;

public interface OnBackPressed {
	public void onBackPressed();
}
