/*
 * Lets the user enter an email or phone number, either typed or picked from contacts, then sends
 * an invite through MeijiaServices. Tapping next checks that the address field is not empty,
 * attaches a SendMsgFragment in the conInviteInfo container and shows that container. sendsms
 * takes the message text, shows a blocking progress dialog and runs the invite call through
 * SmartCommands. An AtomicBoolean shared with the dialog's dismiss listener links the result to
 * closing the screen: the command sets the flag before it posts the dismiss. Picking a contact
 * fills the address field with a phone number read from the contacts provider.
 */
package com.lanvevo.meijia.activity.family.invite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.InterceptFragmentActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.EmailUtils;
import com.lanvevo.meijia.utils.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.util.concurrent.atomic.AtomicBoolean;

public class InviteFamilyActivity extends InterceptFragmentActivity implements TitleBar.TitleBarShowBackFeature {

    protected static final String TAG = InviteFamilyActivity.class.getSimpleName();

    /**
     * Request code for the contact picker; onActivityResult acts only on results that carry this
     * value.
     */
    private static final int REQUEST_CODE = 0x01;

    /**
     * Holds a single not-empty rule on inviteAddress, added at the end of onCreate.
     */
    private Form mForm;

    EditText inviteAddress;
    private TextView btnNext;
    private View mConInviteInfo;

