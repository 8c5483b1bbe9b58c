/*
 * Base adapter that holds a list of beans and inflates one layout per row. getView bounds-checks
 * the position, reuses convertView or inflates mLayout, and passes the row to the subclass's
 * bindView. Several subclasses override getView instead and use mContext, mInflater, mLayout and
 * cache directly.
 */
package com.lanvevo.meijia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BeanListAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> items;
	protected LayoutInflater mInflater;
	protected int mLayout;
	
	protected ViewCache cache = new ViewCache();
	protected final String TAG = BaseAdapter.class.getSimpleName();

	public BeanListAdapter(Context context, int layout, List<T> items) {
		this.mContext = context;
		this.items = items;
		this.mLayout = layout;
		mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public BeanListAdapter(Context context, int layout) {
		// items stays null here, and getCount reads items.size(). So setData or setDataQuietly
		// must run before the list asks for its size.
		this(context, layout, null);
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(position >= getCount()){
			throw new IllegalStateException( "list do not have any element at position "+ position );
		}
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			// parent is passed only so the layout's params resolve against it; the AdapterView
			// adds the row itself.
			view = mInflater.inflate( this.mLayout, parent, false /* no auto attach */);
		}
		T item = (T) getItem(position);
		bindView(view, mContext, item);
		return view;
	}

	protected abstract void bindView(View view, Context context, T item);

	/**
	 * Replaces the current data without notifying observers.
	 * @param data
	 */
	public void setDataQuietly(List<T> data) {
		if(data == null) {
			throw new IllegalArgumentException("The data should not be null");
		}
		this.items = data;
	}
	
	public void setData(List<T> data) {
		setDataQuietly(data);
		notifyDataSetChanged();
	}
	
	/**
	 * Appends in place without notifying observers, so callers call notifyDataSetChanged
	 * afterwards. items must be a mutable list.
	 */
	public void addData(T data) {
		if(data == null){
			throw new IllegalArgumentException("The data should not be null");
		}
		this.items.add(data);
	}
	
	
	public void cleanViewCache(){
		cache.clear();
	}
	
}
