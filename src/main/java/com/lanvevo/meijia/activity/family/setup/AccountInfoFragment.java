/*
 * Collects an email and a password, checks them with a validator form, and on save either binds an
 * existing account or creates a profile and family through the host activity. Every save casts the
 * host to LanvevoFragmentActivity to read hasJialuAccount. The create path also needs it to be a
 * FamilySetupActivity. The email field is prefilled from the first Google account whose name is a
 * valid email. The avatar and first name may be set before the view exists; they are stored in
 * fields and applied in onCreateView.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.LanvevoFragmentActivity;
import com.lanvevo.meijia.utils.EmailUtils;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

public class AccountInfoFragment extends Fragment {

    protected static final String TAG = AccountInfoFragment.class.getSimpleName();

    private FrameLayout layAvatar;

    /**
     * Stored so that values given before onCreateView still reach the views; see the setters at
     * the end of the class.
     */
    private Bitmap mAvatarBitmap;
    private int mAvatarResource;
    private String mFirstName;

    private Form mForm;

    private AutoCompleteTextView mEdtEmail;
    private EditText mEdtPassword;

    private TextView mTxtFirstName;
    private ImageView mImgAvatar;

    private TextView mBtnSave;

    private void createProfileAndFamily() {
        // Throws ClassCastException if the host is not a FamilySetupActivity; this is the path
        // taken whenever hasJialuAccount is false.
        FamilySetupActivity activity = (FamilySetupActivity) getActivity();
        activity.createProfileAndFamily();
    }

    private final TextView.OnEditorActionListener mPasswordOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId,
                KeyEvent event) {
            // The keyboard action does what Save does. Returning true consumes the action even
            // when validation fails.
            mSaveOnClickListener.onClick(v);
            return true;
        }
    };

    private final View.OnClickListener mSaveOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nothing happens when validation fails, since the validators carry the error
            // messages. On success, hasJialuAccount chooses between binding and creating a new
            // profile and family.
            if (mForm.validate()) {
                LanvevoFragmentActivity activity = (LanvevoFragmentActivity) getActivity();
                if (activity.hasJialuAccount) {
                    bindJialuAccount();
                } else {
                    createProfileAndFamily();
                }
            }
        }
    };

    public static AccountInfoFragment newInstance() {
        return new AccountInfoFragment();
    }

    /**
     * mEdtEmail and the other view fields stay null until onCreateView has run, so these
     * accessors, setEmail and the hint setters must be called after it.
     */
    public String getEmail() {
        return mEdtEmail.getText().toString().trim();
    }

    public EditText getmEdtEmail() {
        return mEdtEmail;
    }

    public void setEmail(String email) {
        mEdtEmail.setText(email);
    }

    public void setEmailHint(int resId) {
        mEdtEmail.setHint(resId);
    }

    public void setPasswordHint(int resId) {
        mEdtPassword.setHint(resId);
    }

    /**
     * The password is trimmed too, so its leading and trailing spaces never reach the bind call.
     */
    public String getPassword() {
        return mEdtPassword.getText().toString().trim();
    }

    public TextView getmTxtFirstName() {
        return mTxtFirstName;
    }

    public ImageView getmImgAvatar() {
        return mImgAvatar;
    }

    public TextView getBtnSave() {
        return mBtnSave;
    }

    public FrameLayout getLayAvatar() {
        return layAvatar;
    }

    private void bindJialuAccount() {
        Activity activity = getActivity();
        // If the host is any other activity, binding does nothing even though the form passed.
        if (activity instanceof SocialAccountBindActivity) {
            SocialAccountBindActivity bindActivity = (SocialAccountBindActivity) getActivity();
            bindActivity.bindJialuAccount(this.getEmail(), this.getPassword());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.family_setup_account_info, container, false);
        mForm = new Form();
        mEdtEmail = (AutoCompleteTextView) view.findViewById(R.id.edtEmail);
        // the layout's address field belongs to the password reset step
        view.findViewById(R.id.et_mobile).setVisibility(View.GONE);
        mTxtFirstName = (TextView) view.findViewById(R.id.txtFirstName);
        mImgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);

        layAvatar = (FrameLayout) view.findViewById(R.id.layAvatar);

        // Walks the Google accounts in order and stops at the first whose name passes
        // isValidEmail; if there is none, or the array is empty, the field keeps the text from the
        // layout.
        Account[] accounts =
                AccountManager.get(getActivity()).getAccountsByType("com.google");
        final int accountCount = accounts.length;
        int i = 0;
        Account account;
        for (; i < accountCount; i++) {
            account = accounts[i];
            if (EmailUtils.isValidEmail(account.name)) {
                Log.d(TAG, "account name:" + account.name);
                mEdtEmail.setText(account.name);
                break;
            }
        }

        // The email must be non-empty and well formed; each check shows its own string resource as
        // the error.
        Validate emailFormat = new Validate(mEdtEmail);
        EmailValidator mailVal = new EmailValidator(this.getActivity(), R.string.valid_email_format_error);
        emailFormat.addValidator(new NotEmptyValidator(this.getActivity(), R.string.valid_email_not_empty));
        emailFormat.addValidator(mailVal);

        mEdtPassword = (EditText) view.findViewById(R.id.edtPassword);
        mEdtPassword.setOnEditorActionListener(mPasswordOnEditorActionListener);
        Validate requiredPwd = new Validate(mEdtPassword);
        requiredPwd.addValidator(new NotEmptyValidator(this.getActivity(), R.string.valid_password_not_empty));

        mBtnSave = (TextView) view.findViewById(R.id.btnSave);
        mBtnSave.setOnClickListener(mSaveOnClickListener);
        if (mFirstName != null) {
            mTxtFirstName.setText(mFirstName);
        }
        // The bitmap is applied first and a non-zero resource then replaces it, so when both were
        // set the resource is what shows; a null bitmap just leaves the image empty.
        mImgAvatar.setImageBitmap(mAvatarBitmap);
        if (mAvatarResource != 0)
            mImgAvatar.setImageResource(mAvatarResource);

        // The password check is registered before the email check, and both are in place only once
        // onCreateView finishes.
        mForm.addValidates(requiredPwd);
        mForm.addValidates(emailFormat);

        return view;
    }

    public void setAvatarBitmap(Bitmap bitmap) {
        mAvatarBitmap = bitmap;
        // Before the view exists, only the field is updated and onCreateView applies it later;
        // after that, the image changes at once.
        if (getView() != null)
            mImgAvatar.setImageBitmap(mAvatarBitmap);
    }

    public void setAvatarResource(int resId) {
        mAvatarResource = resId;
        if (getView() != null)
            mImgAvatar.setImageResource(mAvatarResource);
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
        if (getView() != null)
            mTxtFirstName.setText(mFirstName);
    }

}
