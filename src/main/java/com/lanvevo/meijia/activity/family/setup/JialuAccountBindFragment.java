/*
 * Lets the user say whether they already hold an account before a social login is bound, and
 * routes them on that choice. Two radio buttons are kept mutually exclusive, and each change is
 * copied into the host activity's hasJialuAccount flag. The create button reads that flag. If it
 * is set, the button advances the host SocialAccountBindActivity to its next mode. Otherwise it
 * launches FamilySetupActivity with the profile data the host carries. The host must be a
 * SocialAccountBindActivity, because both the button path and one radio listener cast to it.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.LanvevoFragmentActivity;
import com.lanvevo.meijia.utils.StringUtils;
import com.throrinstudio.android.common.libs.validator.Form;

public class JialuAccountBindFragment extends Fragment {
	protected static final String TAG = JialuAccountBindFragment.class.getSimpleName();

	private Form mForm;

	private View mBtnCreate;

	private RadioButton mNewAccount;
	private RadioButton mHasAccount;

	private final View.OnClickListener mCreateOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LanvevoFragmentActivity activity = (LanvevoFragmentActivity) getActivity();

			if (activity.hasJialuAccount) {
				goToNextFragment();
			} else {
				startFamilySetup();
			}

		}
	};

	/**
	 * Asks the host to advance its mode; from the choose-bind-type step this shows the
	 * existing-account form.
	 */
	private void goToNextFragment() {
		((SocialAccountBindActivity) getActivity()).goToNextMode();
	}

	/**
	 * Hands the profile held by the host (family name, avatar URL, nickname and social account) to
	 * FamilySetupActivity, with socialAuth set to true.
	 */
	private void startFamilySetup() {
		LanvevoFragmentActivity activity = (LanvevoFragmentActivity) getActivity();

		Intent intent = new Intent(getActivity(), FamilySetupActivity.class);
		intent.putExtra("familyName", activity.familyName);
		intent.putExtra("avatarUrl", activity.avatarUrl);
		intent.putExtra("nickName", activity.nickName);
		intent.putExtra("socialAuth", true);
		intent.putExtra("sa", activity.socialAccount);
		startActivity(intent);
	}

	public static JialuAccountBindFragment newInstance() {
		return new JialuAccountBindFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.jialu_account_bind, container, false);
		mForm = new Form();

		mNewAccount = (RadioButton) contentView.findViewById(R.id.rbtn_newAccount);
		mHasAccount = (RadioButton) contentView.findViewById(R.id.rbtn_hasAccount);

		// setChecked only notifies listeners when the state actually changes, so unchecking one
		// button checks the other and the mutual calls stop after one round, leaving the host flag
		// matching mHasAccount.
		mNewAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mHasAccount.setChecked(false);
					((SocialAccountBindActivity)getActivity()).hasJialuAccount = false;
				} else {
					mHasAccount.setChecked(true);
					((SocialAccountBindActivity)getActivity()).hasJialuAccount = true;
				}
			}
		});

		mHasAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mNewAccount.setChecked(false);
					((LanvevoFragmentActivity)getActivity()).hasJialuAccount = true;
				} else {
					mNewAccount.setChecked(true);
					((LanvevoFragmentActivity)getActivity()).hasJialuAccount = false;
				}
			}
		});

		// The listeners are attached before this, so the initial selection also writes the host
		// flag whenever it changes a button. A stored sign-in record preselects the
		// existing-account option, and an empty one preselects the new-account option.
		String signinAccount = ((FamilySocialApplication) getActivity().getApplication()).getSigninRecord();
		if (!StringUtils.isEmpty(signinAccount)) {
			mHasAccount.setChecked(true);
			mNewAccount.setChecked(false);
		} else {
			mNewAccount.setChecked(true);
			mHasAccount.setChecked(false);
		}

		mBtnCreate = contentView.findViewById(R.id.btnCreate);
		mBtnCreate.setOnClickListener(mCreateOnClickListener);

		return contentView;
	}

}
