/*
 * Adapter for FamilyMembersWrapper rows that bypasses BeanListAdapter's bindView and builds each
 * row in getView through FamilyMembersAttribues.
 */
package com.lanvevo.meijia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevo.meijia.activity.family.FamilyMembersAttribues;
import com.lanvevo.meijia.activity.family.FamilyMembersWrapper;

import java.util.List;

public class FamilyMemberListAdapter extends BeanListAdapter<FamilyMembersWrapper> {
  protected static final String TAG = FamilyMemberListAdapter.class.getSimpleName();

  public FamilyMemberListAdapter(Context context, int layout) {
    super(context, layout);
  }

  public FamilyMemberListAdapter(Context context, int layout, List<FamilyMembersWrapper> list) {
    super(context, layout, list);
  }

  /**
   * Empty on purpose, since getView performs the whole binding.
   */
  @Override
  protected void bindView(View view, Context context, FamilyMembersWrapper bean) {
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Out-of-range positions throw IllegalStateException with the position, before getItem is
    // called.
    if (position >= getCount()) {
      throw new IllegalStateException("list do not have any element at position " + position);
    }

    View view;
    // Reuses the recycled view when present; otherwise inflates mLayout without attaching it to
    // parent.
    if (convertView != null) {
      view = convertView;
    } else {
      view = mInflater.inflate(mLayout, parent, false);
    }

    FamilyMembersWrapper wrapper = (FamilyMembersWrapper) getItem(position);
    // A new FamilyMembersAttribues wraps the view on every call, including for recycled rows.
    FamilyMembersAttribues attribues = new FamilyMembersAttribues(view);
    // mContext is cast to Activity, so constructing with a non-Activity context fails here with
    // ClassCastException.
    attribues.update(null, (Activity) mContext, null, view, wrapper.getBusinessObject(), position);
    return view;
  }
}
