/*
 * Extends EditText so the paste menu action inserts clipboard text with emoji keys shown as images
 * through EmotionParser. Every constructor picks a clipboard handler by API level: the newer one
 * reads ClipData and its MIME type, the older one reads plain text only. onTextContextMenuItem
 * sends paste to that handler and falls back to the standard paste when the handler declines or
 * throws. Intent and URI clips go to an optional OnContextPasteMenuClick listener, which gets the
 * selection bounds to act on.
 */
package com.lanvevo.meijia.view;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.EditText;

import com.lanvevo.meijia.activity.common.AndTools;

/**
 * 增强的EditText
 */
@SuppressLint("NewApi")
public class JialuEditText extends EditText {

	private static final String TAG = JialuEditText.class.getSimpleName();

	private AbsContextMenuHandler mContextMenuHandler;

	public JialuEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViewAttrs();
	}

	public JialuEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViewAttrs();
	}

	public JialuEditText(Context context) {
		super(context);
		initViewAttrs();
	}

	/**
	 * Runs from each constructor, so mContextMenuHandler is non-null before
	 * setOnContextPasteMenuClick or any menu action can reach it.
	 */
	private void initViewAttrs() {
		if (AndTools.isCompatibleApiLevel(Build.VERSION_CODES.HONEYCOMB)) {
			Log.d(TAG, "ContextMenuHandler11");
			mContextMenuHandler = new ContextMenuHandler11();
		} else {
			Log.d(TAG, "ContextMenuHandler10");
			mContextMenuHandler = new ContextMenuHandler10();
		}			
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean handled = false;
		if (id == android.R.id.paste) {
			// A handler exception is logged and the standard paste runs instead, so pasting still
			// works.
			try {
				handled = mContextMenuHandler.handlePaste(getContext(), this);
			} catch (Throwable tr) {
				Log.e(TAG, "ContextMenuHandler error-->>", tr);
				return super.onTextContextMenuItem(id);
			}
		}
		
		if (handled) {
			return true;
		}
		return super.onTextContextMenuItem(id);
	}

	/**
	 * The listener is stored on the handler; only the API 11 handler calls it, for Intent and URI
	 * clips.
	 */
	public void setOnContextPasteMenuClick(OnContextPasteMenuClick cl) {
		mContextMenuHandler.setOnContextPasteMenuClick(cl);
	}
	
	public interface OnContextPasteMenuClick {
		
		public boolean onIntentTextPaste(EditText editText, Intent intent, int min, int max);
		
		public boolean onURITextPaste(EditText editText, Uri uri, int min, int max);
		
	}
	
	/**
	 * The inner class depend {@link android.content.ClipboardManager} of Android
	 */
	private static class ContextMenuHandler11 extends AbsContextMenuHandler {
		
		/**
		 * Returns false, letting the standard paste run, when there is no clip, the clip is empty
		 * plain text, or its MIME type is none of the three handled; only item 0 and MIME type 0
		 * are examined.
		 */
		@Override
		public boolean handlePaste(Context context, EditText editText) {
			android.content.ClipboardManager clip = (android.content.ClipboardManager)
					context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cd = clip.getPrimaryClip();
			if (cd == null) {
				return false;
			}
			Editable mText = editText.getText();
			SparseIntArray minMax = getEditTextMinMax(editText);
			int min = minMax.get(KEY_MIN, -1);
			int max = minMax.get(KEY_MAX, -1);
			if (min < 0) {
				min = 0;
			}
			if (max < 0) {
				max = 0;
			}
			if (cd.getItemCount() > 0) {
				ClipData.Item item = cd.getItemAt(0);
				ClipDescription description = clip.getPrimaryClipDescription();
				String mimeType = description.getMimeType(0);
				Log.d(TAG, "CLIP mimeType: " + mimeType);
				if (ClipDescription.MIMETYPE_TEXT_PLAIN.equals(mimeType)) {
					CharSequence copy = item.getText();
					if (copy != null && copy.length() > 0) {
						CharSequence emotionCS = EmotionParser.parser(context, copy);				
						if (emotionCS != null) {
							// The cursor is moved to the end of the range just before that range
							// is replaced with the span-bearing text.
							Selection.setSelection(mText, max);
							mText.replace(min, max, emotionCS);
						}
						return true;
					}
					return false;						
				} else if (ClipDescription.MIMETYPE_TEXT_INTENT.equals(mimeType)) {
					// Without a listener these clip types are still reported as handled, so
					// nothing is pasted at all.
					return mMenuClick != null ? mMenuClick.onIntentTextPaste(editText, item.getIntent(), min, max) : true;				
				} else if (ClipDescription.MIMETYPE_TEXT_URILIST.equals(mimeType)) {
					return mMenuClick != null ? mMenuClick.onURITextPaste(editText, item.getUri(), min, max) : true;
				}
			}
			return false;
		}
		
	}

	/**
	 * The inner class depend {@link android.text.ClipboardManager} of Android
	 */
	@SuppressWarnings("deprecation")
	private static class ContextMenuHandler10 extends AbsContextMenuHandler {

		@Override
		public boolean handlePaste(Context context, EditText editText) {
			// Pre-API 11 path: only text is read, so any non-empty clip is parsed and pasted here,
			// and an empty one falls back to the standard paste.
			ClipboardManager clip = (ClipboardManager)
					context.getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence cs = clip.getText();
			if (cs != null && cs.length() > 0) {
				Editable mText = editText.getText();
				SparseIntArray minMax = getEditTextMinMax(editText);
				int min = minMax.get(KEY_MIN, -1);
				int max = minMax.get(KEY_MAX, -1);
				if (min < 0) {
					min = 0;
				}
				if (max < 0) {
					max = 0;
				}
				CharSequence emotionCS = EmotionParser.parser(context, cs);				
				if (emotionCS != null) {
					Selection.setSelection(mText, max);
					mText.replace(min, max, emotionCS);
				}
				return true;
			}
			return false;
		}

	}

	/**
	 * Shared base that holds the optional listener and computes the range a paste replaces.
	 */
	private static abstract class AbsContextMenuHandler {

		protected OnContextPasteMenuClick mMenuClick = null;		

		/**
		 * Keys into the SparseIntArray returned by getEditTextMinMax.
		 */
		public static final int KEY_MIN = 1;

		public static final int KEY_MAX = KEY_MIN + 1;

		public void setOnContextPasteMenuClick(OnContextPasteMenuClick cl) {
			this.mMenuClick = cl;
		}

		public abstract boolean handlePaste(Context context, EditText editText);

		/**
		 * Gives the sorted, non-negative selection range. An unfocused field uses 0 to its length,
		 * so a paste replaces all its text. A backwards selection such as start 5, end 2 becomes
		 * min 2, max 5, and a missing selection of -1 becomes 0.
		 */
		public SparseIntArray getEditTextMinMax(EditText editText) {
			int selStart = editText.getSelectionStart();
			int selEnd = editText.getSelectionEnd();

			Editable mText = editText.getText();
			if (!editText.isFocused()) {
				selStart = 0;
				selEnd = mText.length();
			}
			int min = Math.min(selStart, selEnd);
			int max = Math.max(selStart, selEnd);
			if (min < 0) {
				min = 0;
			}
			if (max < 0) {
				max = 0;
			}
			SparseIntArray ret = new SparseIntArray();
			ret.put(KEY_MIN, min);
			ret.put(KEY_MAX, max);
			return ret;
		}

	}
}
