/*
 * Edits one family member's profile: nickname, mobile number, birthday, family role and photo,
 * with the email shown read-only. The member is chosen by the "userId" intent extra, or is the
 * logged-in user when that extra is empty. onRetrieveDisplayObjects binds the form and builds the
 * parallel arrays of role values and labels. onRetrieveBusinessObjects loads the user, and
 * onFulfillDisplayObjects fills the fields and selects the stored role. Done calls updateMember,
 * which posts the changes in a guarded command and finishes the screen after a success once its
 * progress dialog closes; birthDateSet records whether a birthday was picked.
 */
package com.lanvevo.meijia.activity.family;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.DateDialog;
import com.lanvevo.meijia.activity.common.ImagePicker;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.RoleType;
import com.lanvevo.meijia.model.UserInfo;
import com.lanvevo.meijia.utils.AndroidAttributes;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.ViewUtils;
import com.lanvevo.meijia.view.FrameAndShadowImageView;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartActivity;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Edit member detail page. User could edit his own or other family members
 * information.
 *
 */
public class EditMemberActivity extends SmartActivity<TitleBarAggregate> implements TitleBar.TitleBarShowBackFeature, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, View.OnClickListener {
    private static final String TAG = EditMemberActivity.class.getSimpleName();

    private FamilySocialApplication app; // Application object

    private TitleBarAttributes mTitleBar;

    private UserInfo userInfo; // member's detail info

    private String userId; // user ID of the member

    protected Button buttonDone; // save button

    protected Button buttonBack; // back button

    protected View profileLayout;

    protected EditText email; // email edit text box

    protected EditText nickname; // name edit text box

    protected FrameAndShadowImageView photoPicker; // photo image view

    private Spinner familyRole;

    protected EditText mobileNumber;

    protected GregorianCalendar birthDate;

    protected ProgressDialog progressDialog;

    protected ImagePicker imagePicker;

    /**
     * Indexed by spinner position. Index i holds the RoleType with ordinal i, because values() is
     * in ordinal order.
     */
    protected RoleType[] availableFamilyRoleTypesValues;

    /**
     * Labels in the same order as the role values; these labels become the spinner items, so
     * positions line up with the values array.
     */
    protected String[] availableFamilyRoleTypesLabels;

    protected TextView birthDateText;

    private DateDialog dateDialog;

    protected View birthDateButton;

    /**
     * Becomes true only when the date dialog's completion callback runs; updateMember uses it to
     * decide whether to send a birthday.
     */
    boolean birthDateSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TitleBar titleBar = new TitleBar();
        titleBar.initTitleBar(this);
        setContentView(R.layout.empty_list_view);
        mTitleBar = titleBar.installTitleBar(this);
        mTitleBar.setTitle(getString(R.string.member_info_edit));

        super.onCreate(savedInstanceState);

        // A null or empty extra falls back to the logged-in user's id.
        userId = getIntent().getStringExtra("userId");
        // check if get userId from intent, if not, then user login info.
        app = (FamilySocialApplication) getApplication();
        if (StringUtils.isEmpty(userId)) {
            userId = app.getCurUserId();
        }

