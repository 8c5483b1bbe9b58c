/*
 * Drives the screens for binding a social login to an account as a small state machine over Mode.
 * It runs START, then CHOOSE_BIND_TYPE (the bind-choice container), then ACCOUNT_INFO (the account
 * form). goToNextMode and goToPreviousMode step the enum by ordinal and let updateMode swap
 * container visibility, titles and form hints. bindJialuAccount sends the email and password with
 * the held social account and device IMEI. It then logs the user in on success, or shows a toast
 * chosen by the result code.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.UserLoginActivity;
import com.lanvevo.meijia.activity.common.LanvevoFragmentActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.EmailUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.concurrent.atomic.AtomicBoolean;

public class SocialAccountBindActivity extends LanvevoFragmentActivity implements TitleBar.TitleBarShowBackFeature,
		ActivityController.EscapeToRedirector {

	private enum Mode {
		START, CHOOSE_BIND_TYPE, ACCOUNT_INFO,
	}

	/**
	 * Starts at START so that the goToNextMode call at the end of onCreate lands on
	 * CHOOSE_BIND_TYPE.
	 */
	private Mode mCurrentMode = Mode.START;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both containers must be looked up before goToNextMode, since updateMode toggles their
		// visibility.
		mConAccountInfo = findViewById(R.id.conAccountInfo);
		mBindJialuAccountInfo = findViewById(R.id.conBindJialuAccountInfo);

		parseIntentParam();
		getAccountInfoFragment();
		getJialuAccountBindFragment();

		goToNextMode();
	}

	@Override
	public void goToNextMode() {

		Mode old = mCurrentMode;

		// Advances one step by ordinal and does nothing at the last mode: from ACCOUNT_INFO
		// (ordinal 2) the next ordinal, 3, is not below the count of 3.
		int modeCount = Mode.values().length;
		if (mCurrentMode.ordinal() + 1 < modeCount) {
			mCurrentMode = Mode.values()[mCurrentMode.ordinal() + 1];

			updateMode(old, mCurrentMode);
		}
	}

	public void bindJialuAccount(final String eMail, final String password) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.userlogin_toast_posting));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		final AtomicBoolean shouldShowLoginIfFailed = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (shouldShowLoginIfFailed.get()) {

					finish();

				}
			}
		});
		progressDialog.show();
		// Runs the login-and-bind request inside the library's dialog-guarded command, together
		// with the progress dialog already shown.
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(
				SocialAccountBindActivity.this,
				"Could not create the account properly",
				R.string.userlogin_toast_posting,
				progressDialog) {

			@Override
			protected void runGuardedDialog() throws Exception {

				Result<FamilyCreateResult> result = MeijiaServices.getInstance().loginAndbindSocialAccount(
						socialAccount,
						eMail,
						password,
						app.getImei());
				FamilyCreateResult fResult = result.getData();

				// Dismissal is posted through runOnUiThread so it happens on the UI thread
				// whatever thread runs this command. It comes before the outcome is checked, so
				// the dialog closes on both success and failure.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "Dialog dismiss...");
						progressDialog.dismiss();
					}
				});

				// No data means failure: three specific result codes each pick their own message,
				// and any other code keeps the generic failure toast.
				if (fResult == null) {
					int toastResId = R.string.userlogin_toast_postingFailed;
					if (result.getCode() == 1002) {
						toastResId = R.string.userlogin_toast_postingpwderror;
					} else if (result.getCode() == 1001) {
						toastResId = R.string.bind_toast_postingAccountnotFound;
					} else if (result.getCode() == 1004) {
						toastResId = R.string.userlogin_toast_postingAccountLock;
					}

					shortToast(toastResId);

				} else {

					Log.d(TAG, "create Family success.");

					// On success the returned family result goes through the normal user login
					// path.
					UserLoginActivity.userLogin(app, SocialAccountBindActivity.this, fResult);
				}

			}
		});

	}

	private void updateMode(Mode previousMode, Mode currentMode) {
		// Each mode change is reported as an analytics event named after the mode, with the mode's
		// ordinal as the value.
		EasyTracker.getTracker().sendEvent("setup", "page", "n:" + currentMode.name(),
				(long) currentMode.ordinal());
		switch (currentMode) {

			// START has no screen of its own; it only exists before the first goToNextMode.
			case START:

				break;

			case CHOOSE_BIND_TYPE:

				mBindJialuAccountInfo.setVisibility(View.VISIBLE);
				mConAccountInfo.setVisibility(View.GONE);

				if (mTitleBar != null) {
					mTitleBar.setTitle(getString(R.string.choose_auth_login_type));
				}

				break;

			case ACCOUNT_INFO:

				mBindJialuAccountInfo.setVisibility(View.GONE);
				mConAccountInfo.setVisibility(View.VISIBLE);

				AccountInfoFragment mAccountInfo = getAccountInfoFragment();
				mAccountInfo.setEmailHint(R.string.family_setup_accountInfo_edtEmail_hint);
				mAccountInfo.setPasswordHint(R.string.family_setup_accountInfo_edtPassword_hint);
				mAccountInfo.getBtnSave().setText(R.string.common_finished);
				mConAccountInfo.requestFocus();

				// The email is prefilled only when the stored sign-in record is a valid email
				// address; any other record leaves the field as it was.
				String accoutRec = app.getSigninRecord();
				if (!StringUtils.isEmpty(accoutRec) && EmailUtils.isValidEmail(accoutRec)) {
					mAccountInfo.setEmail(accoutRec);
				}

				mTitleBar.setTitle(getString(R.string.auth_login_type_bind_exist_account));

				// The shared account form also carries name and avatar inputs, which are hidden
				// for this step.
				this.getAccountInfoFragment().getmTxtFirstName().setVisibility(View.GONE);
				this.getAccountInfoFragment().getmImgAvatar().setVisibility(View.GONE);
				this.getAccountInfoFragment().getLayAvatar().setVisibility(View.GONE);

				break;

		}

	}

	@Override
	public void goToPreviousMode() {

		// Going back from CHOOSE_BIND_TYPE closes the activity instead of returning to START. From
		// ACCOUNT_INFO it steps back one ordinal and shows the choose screen again.
		if (mCurrentMode != Mode.CHOOSE_BIND_TYPE) {
			Mode old = mCurrentMode;

			int modeCount = Mode.values().length;
			if (mCurrentMode.ordinal() - 1 <= modeCount) {
				mCurrentMode = Mode.values()[mCurrentMode.ordinal() - 1];
				updateMode(old, mCurrentMode);
			}
		} else {
			finish();
		}

	}

}
