/*
 * Feeds an auto-complete view from a list of strings, one black TextView per entry. Its filter
 * ignores the typed text and always reports the full current list, so suggestions change only when
 * the list is replaced through setmList.
 */
package com.lanvevo.meijia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdatper extends BaseAdapter implements Filterable{
	private List<String> mList;
	private Context mContext;
	
	public AutoCompleteAdatper(Context context) {
		mContext = context;
		setmList(new ArrayList<String>());
	}

	public int getCount() {
		return  getmList() == null ? 0 : getmList().size();
	}

	public Object getItem(int position) {
		return getmList() == null ? null : getmList().get( position );
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		TextView txt = null;
		if(view != null){
			txt = (TextView) view;
		} else {
			// Rows are plain TextViews, so a recycled view is cast back to TextView. The size 20
			// is in scaled pixels, the default unit of setTextSize(float).
			txt = new TextView(mContext);
			txt.setTextColor( Color.BLACK );
			txt.setTextSize( 20.0f );
		}
		
		txt.setText( getmList().get( position ) );
		return txt;
	}

	private class AutoCompleteFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			
			// A null list is replaced by an empty one here, so the results never carry null.
			if ( getmList() == null ) {
				setmList(new ArrayList<String>());
			}
			
			results.values = getmList();
			results.count = getmList().size();
			
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// A non-empty list refreshes the dropdown; an empty one invalidates it.
			if ( results.count > 0 ) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
		
	}
	
	private AutoCompleteFilter mFilter;
	public Filter getFilter() {
		if ( mFilter == null ) {
			mFilter = new AutoCompleteFilter();
		}
		return mFilter;
	}

	public List<String> getmList() {
		return mList;
	}

	public void setmList(List<String> mList) {
		this.mList = mList;
	}
}
