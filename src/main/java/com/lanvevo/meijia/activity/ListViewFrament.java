/*
 * List fragment that adds nothing to AbstractListFrament beyond a log tag.
 */
package com.lanvevo.meijia.activity;

import android.os.Bundle;

public class ListViewFrament extends AbstractListFrament {

	protected static final String TAG = ListViewFrament.class.getSimpleName();

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
