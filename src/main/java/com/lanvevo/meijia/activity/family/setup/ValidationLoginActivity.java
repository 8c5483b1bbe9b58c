/*
 * Runs a two-step flow inside one activity: an account-info container and a validation-code
 * container are switched by a Mode enum that advances START → ACCOUNT_INFO → VALIDATE_CODE.
 * onCreate attaches the fragments, enters the first step and registers an SMS receiver; onResume
 * hands that receiver the code field; onDestroy stops the code fragment's handler and unregisters
 * it. Back presses step back one mode, or finish from the first step. verifyMobile sends mobile,
 * code and access token to the server under a progress dialog and, on success, dismissing the
 * dialog opens FamilySetupActivity with the mobile as "account".
 */
package com.lanvevo.meijia.activity.family.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.LanvevoFragmentActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.service.SmsReceiver;
import com.lanvevo.meijia.utils.Log;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 重置密码第一步：输入个人信息(1)->输入验证码(2)
 *
 */
public class ValidationLoginActivity extends LanvevoFragmentActivity implements TitleBar.TitleBarShowBackFeature, ActivityController.EscapeToRedirector {

  /**
   * Also used as the prefix of the analytics page names, e.g. "ValidationLoginActivity-Account".
   */
  protected static final String TAG = ValidationLoginActivity.class.getSimpleName();

  /**
   * Cached reference, filled lazily by getResetPwdAccountFragment.
   */
  protected ResetPwdAccountFragment mResetPwdAccountFragment;
  /**
   * Created and registered in onCreate, unregistered in onDestroy; onResume passes it the code
   * input view.
   */
  private SmsReceiver smsReceiver;

  /**
   * Constant order matters: mode changes move by ordinal, so START(0) → ACCOUNT_INFO(1) →
   * VALIDATE_CODE(2).
   */
  private enum Mode {
    START, ACCOUNT_INFO, VALIDATE_CODE
  }

  /**
   * START has no screen of its own; the goToNextMode call in onCreate moves straight to
   * ACCOUNT_INFO.
   */
  private Mode mCurrentMode = Mode.START;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mConAccountInfo = findViewById(R.id.conAccountInfo);
    mConValidationCode = findViewById(R.id.conValidationCode);

    // Called for their side effect of attaching both fragments before the first updateMode, which
    // reads them.
    getResetPwdAccountFragment();
    getValidationCodeFragment();
    // 进入第一模块
    goToNextMode();
    
