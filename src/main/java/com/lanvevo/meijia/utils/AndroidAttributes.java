/*
 * Android-side helpers: an image picker factory, a validation callback and a section header row
 * for settings lists. ListSectionWrapper builds a ListSectionAttributes from each new row view,
 * and updateView casts that same object back to write the title into the row's label.
 */
package com.lanvevo.meijia.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ImagePicker;
import com.lanvevo.meijia.model.SettingItem;

/**
 * 
 * 以Android系统类为主的辅助类
 * 
 */
public class AndroidAttributes {
	/**
	 * 获取图片选择工具类实例
	 * 
	 * @param activity
	 * @return
	 */
	public static ImagePicker getImagePicker(final Activity activity) {
		return new ImagePicker(activity);
	}
	
	public static interface OnValidationListener {
		/**
		 * 验证通过触发事件
		 * @param toFocus
		 */
		public void onValidation(boolean toFocus);
	}
	
	/**
	 * 列表 标题
	 */
	public static final class ListSectionWrapper
	extends SettingItem
	{
		public ListSectionWrapper(String title) {
			super(title);
		}
		
		@Override protected Object extractNewViewAttributes(Activity activity, View view, String title) {
			return new ListSectionAttributes(view);
		}
		
		/**
		 * Returns false for every title, so header rows report themselves as not enabled.
		 */
		public boolean isEnabled(String title) {
			return false;
		}
		
		protected void updateView(Activity activity, Object viewNewAttributes, View view, String title, int position) {
			final ListSectionAttributes attributes=(ListSectionAttributes)viewNewAttributes;
			attributes.update(title);
		}
	}
	
	/**
	 * 列表标题属性对象
	 */
	public static final class ListSectionAttributes {
		private final View view;
		private final TextView label;
		
		public ListSectionAttributes(View view) {
			this.view=view;
			// Looked up once per view; if the layout has no view with id label, findViewById gives
			// null and update fails.
			this.label=(TextView)view.findViewById(R.id.label);
		}
		
		public void update(String title) {
			this.label.setText(title);
		}
	}
}
