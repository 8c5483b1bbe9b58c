/*
 * Adapter for FamilyFriendWrapper rows that skips BeanListAdapter's bindView and does all row
 * rendering in getView through FamilyFriendAttribues.
 */
package com.lanvevo.meijia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevo.meijia.activity.family.FamilyFriendAttribues;
import com.lanvevo.meijia.activity.family.FamilyFriendWrapper;

import java.util.List;

public class FamilyFriendListAdapter extends BeanListAdapter<FamilyFriendWrapper> {
  protected static final String TAG = FamilyFriendListAdapter.class.getSimpleName();

  public FamilyFriendListAdapter(Context context, int layout) {
    super(context, layout);
  }

  public FamilyFriendListAdapter(Context context, int layout, List<FamilyFriendWrapper> list) {
    super(context, layout, list);
  }

  /**
   * Left empty because getView does the binding itself.
   */
  @Override
  protected void bindView(View view, Context context, FamilyFriendWrapper bean) {
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Positions at or past getCount fail here, before getItem is reached.
    if (position >= getCount()) {
      throw new IllegalStateException("list do not have any element at position " + position);
    }

    View view;
    // A recycled row is reused as is; only when none is given is mLayout inflated.
    if (convertView != null) {
      view = convertView;
    } else {
      view = mInflater.inflate(mLayout, parent, false);
    }

    FamilyFriendWrapper wrapper = (FamilyFriendWrapper) getItem(position);
    // A fresh attributes holder is built on every call, even for recycled views.
    FamilyFriendAttribues attribues = new FamilyFriendAttribues(view);
    // mContext is cast to Activity, so the adapter must be built with an Activity context or this
    // throws ClassCastException.
    attribues.update(null, (Activity) mContext, null, view, wrapper.getBusinessObject(), position);
    return view;
  }
}
