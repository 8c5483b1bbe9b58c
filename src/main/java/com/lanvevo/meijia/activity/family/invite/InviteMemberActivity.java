/*
 * Adds a family member from a form holding a nickname, a role, a birth date and an optional
 * avatar, and can also resend an existing invite. The nickname and role must be non-empty; Next
 * then either creates the member at once or opens the invite-info panel, and the public invite and
 * rSend methods take a delivery type, an address and a message. Two overlay containers, the role
 * chooser and the invite info, are shown and hidden by visibility, and back presses close them
 * before leaving. Each server call runs through SmartCommands behind a cancelable progress dialog.
 * A per-call AtomicBoolean decides whether dismissing that dialog also finishes the activity.
 */
package com.lanvevo.meijia.activity.family.invite;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ChooseRoleFragment;
import com.lanvevo.meijia.activity.common.ImagePicker;
import com.lanvevo.meijia.activity.common.InterceptFragmentActivity;
import com.lanvevo.meijia.activity.common.RoleSelectedListener;
import com.lanvevo.meijia.activity.common.RoleUtil;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.model.Invite;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.RoleType;
import com.lanvevo.meijia.model.UserInfo;
import com.lanvevo.meijia.utils.AndroidAttributes;
import com.lanvevo.meijia.utils.KeyboardUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class InviteMemberActivity extends InterceptFragmentActivity implements TitleBar.TitleBarShowBackFeature,
        RoleSelectedListener {
    private static final String TAG = InviteMemberActivity.class.getSimpleName();

    private EditText mEdtFirstName;
    private EditText mChooseRole;
    private Button mBtnBirthDate;
    private CheckBox mCkbSetAccount;


    private ImageView mImgAvatar;

    private Form mForm;
    /**
     * Only ever declared; no shown code reads or writes it.
     */
    private boolean mHasPickedImage;
    private View mConChooseRole;
    private View mConInviteInfo;
    private ChooseRoleFragment mChooseRoleFragment;
    private InviteInfoFragment mInviteInfoFragment;
    private FamilySocialApplication app;
    /**
     * Filled from the image picker on the first invite call that finds it null, and then reused by
     * later calls in the same activity instance.
     */
    private File avatarFile;
    private String inviteId;
    /**
     * Comes from the "userId" intent extra; when it is present and step is "send", it is the
     * member whose invite forwardInviteInfo reloads.
     */
    private String userId;
    /**
     * Holds the invite returned by a successful resend lookup and is exposed through getmInvite;
     * it stays null until forwardInviteInfo succeeds with non-null data.
     */
    private Invite mInvite;

    /**
     * Read from the "step" intent extra; only the value "send" (together with a non-empty userId)
     * starts the resend flow in onCreate.
     */
    private String step;
    private TextView mBtnNext;

    public Invite getmInvite() {
        return mInvite;
    }

    /**
     * Handles the avatar image selection
     */
    private ImagePicker mImagePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_member);

        mForm = new Form();

        mTitleBar.setTitle(getString(R.string.title_bar_title_invite_family_member));

        mChooseRole = (EditText) findViewById(R.id.btnChooseRole);
        mChooseRole.setOnClickListener(mChooseRoleOnClickListener);
        // Picks the account checkbox from the role label: the son or daughter label unchecks it
        // and any other text checks it. The checkbox listener then sets the Next label and which
        // path Next takes. The watcher dereferences mCkbSetAccount, so the role text must not
        // change before that field is assigned below.
        mChooseRole.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String roleText = s.toString();
                if (getResources().getString(R.string.common_role_son).equals(roleText)
                        || getResources().getString(R.string.common_role_daughter).equals(roleText)) {
                    mCkbSetAccount.setChecked(false);
                } else {
                    mCkbSetAccount.setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mBtnBirthDate = (Button) findViewById(R.id.btnBirthDate);
        mBtnBirthDate.setOnClickListener(mBirthDateOnClickListener);

        mEdtFirstName = (EditText) findViewById(R.id.edtFirstName);

        mBtnNext = (TextView) findViewById(R.id.btnNext);
        mBtnNext.setOnClickListener(mNextOnClickListener);

        mImgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        mImgAvatar.setOnClickListener(mAvatarOnClickListener);

        mConChooseRole = findViewById(R.id.conChooseRole);
        mConInviteInfo = findViewById(R.id.conInviteInfo);

        app = (FamilySocialApplication) getApplication();

        mCkbSetAccount = (CheckBox) findViewById(R.id.setAccount);
        // An unchecked box labels Next as "add member" and makes it create the member directly; a
        // checked box labels it "save" and makes it open the invite-info panel. setChecked only
        // calls this listener when the state actually changes.
        mCkbSetAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    mBtnNext.setText(R.string.famaily_add_member);
                } else {
                    mBtnNext.setText(R.string.common_save);
                }
            }
        });

        // Both validators are checked together by mForm.validate() in the Next listener; an empty
        // nickname or role blocks any further action.
        Validate firstNameValidate = new Validate(mEdtFirstName);
        firstNameValidate.addValidator(new NotEmptyValidator(this, R.string.family_setup_nickname_not_empty));

        Validate chooseRoleValidate = new Validate(mChooseRole);
        chooseRoleValidate.addValidator(new NotEmptyValidator(this, R.string.add_family_member_roletype_not_empty));

        // Adds Validate objects to the Form
        mForm.addValidates(firstNameValidate);
        mForm.addValidates(chooseRoleValidate);

        Intent intent = getIntent();
        String roleType = intent.getStringExtra("roleType");
        // Runs after the checkbox is bound, because setting the role text here fires the role
        // watcher, which sets the checkbox from the new role.
        initRole(roleType);
        step = intent.getStringExtra("step");
        userId = intent.getStringExtra("userId");
        // The resend flow starts only when both extras are present, for example step "send" with a
        // non-empty userId; otherwise the activity opens as a blank invite form.
        if (!StringUtils.isEmpty(step) && step.equals("send") && !StringUtils.isEmpty(userId)) {
            forwardInviteInfo(userId, app.getAccessToken());
        }
    }

    @Override
    public void goToPreviousMode() {
        finish();
    }

    /**
     * Maps the "roleType" extra onto the enum by exact name match, and a null or unknown value
     * falls back to Dad. For example "Mom" selects Mom, while "mom" falls back to Dad because the
     * match is case-sensitive. Then it sets the default avatar and role label and preselects the
     * role in the chooser fragment, creating that fragment if needed.
     */
    private void initRole(String roleType) {
        RoleType role = RoleType.Dad;
        if (RoleType.Dad.name().equals(roleType))
            role = RoleType.Dad;
        else if (RoleType.Daughter.name().equals(roleType))
            role = RoleType.Daughter;
        else if (RoleType.Mom.name().equals(roleType))
            role = RoleType.Mom;
        else if (RoleType.Son.name().equals(roleType))
            role = RoleType.Son;
        mImgAvatar.setImageResource(RoleUtil.getAvatarForRoleProfileSetup(role));
        mChooseRole.setText(RoleUtil.getNameForRole(role));
        getChooseRoleFragment().setSelectedRole(role);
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
     * The picker only exists after an avatar click, so results that arrive before any click are
     * passed to the superclass only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (mImagePicker != null) {
            mImagePicker.onActivityResult(requestCode, resultCode, returnedIntent);
        }
    }

    /**
     * Looks up the container by id first so that a fragment the manager already holds (for example
     * after recreation) is reused instead of added twice. commit only schedules the add, so a
     * newly created fragment is not attached yet when it is returned.
     */
    private ChooseRoleFragment getChooseRoleFragment() {
        if (mChooseRoleFragment == null) {
            mChooseRoleFragment = (ChooseRoleFragment) getSupportFragmentManager().findFragmentById(R.id.conChooseRole);
            if (mChooseRoleFragment == null) {

                mChooseRoleFragment = ChooseRoleFragment.newInstance(R.layout.invite_member_choose_role);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.conChooseRole, mChooseRoleFragment);
                fragmentTransaction.commit();
            }
        }
        return mChooseRoleFragment;
    }

    /**
     * Same lazy find-or-add pattern as the role chooser, for the invite-info container.
     */
    private InviteInfoFragment getInviteInfoFragment() {
        if (mInviteInfoFragment == null) {
            mInviteInfoFragment = (InviteInfoFragment) getSupportFragmentManager().findFragmentById(R.id.conInviteInfo);
            if (mInviteInfoFragment == null) {

                mInviteInfoFragment = InviteInfoFragment.newInstance();

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.conInviteInfo, mInviteInfoFragment);
                fragmentTransaction.commit();
            }
        }
        return mInviteInfoFragment;
    }

    /**
     * Each back press closes one layer. The role chooser goes first, then the invite panel, and
     * only when neither is visible does the activity take the default back action. If both panels
     * are visible, the first press hides only the chooser.
     */
    @Override
    public void onBackPressed() {
        if (mConChooseRole.getVisibility() == View.VISIBLE) {
            mConChooseRole.setVisibility(View.GONE);
            return;
        }
        if (mConInviteInfo.getVisibility() == View.VISIBLE) {
            mConInviteInfo.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Called once a role is chosen in the fragment. It hides the chooser and updates the label,
     * which also re-runs the checkbox rule. The role's default avatar replaces the image only when
     * no picked image file exists on disk, so a user's chosen photo survives a role change.
     */
    @Override
    public void onRoleSelected() {
        mConChooseRole.setVisibility(View.GONE);
        RoleType roleType = getChooseRoleFragment().getSelectedRole();
        if (mImagePicker == null || mImagePicker.getImageFile() == null || !mImagePicker.getImageFile().exists()) {
            mImgAvatar.setImageResource(RoleUtil.getAvatarForRoleProfileSetup(roleType));
        }
        mChooseRole.setText(RoleUtil.getNameForRole(roleType));
    }

    protected DatePickerDialog.OnDateSetListener mBirthdayOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Writes the picked date into the shared calendar that invite later reads. The
            // formatted date then goes onto the button, and invite sends the birthday only when
            // the button text is non-empty.
            mBirthDate.set(GregorianCalendar.YEAR, year);
            mBirthDate.set(GregorianCalendar.MONTH, monthOfYear);
            mBirthDate.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
            mBirthDate.set(GregorianCalendar.MINUTE, 0);
            mBirthDate.set(GregorianCalendar.SECOND, 0);
            mBirthDate.set(GregorianCalendar.MILLISECOND, 0);
            mBtnBirthDate.setText(DateUtils.formatDateTime(getApplicationContext(), mBirthDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR));
        }
    };

    /**
     * Shows a progress dialog and runs the resend lookup through SmartCommands. View changes after
     * a success are posted with runOnUiThread. On code 0 the invite is stored (only when data is
     * non-null) and the invite-info panel is created and shown. A null result or any other code
     * shows a toast and arms the flag, so closing the dialog closes the activity.
     */
    public void forwardInviteInfo(final String userId, final String token) {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.common_press_load));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        // A final holder is needed so the command can change a value that the dismiss listener
        // later reads; the two anonymous classes share only this object.
        final AtomicBoolean closeActivityOnDismiss = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (closeActivityOnDismiss.get()) {
                    finish();
                }
            }
        });
        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, getString(R.string.common_load_failed),
                R.string.common_load_failed, progressDialog) {
            @Override
            protected void runGuardedDialog() throws Exception {
                Result<Invite> result = MeijiaServices.getInstance().resend(token, userId);
                // A non-null data check guards mInvite, so a success with no data still opens the
                // panel while mInvite may still be null.
                if (result != null && result.getCode() == 0) {
                    if (result.getData() != null) {
                        mInvite = result.getData();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getInviteInfoFragment();
                            mConInviteInfo.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    shortToast(R.string.common_load_failed);
                    closeActivityOnDismiss.set(true);
                }
            }
        });

    }

    /**
     * Confirms a resend for an existing invite using the app's access token. On code 0 with type
     * "sms" it opens the SMS composer addressed to "smsto:" plus the address, with the server's
     * returned text as the body. Any other type shows a retry-sent toast. Both success paths arm
     * the finish flag. On failure it toasts and logs the code, and because the flag stays false,
     * the screen stays open for another attempt.
     */
    public void rSend(final String type, final String invUserId, final String inviteId, final String inviteAddress, final String msg) {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_msg_send_invite_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        final AtomicBoolean closeActivityOnDismiss = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (closeActivityOnDismiss.get()) {
                    finish();
                }
            }
        });
        progressDialog.show();

        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, getString(R.string.dialog_msg_send_invite_info_failed),
                R.string.dialog_msg_send_invite_info_failed, progressDialog) {
            @Override
            protected void runGuardedDialog() throws Exception {
                Result<String> result = MeijiaServices.getInstance().confirmResend(app.getAccessToken(), invUserId, inviteId, inviteAddress, msg);
                if (result != null && result.getCode() == 0) {
                    if ("sms".equals(type)) {
                        closeActivityOnDismiss.set(true);
                        Uri smsUri = Uri.parse("smsto:" + inviteAddress);
                        Intent it = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
                        it.putExtra("sms_body", result.getData());
                        startActivity(it);
                    }
                    else {
                        shortToast(R.string.dialog_msg_retry_send_invite_info);
                        closeActivityOnDismiss.set(true);
                    }
                }
                else {
                    shortToast(R.string.dialog_msg_send_invite_info_failed);
                    Log.d(TAG, "error code:" + (result == null ? null : result.getCode()));
                }

            }
        });
    }

    public String getInviteId() {
        return inviteId;
    }

    public String getInviteUserId() {
        return userId;
    }

    /**
     * Takes the trimmed nickname, selected role and birth date on the calling thread, before the
     * command runs, so the request uses the form values from the moment of the press. Next passes
     * null for all three arguments, which skips the SMS branch and sends no address or message.
     */
    public void invite(final String type, final String inviteAddress, final String inviteMsg) {

        final String nickName = mEdtFirstName.getText().toString().trim();
        final RoleType roleType = getChooseRoleFragment().getSelectedRole();
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_msg_create_family_member));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        final Date birthDate = mBirthDate.getTime();
        final AtomicBoolean closeActivityOnDismiss = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (closeActivityOnDismiss.get()) {
                    finish();
                }
            }
        });
        progressDialog.show();

        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, getString(R.string.dialog_msg_create_family_member_failed),
                R.string.invite_member_createAccount_failToast, progressDialog) {

            // Hands each throwable back unchanged, whatever the command's default handling would
            // otherwise do.
            @Override
            public Throwable onThrowable(Throwable throwable) {
                return throwable;
            }

            @Override
            protected void runGuardedDialog() throws Exception {
                UserInfo.MemberCreateForm memberForm = new UserInfo.MemberCreateForm();
                // With no selected role, no family role is set on the form.
                if (roleType != null)
                    memberForm.setFamilyRole(roleType.name());

                if (avatarFile == null && mImagePicker != null)
                    avatarFile = mImagePicker.getImageFile();
                memberForm.setUserPic(avatarFile);
                memberForm.setUserName(nickName);
                // The invite address is what goes into the form's invite id field.
                memberForm.setInviteId(inviteAddress);
                String btnBirthDay = mBtnBirthDate.getText().toString();
                // The calendar starts at the current time, so this check on the button text is
                // what decides whether a birthday is sent at all.
                if (!StringUtils.isEmpty(btnBirthDay)) {
                    memberForm.setBirthday(birthDate);
                }
                memberForm.setInviteMsg(inviteMsg);
                Result<String> result = MeijiaServices.getInstance().inviteFamilyMember(memberForm, app.getAccessToken());
                // The same outcome rules as rSend apply: "sms" opens the composer with the
                // returned text, other types (null included) show a success toast, and both finish
                // on dismiss. Failure leaves the form open.
                if (result != null && result.getCode() == 0) {
                    if ("sms".equals(type)) {
                        closeActivityOnDismiss.set(true);
                        Uri smsUri = Uri.parse("smsto:" + inviteAddress);
                        Intent it = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
                        it.putExtra("sms_body", result.getData());
                        startActivity(it);
                    }
                    else {
                        shortToast(R.string.taost_create_family_member_success);
                        closeActivityOnDismiss.set(true);
                    }
                }
                else {
                    shortToast(R.string.invite_member_createAccount_failToast);
                    Log.d(TAG, "error code:" + (result == null ? null : result.getCode()));
                }

            }
        });
    }

    // Listeners
    private final View.OnClickListener mAvatarOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mImagePicker = AndroidAttributes.getImagePicker(InviteMemberActivity.this).pickGallery(0,
                    mImgAvatar, true);
        }
    };

    /**
     * Makes sure the chooser fragment exists before revealing its container, and hides the soft
     * keyboard so it does not cover the role list.
     */
    private final View.OnClickListener mChooseRoleOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            getChooseRoleFragment();
            mConChooseRole.setVisibility(View.VISIBLE);
            KeyboardUtil.hideKeyboard(InviteMemberActivity.this);
        }
    };

    /**
     * Starts at the current date and time. The date dialog opens on whatever date it currently
     * holds, so after a pick it reopens on that pick.
     */
    private Calendar mBirthDate = new GregorianCalendar();
    private final View.OnClickListener mBirthDateOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            final DatePickerDialog dialog = new DatePickerDialog(InviteMemberActivity.this, mBirthdayOnDateSetListener,
                    mBirthDate.get(GregorianCalendar.YEAR), mBirthDate.get(GregorianCalendar.MONTH), mBirthDate.get(GregorianCalendar.DAY_OF_MONTH));
            dialog.setCancelable(true);
            dialog.show();
        }
    };

    /**
     * The analytics event is sent on every press, even when validation fails and nothing else
     * happens.
     */
    private final View.OnClickListener mNextOnClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            EasyTracker tracker = EasyTracker.getTracker();
            tracker.sendEvent("ui_action", /* category */
                    "button_press", /* action */
                    "inviteMember", /* label */
                    0L /* value */);
            if (mForm.validate()) {
                if (mCkbSetAccount.isChecked()) {
                    getInviteInfoFragment();
                    mConInviteInfo.setVisibility(View.VISIBLE);
                } else {
                    invite(null, null, null);
                }
            }
        }
    };

}
