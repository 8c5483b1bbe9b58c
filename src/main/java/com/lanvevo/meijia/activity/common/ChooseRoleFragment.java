/*
 * Inflates a layout chosen by the caller that holds four role buttons, records the tapped one as a
 * RoleType and notifies the host activity through RoleSelectedListener. The host reads the choice
 * back with getSelectedRole.
 */
package com.lanvevo.meijia.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.model.RoleType;

public class ChooseRoleFragment extends Fragment
{

	/**
	 * The layout resource id travels in the arguments bundle so onCreateView can inflate it. That
	 * layout must contain btnFather, btnMother, btnSon and btnDaughter.
	 */
	public static ChooseRoleFragment newInstance(int layout)
	{
		final ChooseRoleFragment chooseRoleFragment = new ChooseRoleFragment();
		final Bundle arguments = new Bundle(1);
		arguments.putInt("layout", layout);
		chooseRoleFragment.setArguments(arguments);
		return chooseRoleFragment;
	}

	private RoleType mSelectedRole;

	private final View.OnClickListener mRoleOnClickListener = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnFather:
					mSelectedRole = RoleType.Dad;
					break;
				case R.id.btnMother:
					mSelectedRole = RoleType.Mom;
					break;
				case R.id.btnSon:
					mSelectedRole = RoleType.Son;
					break;
				case R.id.btnDaughter:
					mSelectedRole = RoleType.Daughter;
					break;
				default:
					break;
			}

			((RoleSelectedListener) getActivity()).onRoleSelected();
		}
	};

	public RoleType getSelectedRole()
	{
		return mSelectedRole;
	}

	public void setSelectedRole(RoleType role)
	{
		mSelectedRole = role;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(getArguments().getInt("layout"), container, false);
		view.findViewById(R.id.btnFather).setOnClickListener(mRoleOnClickListener);
		view.findViewById(R.id.btnMother).setOnClickListener(mRoleOnClickListener);
		view.findViewById(R.id.btnSon).setOnClickListener(mRoleOnClickListener);
		view.findViewById(R.id.btnDaughter).setOnClickListener(mRoleOnClickListener);

		return view;
	}

}