    private ImageView addFromContact;
    private SendMsgFragment sendMsgFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friend);

        mTitleBar.setTitle(getString(R.string.invite_friend));

        this.inviteAddress = (EditText) this.findViewById(R.id.invite_email_phone);

        this.addFromContact = (ImageView) this.findViewById(R.id.addFromContact);
        this.btnNext = (TextView) this.findViewById(R.id.btnNext);
        this.btnNext.setOnClickListener(NextListener);
        this.addFromContact.setOnClickListener(addFromContactListener);

        mConInviteInfo = findViewById(R.id.conInviteInfo);

        // The form only checks that the field is not empty; sendsms later uses
        // EmailUtils.isValidEmail to choose between email and SMS handling.
        this.mForm = new Form();
        Validate requiredField = new Validate(this.inviteAddress);
        requiredField.addValidator(new NotEmptyValidator(this, R.string.invite_friend_Address_notEmpty));

        mForm.addValidates(requiredField);
    }

    @Override
    public void goToPreviousMode() {
        this.finish();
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

    private View.OnClickListener NextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "sendInviteMsg", 0L);
            // An empty address stops here with the validator's message; otherwise the fragment is
            // attached and the container shown. The fragment call's return value is not used here,
            // because the call is made only to attach the fragment.
            if (mForm.validate()) {
                getSendMsgFragment();
                mConInviteInfo.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * 从联系人中添加
     */
    private View.OnClickListener addFromContactListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "addFromContact", 0L);

            // ACTION_PICK on Contacts.CONTENT_URI returns the chosen contact's URI in the result
            // intent, which is read under REQUEST_CODE.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CODE);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The returned contact URI is queried for all columns, and the first row is
                    // the picked contact; getContactPhone reads HAS_PHONE_NUMBER and the id from
                    // it.
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    c.moveToFirst();
                    String phoneNum = this.getContactPhone(c);
                    // A contact with no number yields the empty string, which replaces any address
                    // already typed.
                    this.inviteAddress.setText(phoneNum);
                    c.close();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns a phone number for the contact on the cursor's current row, or "" when
     * HAS_PHONE_NUMBER is 0.
     */
    private String getContactPhone(Cursor cursor) {
        int phoneColumn = cursor.getColumnIndex(Phone.HAS_PHONE_NUMBER);
        int phoneNum = cursor.getInt(phoneColumn);
        String phoneResult = "";
        String contactId = "";
        if (phoneNum > 0) {
            // 获得联系人的ID号
            int idColumn = cursor.getColumnIndex(Phone._ID);
            contactId = cursor.getString(idColumn);
            // 获得联系人电话的cursor
            Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null,
                    Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
            // Each row overwrites phoneResult, so a contact with several numbers gives the last
            // row's number; for example, rows A then B return B.
            if (phones.moveToFirst()) {
                while (!phones.isAfterLast()) {
                    int index = phones.getColumnIndex(Phone.NUMBER);
                    String phoneNumber = phones.getString(index);
                    phoneResult = phoneNumber;
                    phones.moveToNext();
                }
                if (!phones.isClosed()) {
                    phones.close();
                }
            }
        }
        return phoneResult;
    }

    /**
     * Lookup order: the cached field, then a fragment already in the conInviteInfo container (such
     * as one the fragment manager restored after recreation), and only then a new instance that is
     * added and committed. The field is set before the commit, so repeated taps on next add at
     * most one fragment.
     */
    private SendMsgFragment getSendMsgFragment() {
        if (this.sendMsgFragment == null) {
            this.sendMsgFragment = (SendMsgFragment) this.getSupportFragmentManager().findFragmentById(
                    R.id.conInviteInfo);
            if (this.sendMsgFragment == null) {
                this.sendMsgFragment = SendMsgFragment.newInstance();

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.conInviteInfo, this.sendMsgFragment);
                fragmentTransaction.commit();
            }
        }
        return this.sendMsgFragment;
    }

    /**
     * Returns the trimmed address text; sendsms reads the field the same way.
     */
    public String getinviteAddress() {
        return this.inviteAddress.getText().toString().trim();
    }

    public void sendsms(final String inviteMsg) {
        // The dialog is not cancelable, so the user cannot dismiss it before the call ends; its
        // dismissal is where a successful send closes the screen.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(this.getString(R.string.common_data_loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        // The command sets this flag before it posts the dismiss, so the listener reads the final
        // outcome.
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (succeeded.get()) {
                    InviteFamilyActivity.this.finish();
                }

            }
        });
        dialog.show();

        // The invite call runs inside runGuardedDialog; the dismiss is posted with runOnUiThread
        // so that it runs on the main thread.
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "error.", R.string.common_data_loading, dialog) {
            @Override
            protected void runGuardedDialog() throws Exception {
                // The address is read again here rather than passed in, so it reflects the field
                // at send time.
                String address = inviteAddress.getText().toString().trim();
                final Result<String> retData = MeijiaServices.getInstance().inviteFriend(null, inviteMsg, address,
                        app.getAccessToken());

                // The screen closes on the dismiss once the invite is sent.
                succeeded.set(retData.getData() != null);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });

                // Codes 1205 and 1207 each show their own message and finish the screen directly,
                // without relying on the succeeded flag.
                if (1205 == retData.getCode()) {
                    ToastHelper.get().toast(InviteFamilyActivity.this, getString(R.string.invite_user_is_register),
                            Toast.LENGTH_LONG);
                    InviteFamilyActivity.this.finish();
                } else if (1207 == retData.getCode()) {
                    ToastHelper.get().toast(InviteFamilyActivity.this,
                            getString(R.string.invite_user_is_family_member), Toast.LENGTH_LONG);
                    InviteFamilyActivity.this.finish();
                } else {
                    // Any other code with null data counts as a failure: succeeded stays false, so
                    // the dismiss leaves the screen open for another try.
                    if (retData.getData() == null) {
                        Log.e(TAG, "errror code:" + retData.getCode());

                        ToastHelper.get().toast(InviteFamilyActivity.this, getString(R.string.send_invite_msg_failed),
                                Toast.LENGTH_LONG);
                        return;
                    }
                    // An address that passes isValidEmail only gets a confirmation toast; any
                    // other address is treated as a phone number, and the returned data becomes
                    // the SMS body.
                    if (EmailUtils.isValidEmail(address)) {
                        ToastHelper.get().toast(InviteFamilyActivity.this,
                                getString(R.string.invite_send_email_success), Toast.LENGTH_SHORT);
                    } else {
                        // An smsto: URI built from the trimmed address opens a messaging app
                        // addressed to that number; because succeeded is true, the dismiss
                        // listener then closes the screen.
                        Uri uri = Uri.parse("smsto:" + InviteFamilyActivity.this.inviteAddress.getText().toString().trim());
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", retData.getData());
                        InviteFamilyActivity.this.startActivity(it);
                    }
                }
            }
        });

    }
}
