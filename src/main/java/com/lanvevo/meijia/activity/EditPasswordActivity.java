/*
 * Lets the user change their password. onCreate installs the title bar. SmartActivity's lifecycle
 * then calls onRetrieveDisplayObjects, which inflates the form, and onFulfillDisplayObjects, which
 * wires the save button to onClick. onClick checks the new password and its confirmation locally,
 * then modifyPwd runs the service call in a background command behind a non-cancellable dialog. A
 * flag shared between that thread and the dialog's dismiss listener decides whether the screen
 * returns RESULT_OK and closes.
 */
package com.lanvevo.meijia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartActivity;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.concurrent.atomic.AtomicBoolean;

public class EditPasswordActivity extends SmartActivity<TitleBarAggregate> implements View.OnClickListener, TitleBar.TitleBarShowBackFeature {

  private static final String TAG = EditPasswordActivity.class.getSimpleName();
  private Button mBtnSave;
  private Button mBtnCancel;
  private FamilySocialApplication app;
  private TitleBarAttributes mTitleBar;

  private EditText mEdtCurrentPassword;
  private EditText mEdtNewPassword;
  private EditText mEdtConfirmNewPassword;

  @Override
  protected void onCreate(Bundle bundle) {
    TitleBar titleBar = new TitleBar();
    titleBar.initTitleBar(this);
    setContentView(R.layout.empty_list_view);
    this.mTitleBar = titleBar.installTitleBar(this);
    mTitleBar.setTitle(this.getString(R.string.login_edit_password));
    super.onCreate(bundle);
    app = (FamilySocialApplication) this.getApplication();
  }

  @Override
  public void onRetrieveDisplayObjects() {
    // Replaces the placeholder layout set in onCreate with the password form.
    setContentView(getLayoutInflater().inflate(R.layout.edit_password, null));
    mEdtCurrentPassword = (EditText) findViewById(R.id.currentPassword);
    mEdtNewPassword = (EditText) findViewById(R.id.newPassword);
    mEdtConfirmNewPassword = (EditText) findViewById(R.id.confirmNewPassword);
    // No current password to give: an account without one, or a reset after the code login.
    if ("n".equals(getIntent().getStringExtra("hasPwd"))) {
      mEdtCurrentPassword.setVisibility(View.GONE);
    }

    // Only this footer button is wired up. mBtnCancel is never assigned here.
    mBtnSave = (Button) findViewById(R.id.footerButton1);

  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
  }

  @Override
  public void onFulfillDisplayObjects() {
    mBtnSave.setOnClickListener(this);

  }

  @Override
  public void onSynchronizeDisplayObjects() {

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
  @Override
  public void onClick(View v) {
    // The current-password text is read even when that field is hidden, and it is passed on as
    // typed.
    final String oldpwd = mEdtCurrentPassword.getText().toString().trim();
    final String newpwd = mEdtNewPassword.getText().toString().trim();
    // Both fields are compared after trimming, so " abc " matches "abc". An empty new password
    // gets the not-empty message even when the confirmation is also empty. A mismatch such as
    // "abc" against "abd" gets the not-same message.
    if (newpwd.length() == 0 || !newpwd.equals(mEdtConfirmNewPassword.getText().toString().trim())) {
      ToastHelper.get().toast(this, getString(newpwd.length() == 0 ? R.string.valid_password_not_empty
          : R.string.valid_password_not_same), Toast.LENGTH_SHORT);
      return;
    }
    modifyPwd(oldpwd, newpwd);

  }

  /**
   * Nothing is validated here; the server's reply decides the outcome. The dialog's dismissal is
   * the single point where the screen closes.
   */
  private void modifyPwd(final String oldPwd, final String newPwd) {
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.dialog_msg_send_modify_info));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    // Written on the background thread and read in the dismiss listener on the UI thread. It stays
    // false unless the server confirms the change.
    final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (atomicBoolean.get()) {
          // Reports success to the caller with "bindstatus" set to "y".
          setResult(RESULT_OK, new Intent().putExtra("bindstatus", "y"));
          EditPasswordActivity.this.finish();
        }
      }
    });
    progressDialog.show();

    // Code that executes in a background thread
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this,
        "Could not create the account properly", R.string.dialog_msg_send_modify_info,
        progressDialog) {
      @Override
      protected void runGuardedDialog() throws Exception {

        final MeijiaServices services = MeijiaServices.getInstance();
        final Result<Boolean> result = services.modifyPwd(app.getAccessToken(), oldPwd, newPwd);

        // Both a null result and false count as failure. Code 1002 gets the wrong-old-password
        // message, and any other code gets the generic failure message.
        if (result.getData() == null || !result.getData()) {
          Log.e(TAG, "post failed. errror code:" + result.getCode());
          if (result.getCode() == 1002) {
            ToastHelper.get().toast(EditPasswordActivity.this,
                getString(R.string.toast_msg_old_pwd_error), Toast.LENGTH_SHORT);
          } else {
            ToastHelper.get().toast(EditPasswordActivity.this,
                getString(R.string.dialog_msg_modify_pwd_failed), Toast.LENGTH_SHORT);
          }
        } else {
          ToastHelper.get().toast(EditPasswordActivity.this,
              getString(R.string.toast_msg_modify_pwd_success), Toast.LENGTH_SHORT);
          // Set before the dismiss is posted, so the dismiss listener sees true and closes the
          // screen.
          atomicBoolean.set(true);

        }
        // The command runs on a background thread, so the dismiss is posted to the UI thread,
        // after the result is known.
        EditPasswordActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "Dialog dismiss...");
            progressDialog.dismiss();
          }
        });
      }
    });
  }
}
