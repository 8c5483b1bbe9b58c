/*
 * A plain map from string keys to views, adding no behaviour to HashMap.
 */
package com.lanvevo.meijia.adapter;

import android.view.View;

import java.util.HashMap;

public class ViewCache extends HashMap<String, View> {
	private static final long serialVersionUID = 503539678878752483L;
}
