/*
 * Runs the first step of password recovery, where the user enters a phone number or an email
 * address in one field. A phone number is first checked with the server (checkMobile), then
 * confirmed in a dialog (confirmMobile), and then a verification code is requested
 * (sendVerifyCode), after which the host activity moves to its next mode. An email address gets a
 * confirmation dialog and then a findPwd request, which closes the activity on success. Each
 * network step shows a progress dialog that cannot be cancelled, runs the service call through
 * SmartCommands, and shares an AtomicBoolean with the dialog's dismiss listener, so the next step
 * starts only after a dismissal that follows a successful result.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.EmailUtils;
import com.lanvevo.meijia.utils.Log;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.atomic.AtomicBoolean;

public class ResetPwdAccountFragment extends Fragment {

    protected static final String TAG = ResetPwdAccountFragment.class.getSimpleName();

    private EditText          mEdtEmail;
    private ImageView         mImgAvatar;
    private Form              mForm;
    private TextView          mBtnSave;

    private final View.OnClickListener mSaveOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(getActivity(), "input_forgetpwd_next");
            if (mForm.validate()) {
                if(EmailUtils.isValidPhone(getEmail())){
                    checkMobile(getEmail(),mEdtEmail);
                }else{
                    if(EmailUtils.isValidEmail(getEmail())){
                        sendResetPwdEmail();
                    }else{
                        Toast.makeText(getActivity(), R.string.valid_email_format_error,Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }
    };

    /**
     * Appends the number to the dialog message so the user sees where the code will go; OK
     * triggers sendVerifyCode and Cancel only closes the dialog.
     */
    protected void confirmMobile(final String mobile,final EditText view) {
        Log.d(TAG, "confirm Mobile...");
        new AlertDialog.Builder(getActivity()).setTitle(R.string.send_reset_mobile_title)
                .setMessage(getString(R.string.send_reset_mobile_message) + mobile)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendVerifyCode(mobile);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The cast requires the host activity to be a ValidationLoginActivity; any other host throws
     * ClassCastException here.
     */
    protected void goToNextMode() {
        ((ValidationLoginActivity)ResetPwdAccountFragment.this.getActivity()).goToNextMode();
    }

    protected void sendVerifyCode(final String mobile) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.common_press_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Carries the outcome from the service call to the dismiss listener; it stays false on any
        // failure, so dismissing the dialog then leaves the user on this screen.
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (atomicBoolean.get()) {
                    goToNextMode();
                }
            }
        });

        progressDialog.show();
        // The body talks to the network and hops back with runOnUiThread before it touches dialogs
        // or toasts.
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(getActivity(), "Could not create the account properly", R.string.common_press_wait, progressDialog) {

            @Override
            protected void runGuardedDialog() throws Exception {

                MeijiaServices meijiaServices = MeijiaServices.getInstance();

                final Result<Boolean> result = meijiaServices.sendVerifyCode(mobile);

                // We need to go back to the UI thread
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        // The flag is set before dismiss() runs further down in the same Runnable,
                        // so the dismiss listener reads true and calls goToNextMode; code 1014
                        // gets its own toast and every other non-zero code is logged and gets a
                        // generic toast.
                        if (result.getCode() == 0) {
                            atomicBoolean.set(true);
                        } else {
                            if (1014 == result.getCode()) {
                                ToastHelper.get().toast(getActivity(), getString(R.string.validation_code_send_limit), Toast.LENGTH_SHORT);
                            } else {
                                Log.d(TAG, "bind error.   errorcode:" + result.getCode());
                                ToastHelper.get().toast(getActivity(), getString(R.string.send_verify_code_failed), Toast.LENGTH_SHORT);
                            }
                        }

                        // Dismisses in every branch, because the dismiss listener is the only
                        // place that moves the flow forward.
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Asks the server whether the number is known before any code is sent. Unlike sendVerifyCode,
     * the flag is set on the worker thread, and the dismissal is posted to the UI thread
     * afterwards, so the listener still sees the updated value.
     */
    protected void checkMobile(final String mobile,final EditText view) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.common_press_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (atomicBoolean.get()) {
                    Log.d(TAG, "atomicBoolean  ...");
                    confirmMobile(mobile,view);
                }
            }
        });

        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(getActivity(), "Could not create the account properly", R.string.common_press_wait, progressDialog) {

            @Override
            protected void runGuardedDialog() throws Exception {

                MeijiaServices meijiaServices = MeijiaServices.getInstance();

                final Result<Boolean> result = meijiaServices.checkMobile(mobile);

                Log.d(TAG, "errorcode: " + result.getCode());
                if (result.getCode() == 0) {
                    Log.d(TAG, "result:" + result.getData());
                    // True lets the confirmation dialog open after dismissal. False leaves the
                    // flag unset and puts the check_mobile_no_register error on the field, so the
                    // user can correct the number.
                    if (result.getData()) {
                        atomicBoolean.set(true);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                view.requestFocus();
                                view.setError(getActivity().getString(R.string.check_mobile_no_register));
                            }
                        });
                    }
                } else {
                    if (1014 == result.getCode()) {
                        ToastHelper.get().toast(getActivity(), getString(R.string.validation_code_send_limit), Toast.LENGTH_SHORT);
                    } else {
                        ToastHelper.get().toast(getActivity(), getString(R.string.send_verify_code_failed), Toast.LENGTH_SHORT);
                    }
                }

                // We need to go back to the UI thread
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        // Posted on every outcome, including the non-zero codes above, so the
                        // progress dialog never stays on screen.
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Shows the trimmed address in the message; the Cancel button has no listener, so it only
     * closes the dialog.
     */
    public void sendResetPwdEmail() {

        new AlertDialog.Builder(getActivity()).setTitle(R.string.send_reset_email_title)
                .setMessage(getString(R.string.send_reset_email_message) + getEmail())
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetPwd();
                    }
                }).show();

    }

    /**
     * Requests the reset for the current email. On code 0 a success toast is shown and the flag
     * makes the dismiss listener finish the host activity. On any other code an error toast is
     * shown and the screen stays open, so the user can retry.
     */
    protected void resetPwd(){
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.reset_pwd_toast_posting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (atomicBoolean.get()) {
                    getActivity().finish();
                }
            }
        });
        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(getActivity(), "Could not create the account properly", R.string.reset_pwd_toast_posting, progressDialog) {

            @Override
            protected void runGuardedDialog() throws Exception {
                // Reads the field again when the command runs rather than when the click happened,
                // so the request uses whatever text is in the field at that moment.
                String email = getEmail();
                MeijiaServices meijiaServices = MeijiaServices.getInstance();
                Result<Boolean> result = meijiaServices.findPwd(email);
                // Copied into a final local so the UI-thread Runnable can use it without keeping
                // the whole Result.
                final int code = result.getCode();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (code == 0) {
                            atomicBoolean.set(true);
                            Toast.makeText(getActivity(), R.string.reset_pwd_toast_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e(TAG, "code :" + code);
                            Toast.makeText(getActivity(), R.string.reset_pwd_toast_error, Toast.LENGTH_SHORT).show();
                        }

                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * @return the mEdtEmail
     */
    public EditText getmEdtEmail() {
        return mEdtEmail;
    }

    /**
     * @param mEdtEmail the mEdtEmail to set
     */
    public void setmEdtEmail(EditText mEdtEmail) {
        this.mEdtEmail = mEdtEmail;
    }

    public static ResetPwdAccountFragment newInstance() {
        return new ResetPwdAccountFragment();
    }

    /**
     * Returns the field text with surrounding spaces removed. The value may be a phone number or
     * an email, and both validation and the requests use this trimmed form.
     */
    public String getEmail() {
        return mEdtEmail.getText().toString().trim();
    }

    public void setEmail(String email){
        mEdtEmail.setText(email);
    }

    public void setEmailHint(int resource){
        mEdtEmail.setHint(resource);
    }

    public ImageView getmImgAvatar() {
        return mImgAvatar;
    }

    public TextView getBtnSave() {
        return mBtnSave;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the account-info layout, with et_mobile as the only input. Its hint is replaced
        // so the field asks for either a phone number or an email.
        View view = inflater.inflate(R.layout.family_setup_account_info, container, false);
        mForm = new Form();
        mEdtEmail = (EditText) view.findViewById(R.id.et_mobile);
        mEdtEmail.setHint(R.string.reset_pwd_account_hint);
        // the layout's other fields belong to the registration's account step
        view.findViewById(R.id.edtEmail).setVisibility(View.GONE);
        view.findViewById(R.id.edtPassword).setVisibility(View.GONE);
        mImgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
        // Only non-emptiness is enforced through the form; telling phone from email, and rejecting
        // other formats, happens in the save listener.
        final Validate emailFormat = new Validate(mEdtEmail);
        emailFormat.addValidator(new NotEmptyValidator(getActivity(),R.string.valid_mobile_not_empty));
        mBtnSave = (TextView) view.findViewById(R.id.btnSave);
        mBtnSave.setOnClickListener(mSaveOnClickListener);
        mForm.addValidates(emailFormat);
        return view;
    }
}
