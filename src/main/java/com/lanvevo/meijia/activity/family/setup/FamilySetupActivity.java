/*
 * Drives a step-by-step family sign-up flow: family name, role choice, profile setup and account
 * details, each held by a fragment in its own container view, with one container shown at a time.
 * A Mode value holds the current step and moves by enum ordinal through goToNextMode and
 * goToPreviousMode. For each step, updateMode swaps container visibility, sets the title and
 * copies data forward: the role into the profile step, and the first name and avatar into the
 * account step. The profile and account steps swap with a two-half 3D flip, and back navigation is
 * ignored while mAnimating is set. The family-name check and final registration run as background
 * commands behind a non-cancelable progress dialog, whose dismiss listener advances or closes the
 * screen only after success.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ChooseRoleFragment;
import com.lanvevo.meijia.activity.common.LanvevoFragmentActivity;
import com.lanvevo.meijia.activity.common.ImagePicker;
import com.lanvevo.meijia.activity.common.RoleSelectedListener;
import com.lanvevo.meijia.activity.common.RoleUtil;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.RoleType;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.KeyboardUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.http.HttpClientGW;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.app.SmartGroupActivity;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class FamilySetupActivity extends LanvevoFragmentActivity implements
		TitleBar.TitleBarShowBackFeature, ActivityController.EscapeToRedirector, RoleSelectedListener {

	/**
	 * Declaration order is the flow order, because navigation steps by ordinal; reordering or
	 * inserting constants changes which step follows which. START is a pre-state that onCreate
	 * leaves at once.
	 */
	private enum Mode {
		START, FAMILY_NAME, CHOOSE_ROLE, PROFILE_SETUP, ACCOUNT_INFO
	}

	protected static final String TAG = FamilySetupActivity.class
			.getSimpleName();

	protected FamilyNameFragment mFamilyNameFragment;
	
    protected View mConFamilyName;
	
	/**
	 * Starts at START so that the first goToNextMode call in onCreate lands on FAMILY_NAME.
	 */
	private Mode mCurrentMode = Mode.START;

	/**
	 * Set while a flip animation runs; back navigation is ignored meanwhile
	 */
	protected volatile boolean mAnimating;

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
        // Containers must be looked up before goToNextMode below, since updateMode toggles their
        // visibility.
        mConFamilyName = this.findViewById(R.id.conFamilyName);
        mConChooseRole  = this.findViewById(R.id.conChooseRole);
        mConProfileSetup  = this.findViewById(R.id.conProfileSetup);
        mConAccountInfo   = this.findViewById(R.id.conAccountInfo);
        
		parseIntentParam();
		// Each getter reuses a fragment already attached to its container or adds a new one, so
		// all four fragments exist before any step is shown.
		getFamilyNameFragment();
		getChooseRoleFragment();
		getProfileSetupFragment();
		getAccountInfoFragment();
		
		// START becomes FAMILY_NAME here, which hides the other three containers so only one step
		// is visible from now on.
		goToNextMode();
		
		if (!StringUtils.isEmpty(avatarUrl)) {
			// The avatar download runs off the UI thread. avatarLocalPath is set only when
			// downFile does not return -1, and the profile step uses it only if it is already set
			// when that step is entered.
			SmartCommands.execute(new Runnable() {
				public void run() {
					String imgFileName = String.valueOf(System.currentTimeMillis());
					int stateCode = HttpClientGW.downFile(avatarUrl, imgFileName, null);
					if(stateCode!=-1){
						avatarLocalPath = Uri.fromFile(new File(Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + imgFileName)).toString();
					}
				}
			});
	   }
	}

	protected  ChooseRoleFragment getChooseRoleFragment() {
		// Looks up an existing fragment in the container first and adds a new one only if none is
		// attached; later calls return the cached field.
		if (mChooseRoleFragment == null) {
			mChooseRoleFragment = (ChooseRoleFragment) getSupportFragmentManager()
					.findFragmentById(R.id.conChooseRole);
			if (mChooseRoleFragment == null) {
				mChooseRoleFragment =  ChooseRoleFragment
						.newInstance(R.layout.family_setup_choose_role);
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.add(R.id.conChooseRole, mChooseRoleFragment);
				transaction.commit();
			}
		}
		return mChooseRoleFragment;
	}

	protected ProfileSetupFragment getProfileSetupFragment() {
		if (mProfileSetupFragment == null) {
			mProfileSetupFragment = (ProfileSetupFragment) getSupportFragmentManager()
					.findFragmentById(R.id.conProfileSetup);
			if (mProfileSetupFragment == null) {
				mProfileSetupFragment = ProfileSetupFragment
						.newInstance();
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.add(R.id.conProfileSetup, mProfileSetupFragment);
				transaction.commit();
			}
		}
		return mProfileSetupFragment;
	}

	protected FamilyNameFragment getFamilyNameFragment() {
		if (mFamilyNameFragment == null) {
			mFamilyNameFragment = (FamilyNameFragment) getSupportFragmentManager()
					.findFragmentById(R.id.conFamilyName);
			if (mFamilyNameFragment == null) {
				mFamilyNameFragment = FamilyNameFragment.newInstance();
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.add(R.id.conFamilyName, mFamilyNameFragment);
				transaction.commit();
			}
		}
		return mFamilyNameFragment;
	}

	@Override
	public void goToPreviousMode() {
		// Back is ignored during a flip so the mode cannot change while both views are
		// mid-animation.
		if (mAnimating) {
			return;
		}
		// FAMILY_NAME is the first visible step, so back there closes the activity. Otherwise the
		// ordinal drops by one, e.g. ACCOUNT_INFO (4) becomes PROFILE_SETUP (3).
		if (mCurrentMode != Mode.FAMILY_NAME) {
			Mode previousMode = mCurrentMode;
			int modeNumber = Mode.values().length;
			int previousModeNumber = mCurrentMode.ordinal() - 1;
			if (previousModeNumber <= modeNumber) {
				mCurrentMode = Mode.values()[previousModeNumber];
				updateMode(previousMode, mCurrentMode);
			}
		} else {
			finish();
		}

	}

	@Override
	public void goToNextMode() {
		Mode previousMode = mCurrentMode;
		int modeNumber = Mode.values().length;
		// At the last step this is a no-op: ACCOUNT_INFO has ordinal 4, and 5 is not less than the
		// 5 modes.
		int nextModeNumber = mCurrentMode.ordinal() + 1;
		if (nextModeNumber < modeNumber) {
			mCurrentMode = Mode.values()[nextModeNumber];
			updateMode(previousMode, mCurrentMode);
		}
	}

	private void updateMode(Mode previousMode, Mode currentMode) {
		// Sends one analytics event per step entered, with the mode name and ordinal as value,
		// e.g. "n:CHOOSE_ROLE" with 2.
		EasyTracker.getTracker().sendEvent("setup", "page",
				"n:" + currentMode.name(), new Long(currentMode.ordinal()));
		switch (currentMode) {
		case FAMILY_NAME:
			
			mConFamilyName.setVisibility(View.VISIBLE);
			mConChooseRole.setVisibility(View.GONE);
			mConProfileSetup.setVisibility(View.GONE);
			mConAccountInfo.setVisibility(View.GONE);

			mConFamilyName.requestFocus();
			if (mTitleBar != null) {
				mTitleBar.setTitle(getString(R.string.custo_orange_setupInfo_txtInfo2));
			}
			break;
		case CHOOSE_ROLE:
			

			mConFamilyName.setVisibility(View.GONE);
			mConChooseRole.setVisibility(View.VISIBLE);
			mConProfileSetup.setVisibility(View.GONE);
			mConAccountInfo.setVisibility(View.GONE);

			mConChooseRole.requestFocus();
			if (mTitleBar != null) {
				mTitleBar
						.setTitle(getString(R.string.family_setup_txtTitle_chooseRole));
			}
			// Closes any keyboard left open by the family name input of the previous step.
			KeyboardUtil.hideKeyboard(this);
			break;
		case PROFILE_SETUP:
			// The role is copied each time this step is entered, so a changed choice on the role
			// step is picked up.
			getProfileSetupFragment().setRole(
					getChooseRoleFragment().getSelectedRole());
			
			mConFamilyName.setVisibility(View.GONE);
			mConChooseRole.setVisibility(View.GONE);
			
			// A flip runs only when coming back from ACCOUNT_INFO, turning in the reverse
			// direction. Coming from CHOOSE_ROLE simply shows the container, since account info is
			// already hidden.
			if (previousMode != Mode.ACCOUNT_INFO) {
				mConProfileSetup.setVisibility(View.VISIBLE);
			} else {
				animateFlip(mConAccountInfo, mConProfileSetup, true);
			}
			
			mConProfileSetup.requestFocus();
			if (mTitleBar != null) {
				mTitleBar
						.setTitle(getString(R.string.family_setup_title_profileSetup));
			}
			
			// Applies the downloaded avatar only if the background download has finished by now.
			if(!StringUtils.isEmpty(avatarLocalPath)){
				getProfileSetupFragment().setImgAvatar(avatarLocalPath);
			}

			break;
		case ACCOUNT_INFO:
			AccountInfoFragment accountInfoFragment = getAccountInfoFragment();
			accountInfoFragment.setFirstName(getProfileSetupFragment()
					.getFirstName());
			ImagePicker imagePickerInAccountInfo = getProfileSetupFragment()
					.getImagePicker();
			// Without an image picker, the account step shows the role's default avatar. If no
			// role is selected, the avatar is left unchanged.
			if (imagePickerInAccountInfo == null) {
				RoleType roleType = getChooseRoleFragment().getSelectedRole();
				if (roleType != null) {
					accountInfoFragment
							.setAvatarResource(RoleUtil
									.getAvatarForRoleAccountInfo(roleType));
				}

			} else {
				accountInfoFragment.setAvatarBitmap(getProfileSetupFragment()
						.getBitmap());
			}

			mConFamilyName.setVisibility(View.GONE);
			mConChooseRole.setVisibility(View.GONE);
			// Forward flip. Its end listener hides the profile container and shows the account
			// one.
			animateFlip(mConProfileSetup, mConAccountInfo, false);
			
			mConAccountInfo.requestFocus();
			if (mTitleBar != null) {
				mTitleBar
						.setTitle(getString(R.string.family_setup_title_accountInfo));
			}
			
			break;
		default:
			break;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Adds a 3d "Flip" effect to the view transition, which occurs over both
	 * views
	 * 
	 * @param outgoingView
	 *            - the outgoing view
	 * @param incomingView
	 *            - the incoming view
	 */
	private void animateFlip(final View outgoingView, final View incomingView, final boolean contrarotate) {

		// contrarotate flips the sign, so the backward flip turns the opposite way to the forward
		// one.
		int rotationDirection = 90;
		if (contrarotate) {
			rotationDirection = -rotationDirection;
		}

		// start a rotation animation to hide the outgoing view
		final float finalZDepth = getResources().getInteger(
				R.integer.setupRotationZDepth);
		// The pivot is the outgoing view's center, measured when the flip starts.
		final int centerX = outgoingView.getWidth() / 2;
		final int centerY = outgoingView.getHeight() / 2;
		SmartGroupActivity.Rotate3dAnimation rotation = new SmartGroupActivity.Rotate3dAnimation(0, rotationDirection,
				centerX, centerY, false, finalZDepth, false);
		// The whole flip lasts twice this value: one half hides outgoingView and the other half shows
		// incomingView.
		final int halfAnimationDuration = getResources().getInteger(
				R.integer.setupRotationHalfDuration);
		rotation.setDuration(halfAnimationDuration);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

				// The views are swapped at the midpoint, once the outgoing view has turned 90
				// degrees and shows edge-on.
				outgoingView.setVisibility(View.GONE);
				incomingView.setVisibility(View.VISIBLE);

				// start a rotation animation to 'show' the replacement detail
				int rotationDirection;
				if (!contrarotate) {
					rotationDirection = 180;
				} else {
					rotationDirection = -180;
				}
				SmartGroupActivity.Rotate3dAnimation rotation = new SmartGroupActivity.Rotate3dAnimation(rotationDirection,
						rotationDirection, centerX, rotationDirection, false,
						finalZDepth, true);
				rotation.setDuration(halfAnimationDuration);
				rotation.setInterpolator(new DecelerateInterpolator());

				rotation.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						mAnimating = false;
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}

				});

				incomingView.startAnimation(rotation);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				// Set when the first half starts and cleared when the second half ends, so the
				// flag covers the whole flip.
				mAnimating = true;
			}

		});

		outgoingView.startAnimation(rotation);

	}

	@Override
	public void onRoleSelected() {
		// Choosing a role advances straight from CHOOSE_ROLE to PROFILE_SETUP.
		goToNextMode();
	}

	/**
	 * We need to override this to forward the {@link ImagePicker#onActivityResult(int, int, Intent)} event to the
	 * {@link ImagePicker}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Relies on the profile fragment set up in onCreate. The result is forwarded only when
		// that fragment has a picker.
		if (mProfileSetupFragment.getImagePicker() != null) {
			mProfileSetupFragment.getImagePicker().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the steps backwards instead of leaving the screen, and closes it only from
		// FAMILY_NAME.
		goToPreviousMode();
	}

	protected void createProfileAndFamily() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.createProfile_toast_posting));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Written by the background command and read by the dismiss listener on the UI thread.
		// Only a successful creation finishes the activity; a failure leaves the flow open for
		// correction.
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (atomicBoolean.get()) {
					finish();
				}
			}
		});
		progressDialog.show();

		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this,
				"Could not create the account properly",
				R.string.createProfile_toast_posting, progressDialog) {

			@Override
			protected void runGuardedDialog() throws Exception {

				// Form values are read from the fragments inside the background command, after the
				// dialog is shown.
				String firstName = getProfileSetupFragment().getFirstName();
				String email = getAccountInfoFragment().getEmail();
				String password = getAccountInfoFragment().getPassword();
				String familyName = getFamilyNameFragment().getFamilyName();
				RoleType role = getChooseRoleFragment().getSelectedRole();
				Date birthday = getProfileSetupFragment().getBirthDate();
				ImagePicker imagePicker = getProfileSetupFragment()
						.getImagePicker();

				MeijiaServices meijiaServices = MeijiaServices.getInstance();

				FamilyInfo.FamilyCreateForm createForm = new FamilyInfo.FamilyCreateForm();
				createForm.setFamilyName(familyName);
				createForm.setBirthday(birthday);
				createForm.setFamilyRole(role.name());
				createForm.setLoginId(email);
				createForm.setPassword(password);
				createForm.setUserName(firstName);
				// Uses the picker's image file when a picker exists, else sends no picture.
				createForm.setUserPic(imagePicker == null ? null : imagePicker
						.getImageFile());
				Result<FamilyCreateResult> createResult = null;
				// For a social account, the downloaded avatar file replaces the picker image when
				// that file exists. avatarLocalPath is a file URI, or null when nothing was downloaded.
				if (socialAccount != null) {
					File imageFile = new File(avatarLocalPath == null ? "" : Uri.parse(avatarLocalPath).getPath());
					if (imageFile.exists()) {
						createForm.setUserPic(imageFile.getAbsoluteFile());
					}
					createResult = MeijiaServices.getInstance()
							.authRegister(createForm,
									app.getImei(), socialAccount);
				} else {
					createResult = meijiaServices.create(createForm,
							(FamilySocialApplication) getApplication());
				}
				FamilyCreateResult retCreateResult = createResult.getData();
				// Null data means failure. Codes 1101 and 1006 choose specific messages, and any
				// other code gets the generic failure toast.
				if (retCreateResult == null) {
					/* create familyName failed */
					if (1101 == createResult.getCode()) {
						shortToast(R.string.updatefamily_toast_postingFamilyNameExist);
					} else if (1006 == createResult.getCode()) {
						shortToast(R.string.family_toast_userAccountExist);
					} else {
						shortToast(R.string.createProfile_toast_postingFailed);
					}
				} else {
					shortToast(R.string.createProfile_toast_postingSuccess);
					// Login info is stored before the flag is set, so that it exists by the time
					// the dismiss listener finishes the activity.
					initLoginInfo(retCreateResult);
					atomicBoolean.set(true);
				}
				// The dialog is dismissed on the UI thread, which fires the dismiss listener that
				// checks the flag.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		});
	}

    protected void checkFamilyName(final String familyName, final EditText view) {
        // A name that is blank after trimming, e.g. "  ", is rejected locally with a toast and no
        // request is sent.
        if (StringUtils.isEmpty(familyName.trim())) {
            ToastHelper.get().toast(this, getString(R.string.family_setup_familyname_not_empty), Toast.LENGTH_SHORT);
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.check_family_name_exist));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (atomicBoolean.get()) {
                        goToNextMode();
                    }
                }
            });
            progressDialog.show();

            SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this,
                    "Could not create the account properly",
                    R.string.check_family_name_exist, progressDialog) {

                @Override
                protected void runGuardedDialog() throws Exception {
                    MeijiaServices meijiaServices = MeijiaServices.getInstance();
                    Result<Boolean> checkResult = meijiaServices.checkFamilyName(familyName);
                    // Only null data counts as a failed check; any non-null value sets the flag.
                    if (checkResult.getData() != null) {
                        atomicBoolean.set(true);
                    } else {
                        Log.e(TAG, "post failed. errror code:" + checkResult.getCode());
                        // For code 1101 the error is shown inline on the field, posted to the UI
                        // thread because this runs in the background.
                        if (checkResult.getCode() == 1101) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.requestFocus();
                                    view.setError(getString(R.string.family_name_has_registered));
                                }
                            });
                        } else {
                            ToastHelper.get().toast(FamilySetupActivity.this, getString(R.string.common_net_error), Toast.LENGTH_SHORT);
                        }
                    }
                    // Dismissing runs the listener, which moves from FAMILY_NAME to CHOOSE_ROLE
                    // only when the flag was set.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            });
        }
    }
}