        // Created here, before any click can reach onClick, which uses it for the birthday row.
        dateDialog = new DateDialog(this);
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
    public void onRetrieveDisplayObjects() {
        setContentView(R.layout.edit_member);
        profileLayout = findViewById(R.id.profileProfileLayout);
        photoPicker = (FrameAndShadowImageView) findViewById(R.id.photoPicker);
        nickname = (EditText) findViewById(R.id.nickName);
        email = (EditText) findViewById(R.id.email);
        mobileNumber = (EditText) findViewById(R.id.mobileNumber);
        birthDateButton = findViewById(R.id.birthDateLayout);
        birthDateText = (TextView) findViewById(R.id.birthDateText);
        // The spinner must be looked up here, before onFulfillDisplayObjects calls
        // setFamilyRoleAdapter on it.
        retrieveFamilyRoleSpinner();
        buttonDone = (Button) findViewById(R.id.footerButton1);
        // Both arrays have one slot per RoleType constant.
        availableFamilyRoleTypesLabels = new String[RoleType.values().length];
        availableFamilyRoleTypesValues = new RoleType[RoleType.values().length];
        for (int index = 0; index < RoleType.values().length; index++) {
            final RoleType roleTypeEnum = RoleType.values()[index];
            availableFamilyRoleTypesValues[index] = roleTypeEnum;
            // Reads the label at the role's ordinal, so R.array.familyRoles needs at least as many
            // entries as RoleType has constants.
            availableFamilyRoleTypesLabels[index] = getResources().getStringArray(R.array.familyRoles)[roleTypeEnum.ordinal()];
        }
    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        // get specified user info from server.
        Result<UserInfo> result = MeijiaServices.getInstance().detailUser(app.getAccessToken(), userId);
        // On failure userInfo stays null. The fill step then skips every field and all three
        // listeners, so Done cannot start an update.
        if (result.getData() != null) {
            userInfo = result.getData();
        } else {
            ToastHelper.get().toast(this, getString(R.string.common_load_error), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onFulfillDisplayObjects() {
        // Listeners are attached only for a loaded member; updateMember and the birthday picker
        // both dereference userInfo or birthDate.
        if (userInfo != null) {
            photoPicker.setOnClickListener(this);
            birthDateButton.setOnClickListener(this);
            buttonDone.setOnClickListener(this);

            nickname.setText(userInfo.nickName);
            mobileNumber.setText(userInfo.mobile);
            // When the login id equals the member id, the email box is blanked; otherwise the
            // login id is shown. The box is disabled either way.
            if (userInfo.loginId.equals(userInfo.id)) {
                email.setText("");
            } else {
                email.setText(userInfo.loginId);
            }
            email.setEnabled(false);
            ViewUtils.setTimeStamp(this, birthDateText, userInfo.birthday);
            ViewUtils.setImage(photoPicker, userInfo.picPath);

            Date birthday = userInfo.birthday;
            // Defaults to now when no birthday is stored. updateMember sends it only if the user
            // picks a date, so this default is not sent by itself.
            birthDate = new GregorianCalendar();
            if (birthday != null) {
                birthDate.setTime(birthday);
                // Normalises the time of day to 12:00:00.000 local time; for example, a stored
                // 23:59 becomes 12:00 on the same day.
                birthDate.set(Calendar.HOUR_OF_DAY, 12);
                birthDate.set(Calendar.MINUTE, 0);
                birthDate.set(Calendar.SECOND, 0);
                birthDate.set(Calendar.MILLISECOND, 0);
            }
        }

        // Built even when loading failed, so the spinner still lists every role, left at its
        // default position.
        ArrayAdapter<String> rolesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1, availableFamilyRoleTypesLabels);
        rolesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setFamilyRoleAdapter(rolesAdapter);
        // Matches the stored role string against the enum constant names. For example, a stored
        // "Mom" selects Mom's position; an unknown or null role leaves the default selection.
        for (int index = 0; userInfo != null && index < RoleType.values().length; index++) {
            final RoleType roleTypeEnum = RoleType.values()[index];
            if (roleTypeEnum.name().equals(userInfo.familyRole)) {
                setFamilyRoleSelection(index);
                break;
            }
        }
    }

    @Override
    public void onSynchronizeDisplayObjects() {
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // imagePicker is non-null only after the photo was tapped, so only then are results
        // forwarded.
        if (imagePicker != null) imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Separate checks rather than else-if; at most one matches because the three views are
        // distinct.
        if (v == buttonDone) {
            updateMember();
        }
        if (v == photoPicker) {
            imagePicker = AndroidAttributes.getImagePicker(this).pickGallery(0, photoPicker, true);
        }
        if (v == birthDateButton) {
            // Writes into birthDate and its text view. The callback marks the birthday as
            // user-chosen so updateMember will send it.
            dateDialog.populateDateDialog(birthDate, birthDateText, new Runnable() {
                @Override
                public void run() {
                    birthDateSet = true;
                }
            });
        }
    }

    protected void updateMember() {
        // The same pattern as the family screen: a non-cancelable dialog whose dismissal finishes
        // the activity only after a successful update.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_msg_send_modify_pwd));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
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
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this
                , "Could not create the account properly"
                , R.string.dialog_msg_send_modify_info
                , progressDialog) {
            @Override
            protected void runGuardedDialog() throws Exception {
                MeijiaServices services = MeijiaServices.getInstance();
                String nickName = ViewUtils.getEditTextValue(nickname);
                String mobile = ViewUtils.getEditTextValue(EditMemberActivity.this.mobileNumber);
                // The spinner position indexes straight into the values array, which works because
                // the adapter was built from labels in the same order.
                RoleType roleTypeEnum = availableFamilyRoleTypesValues[getFamilyRoleSelection()];
                File file = null;
                if (imagePicker != null) {
                    // Null when no new photo was picked, so the request carries no file.
                    file = imagePicker.getImageFile();
                }
                // The birthday below is sent only if it was picked now or one was already stored;
                // otherwise null is sent, so an empty birthday is not replaced by today's date.
                Log.d(TAG, "long s:" + birthDate.getTimeInMillis());
                // The birthday, when one is stored or picked, is sent as epoch milliseconds in
                // decimal text, and the role as the enum constant name.
                Result<UserInfo> result = services.modifyUser(null, nickName, mobile, birthDateSet || userInfo.birthday != null ? String.valueOf(birthDate.getTimeInMillis()) : null, roleTypeEnum.name(), file, app.getAccessToken(), userId);

                if (result.getData() == null) {
                    Log.e(TAG, "post failed. errror code:" + result.getCode());
                    // Result code 1002 gets its own toast; every other failure gets the generic
                    // modify-failed message.
                    if (result.getCode() == 1002) {
                        ToastHelper.get().toast(EditMemberActivity.this, getString(R.string.toast_msg_old_pwd_error), Toast.LENGTH_SHORT);
                    } else {
                        ToastHelper.get().toast(EditMemberActivity.this, getString(R.string.dialog_msg_modify_userinfo_failed), Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastHelper.get().toast(EditMemberActivity.this, getString(R.string.toast_msg_modify_userinfo_success), Toast.LENGTH_SHORT);
                    // Unlike the family screen, a success here updates no application-wide state;
                    // it only sets the flag that lets the dismissal finish the screen.
                    atomicBoolean.set(true);
                }

                // Posted because the command body may run off the UI thread, after the success
                // flag is set, so that the dismiss finishes the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * The three accessors below all use this field, so this lookup must run first, as
     * onRetrieveDisplayObjects does.
     */
    protected void retrieveFamilyRoleSpinner() {
        familyRole = (Spinner) findViewById(R.id.familyRole);
    }

    protected void setFamilyRoleAdapter(ArrayAdapter<String> adapter) {
        familyRole.setAdapter(adapter);
    }

    protected void setFamilyRoleSelection(int position) {
        familyRole.setSelection(position);
    }

    /**
     * The returned position is used by updateMember as an index into
     * availableFamilyRoleTypesValues.
     */
    protected int getFamilyRoleSelection() {
        return familyRole.getSelectedItemPosition();
    }
}
