/*
 * Lets the user type the code sent to the mobile number shown in tv_mobile and submit it, with
 * Save appearing only once something is typed. If the host is a ValidationLoginActivity,
 * submitting logs in with the mobile number and code and, on success, opens EditPasswordActivity
 * in reset mode; any other host must be a MobileAccountBindActivity, which receives the
 * verification request. The refresh button asks for a new code and starts a countdown driven by a
 * Handler that re-posts one message each second, keeping refresh disabled until the count reaches
 * zero. Typing into the code field cancels that countdown.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.EditPasswordActivity;
import com.lanvevo.meijia.activity.StartActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Log;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.atomic.AtomicBoolean;

public class ValidationCodeFragment extends Fragment {

    protected static final String TAG = ValidationCodeFragment.class.getSimpleName();
    private EditText mValidationCode;
    private Form mForm;
    private TextView mBtnSave;
    private TextView mMobile;
    private Button mRefresh;
    private TextView mCountdown;

    /**
     * The two paths take their arguments in different orders: verifyMobile4ResetPwd receives
     * (mobile, code, view), while verifyMobile receives (code, mobile, view).
     */
    private final View.OnClickListener mSaveOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(getActivity(), "verify_code_next");
            if (mForm.validate()) {

                if (getActivity() instanceof ValidationLoginActivity) {
                    verifyMobile4ResetPwd(getMobile(), mValidationCode.getText().toString(), mValidationCode);
                } else {
                    verifyMobile(mValidationCode.getText().toString(), getMobile(), mValidationCode);
                }

            }
        }
    };

    /**
     * The cast requires the host to be a MobileAccountBindActivity whenever it is not a
     * ValidationLoginActivity.
     */
    private void verifyMobile(String code, String mobile, EditText validationCode) {
        ((MobileAccountBindActivity) getActivity()).verifyMobile(code, mobile, validationCode);
    }

    /**
     * Hands this fragment and the code field to the static helper, which sends the new code for
     * the given number.
     */
    private void refreshVerifyCode(String mobile, EditText editText) {
        MobileAccountBindActivity.reSendVerifyCode(this, getActivity(), mobile, editText);
    }

    /**
     * Uses the same progress-dialog and flag pattern as the other steps. A successful login both
     * stores the session and, after dismissal, opens the password editor with extras that mark it
     * as a reset where no old password is required.
     */
    private void verifyMobile4ResetPwd(final String mobile, final String code, final EditText view) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.common_press_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (atomicBoolean.get()) {
                    Intent intent = new Intent(getActivity(), EditPasswordActivity.class);
                    intent.putExtra("hasPwd", "n");
                    intent.putExtra("resetPwd", "y");
                    startActivity(intent);
                }
            }
        });
        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(getActivity(), "Could not create the account properly", R.string.common_press_wait, progressDialog) {
            @Override
            protected void runGuardedDialog() throws Exception {

                MeijiaServices meijiaServices = MeijiaServices.getInstance();

                final Result<FamilyCreateResult> result = meijiaServices.loginByMobileAndCode(mobile, code, (FamilySocialApplication) getActivity().getApplication());

                if (result.getCode() == 0) {
                    atomicBoolean.set(true);
                    // The login data is saved before the dismissal is posted, so it is stored by
                    // the time EditPasswordActivity starts.
                    StartActivity.saveLoginInfo((FamilySocialApplication) getActivity().getApplication(), getActivity(), result.getData(), mobile);
                } else {
                    // Code 1014 and code 1018 each get their own toast, and only 1018 also shows
                    // the refresh button; every other non-zero code is logged with a generic
                    // failure toast.
                    if (1014 == result.getCode()) {

                        ToastHelper.get().toast(getActivity(), "手机校验码发送太频繁.", Toast.LENGTH_SHORT);

                    } else if (1018 == result.getCode()) {
                        ToastHelper.get().toast(getActivity(), "验证码不正确.", Toast.LENGTH_SHORT);
                        // After code 1018 the refresh button is shown so a new code can be
                        // requested; views are touched on the UI thread only.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mRefresh.setVisibility(View.VISIBLE);
                            }
                        });

                    } else {
                        Log.d(TAG, "bind error.   errorcode:" + result.getCode());
                        ToastHelper.get().toast(getActivity(), "获取验证码失败.", Toast.LENGTH_SHORT);
                    }
                }
                // We need to go back to the UI thread
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });

    }

    public static ValidationCodeFragment newInstance() {
        return new ValidationCodeFragment();
    }

    /**
     * Seconds left in the countdown, shared by sendMessageDelayed, which resets it, and the
     * handler, which decrements it.
     */
    private int recLen = 60;

    /**
     * The handler is bound to the looper of the thread that creates the fragment. Each message 1
     * decrements recLen, shows it and disables refresh, then schedules the next tick one second
     * later while recLen is above zero. Starting from 60, the n-th tick shows 60−n, so the 60th
     * tick shows 0, re-enables refresh and hides the text.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    recLen--;
                    mCountdown.setVisibility(View.VISIBLE);
                    mRefresh.setEnabled(false);
                    mCountdown.setText(getString(R.string.str_check_code_countdown, recLen));
                    if (recLen > 0) {
                        Message message = handler.obtainMessage(1);
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        mRefresh.setEnabled(true);
                        mCountdown.setVisibility(View.GONE);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Resets to 60 and schedules the first tick one second out, so the countdown shown starts at
     * 59. A pending tick is dropped first, so only one countdown runs.
     */
    public
    void sendMessageDelayed() {
        recLen = 60;
        handler.removeMessages(1);
        Message message = handler.obtainMessage(1);
        handler.sendMessageDelayed(message, 1000);
    }

    /**
     * Drops any pending tick, which freezes the countdown where it is; it does not re-enable
     * refresh or hide the text, so callers must do that themselves.
     */
    public void remodMessageHandler() {
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    public TextView getBtnSave() {
        return mBtnSave;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Save starts hidden and appears once input arrives. The only rule the form enforces is
        // that the code is not empty.
        View view = inflater.inflate(R.layout.check_verification_code, container, false);
        mForm = new Form();
        mValidationCode = (EditText) view.findViewById(R.id.et_validation_code);
        mMobile = (TextView) view.findViewById(R.id.tv_mobile);
        mCountdown = (TextView) view.findViewById(R.id.tv_check_code_countdown);
        final Validate requiredCode = new Validate(mValidationCode);
        requiredCode.addValidator(new NotEmptyValidator(this.getActivity(), R.string.valid_code_not_empty));
        mRefresh = (Button) view.findViewById(R.id.bt_refresh);
        mRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The countdown is started before the resend request, so refresh is disabled right
                // after the click.
                sendMessageDelayed();
                refreshVerifyCode(mMobile.getText().toString(), mValidationCode);
            }
        });
        mBtnSave = (TextView) view.findViewById(R.id.btnSave);
        mBtnSave.setOnClickListener(mSaveOnClickListener);
        mBtnSave.setVisibility(View.GONE);

        mValidationCode.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty input shows Save and stops the countdown, and refresh is enabled as
                // at the countdown's end. Clearing the field leaves Save visible.
                if(mValidationCode.getText().length()>0){
                    MobclickAgent.onEvent(getActivity(), "input_verify_code");
                    mBtnSave.setVisibility(View.VISIBLE);
                    remodMessageHandler();
                    mRefresh.setEnabled(true);
                    mCountdown.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mForm.addValidates(requiredCode);

        return view;
    }

    /**
     * mMobile is assigned in onCreateView, so this setter and getMobile work only after the view
     * has been created.
     */
    public void setMobile(String mobile) {
        this.mMobile.setText(mobile);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the displayed text without trimming; this exact string is what the login and resend
     * requests receive.
     */
    public String getMobile() {
        return mMobile.getText().toString();
    }

    /**
     * Setting non-empty text fires the text watcher, which shows Save and stops the countdown.
     */
    public void setValidationCode(String checkCode) {
        mValidationCode.setText(checkCode);
    }

    public EditText getValidationCode() {
        return mValidationCode;
    }

    /**
     * Replaces only the stored reference. The watcher and the form validator stay attached to the
     * field created in onCreateView.
     */
    public void setValidationCode(EditText mValidationCode) {
        this.mValidationCode = mValidationCode;
    }

    public Button getmRefresh() {
        return mRefresh;
    }

    /**
     * Replaces the stored button reference only; the countdown handler and the 1018 branch will
     * act on whatever button is stored here.
     */
    public void setmRefresh(Button mRefresh) {
        this.mRefresh = mRefresh;
    }

}