    // The receiver lives only as long as this activity, because onDestroy unregisters it.
    IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    smsReceiver = new SmsReceiver();
    registerReceiver(smsReceiver, filter);
  }

  /**
   * Looks up by container id first, so a fragment already held by the fragment manager after
   * recreation is reused rather than added a second time.
   */
  protected ResetPwdAccountFragment getResetPwdAccountFragment() {
    if (mResetPwdAccountFragment == null) {
      mResetPwdAccountFragment = (ResetPwdAccountFragment) getSupportFragmentManager().findFragmentById(R.id.conAccountInfo);
      if (mResetPwdAccountFragment == null) {
        mResetPwdAccountFragment = ResetPwdAccountFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.conAccountInfo, mResetPwdAccountFragment);
        transaction.commit();
      }
    }
    return mResetPwdAccountFragment;
  }

  @Override
  public void goToNextMode() {
    // Example: from START, index 1 < 3 gives ACCOUNT_INFO; from VALIDATE_CODE, index 3 is not < 3,
    // so nothing changes.
    final Mode previousMode = mCurrentMode;
    int count = Mode.values().length;
    int index = mCurrentMode.ordinal() + 1;
    if (index < count) {
      mCurrentMode = Mode.values()[index];
      updateMode(previousMode, mCurrentMode);
    }
  }

  @Override
  public void goToPreviousMode() {
    // On the first step, back leaves the activity; from VALIDATE_CODE (ordinal 2), index 1 returns
    // to ACCOUNT_INFO.
    if (mCurrentMode != Mode.ACCOUNT_INFO) {
      final Mode previousMode = mCurrentMode;
      int count = Mode.values().length;
      int index = mCurrentMode.ordinal() - 1;
      if (index <= count) {
        mCurrentMode = Mode.values()[index];
        updateMode(previousMode, mCurrentMode);
      }
    } else {
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    // Routed through mode logic so back on the code step returns to the account step instead of
    // closing.
    goToPreviousMode();
  }

  private void updateMode(Mode previousMode, Mode currentMode) {
    // Only the two real steps change the screen; START falls through to default.
    switch (currentMode) {
      case ACCOUNT_INFO:
        MobclickAgent.onEvent(this, "input_forgetpwd");
        mConAccountInfo.setVisibility(View.VISIBLE);
        mConValidationCode.setVisibility(View.GONE);

        if (mTitleBar != null) {
          mTitleBar.setTitle(getString(R.string.reset_password_title));
        }

        MobclickAgent.onPageStart(TAG + "-Account");
        MobclickAgent.onPageEnd(TAG + "-Account");
        break;

      case VALIDATE_CODE:
        // The mobile handed to the code fragment is whatever text is in the account fragment's
        // getmEdtEmail field at this moment.
        getValidationCodeFragment().sendMessageDelayed();
        getValidationCodeFragment().setMobile(getResetPwdAccountFragment().getmEdtEmail().getText().toString());

        mConValidationCode.setVisibility(View.VISIBLE);
        mConAccountInfo.setVisibility(View.GONE);

        if (mTitleBar != null) {
          mTitleBar.setTitle(getString(R.string.title_check_mobile));
        }

        MobclickAgent.onPageStart(TAG + "-ValidationCode");
        MobclickAgent.onPageEnd(TAG + "-ValidationCode");
        break;

      default:
        break;
    }
  }

  protected void verifyMobile(final String verifyCode, final String mobile, final EditText view) {
    // bind phone to app server
    final ProgressDialog progressDialog = new ProgressDialog(ValidationLoginActivity.this);
    progressDialog.setMessage(getString(R.string.common_press_wait));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    // Shared between the command body, which sets it, and the dismiss listener, which reads it
    // once the dialog closes.
    final AtomicBoolean isSuccess = new AtomicBoolean(false);
    // Navigation waits for dismissal, so the next screen opens only after the dialog is gone.
    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (isSuccess.get()) {
          Intent intent = new Intent(ValidationLoginActivity.this, FamilySetupActivity.class);
          intent.putExtra("account", mobile);
          startActivity(intent);
        }
      }
    });
    progressDialog.show();

    // If the server call throws, the dismiss at the end of the body is skipped and the exception
    // goes to the guarded command, which was given the same dialog.
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not create the account properly", R.string.common_press_wait, progressDialog) {

      @Override
      protected void runGuardedDialog() throws Exception {
        Result<Boolean> model = MeijiaServices.getInstance().verifyMobile(mobile, verifyCode, ValidationLoginActivity.this.app.getAccessToken());
        // Code 0 is the only result that sets isSuccess; every other code leaves it false, so no
        // navigation.
        if (model.getCode() == 0) {
          isSuccess.set(true);
        } else {
          if (1013 == model.getCode()) {
            // setError and requestFocus touch the view, so they are posted to the UI thread.
            ValidationLoginActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                view.requestFocus();
                view.setError(ValidationLoginActivity.this.getString(R.string.mobile_has_binded));
              }
            });
          } else if (1014 == model.getCode()) {
            ToastHelper.get().toast(ValidationLoginActivity.this, ValidationLoginActivity.this.getString(R.string.validation_code_send_limit), Toast.LENGTH_SHORT);
          } else if (1015 == model.getCode()) {
            ToastHelper.get().toast(ValidationLoginActivity.this, ValidationLoginActivity.this.getString(R.string.mobile_invalid), Toast.LENGTH_SHORT);
          } else {
            // Codes other than 0, 1013, 1014 and 1015 are logged and get the generic failure
            // toast.
            Log.d(TAG, "bind error.   errorcode:" + model.getCode());
            ToastHelper.get().toast(ValidationLoginActivity.this, ValidationLoginActivity.this.getString(R.string.send_verify_code_failed), Toast.LENGTH_SHORT);
          }
        }
        // Reached for every returned result; this dismissal fires the listener above.
        ValidationLoginActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            progressDialog.dismiss();
          }
        });
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-set on every resume so the receiver writes into the current code field.
    smsReceiver.setView(getValidationCodeFragment().getValidationCode());
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The fragment's pending messages are cleared before the receiver is unregistered.
    getValidationCodeFragment().remodMessageHandler();
    unregisterReceiver(smsReceiver);
  }
}
