/*
 * Replacement for the maker's notes dialogs (com.jialu.mobile.commons), written for this project: shows
 * a note from the config that Communication fetched as an AlertDialog; a note with a link opens it
 * with ACTION_VIEW. Notes already shown are remembered in SharedPreferences, one flag per key.
 */
package com.jialu.mobile.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

public class DialogNotes {

	private final Communication mCommunication;

	public DialogNotes(Communication communication) {
		mCommunication = communication;
	}

	/** Shows the note under key unless it was already shown once. */
	public void showFirstDialogForActivity(Activity activity, String key) {
		showDialog(key, activity, false);
	}

	/**
	 * Shows the note under key; without force only the first time. True when a dialog was shown. A finishing
	 * activity shows none, and the note stays unshown.
	 */
	public boolean showDialog(String key, final Activity activity, boolean force) {
		JSONObject note = mCommunication.getNote(key);
		SharedPreferences prefs = activity.getSharedPreferences("jialu_notes", Context.MODE_PRIVATE);
		if (note == null || activity.isFinishing() || (!force && prefs.getBoolean(key, false))) {
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(note.optString("title"))
				.setMessage(note.optString("content"))
				.setNegativeButton(android.R.string.cancel, null);
		final String link = note.optString("link");
		if (link.length() > 0) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
			});
		}
		builder.show();
		prefs.edit().putBoolean(key, true).commit();
		return true;
	}
}
