/*
 * Collects an invite address and message inside InviteMemberActivity and passes them back to that
 * activity to send. If the activity supplies an existing Invite, the fields are pre-filled and a
 * click resends it through rSend with that invite's ids; otherwise a click creates a new invite
 * through invite. The address must be non-empty and is then classified as sms or email before the
 * activity is called.
 */
package com.lanvevo.meijia.activity.family.invite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.model.Invite;
import com.lanvevo.meijia.utils.EmailUtils;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

public class InviteInfoFragment extends Fragment {
    protected static final String TAG = InviteInfoFragment.class.getSimpleName();
    private Form mForm;
    private EditText mEdtEmail;
    private EditText mInviteMsg;

    private View mBtnInvite;

    /**
     * 重新邀请的人员信息
     */
    private Invite invite;

    /**
     * @return the mEdtEmail
     */
    public EditText getmEdtEmail() {
        return mEdtEmail;
    }

    /**
     * @return the mInviteMsg
     */
    public EditText getmInviteMsg() {
        return mInviteMsg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an InviteMemberActivity. Because onCreate runs before onCreateView,
        // invite is already set when the fields are pre-filled.
        this.invite = ((InviteMemberActivity) this.getActivity()).getmInvite();
    }

    public static InviteInfoFragment newInstance() {
        return new InviteInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.invite_member_invite_info, container, false);
        mForm = new Form();

        mEdtEmail = (EditText) view.findViewById(R.id.edtEmail);
        mInviteMsg = (EditText) view.findViewById(R.id.inviteMsg);
        Validate requiredEmail = new Validate(mEdtEmail);
        requiredEmail.addValidator(new NotEmptyValidator(getActivity(), R.string.valid_email_not_empty));

        mBtnInvite = view.findViewById(R.id.btnInvite);
        mBtnInvite.setOnClickListener(mInviteOnClickListener);

        if (invite != null) {
            String email = invite.getEmail();
            String mobile = invite.getMobile();
            String msg = invite.getMessage();
            if (!StringUtils.isEmpty(email)) {
                this.getmEdtEmail().setText(email);
            }
            // Email and mobile both go into the same field, so when an invite has both values the
            // mobile is what shows.
            if (!StringUtils.isEmpty(mobile)) {
                this.getmEdtEmail().setText(mobile);
            }
            if (!StringUtils.isEmpty(msg)) {
                this.getmInviteMsg().setText(invite.getMessage());
            }
        }

        mForm.addValidates(requiredEmail);

        return view;
    }

    private final View.OnClickListener mInviteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "inviteMember_post", 0L);

            if (mForm.validate()) {
                String inviteAddress = mEdtEmail.getText().toString().trim();
                // Unlike the address, the message is not trimmed.
                String inviteMsg = mInviteMsg.getText().toString();
                String type;
                // Phone is tested before email, so a string that matches both is sent as sms; a
                // string that matches neither shows a toast and nothing is sent.
                if (EmailUtils.isValidPhone(inviteAddress)) {
                    type = "sms";
                } else if (EmailUtils.isValidEmail(inviteAddress)) {
                    type = "email";
                } else {
                    Toast.makeText(getActivity(), R.string.invalid_phone_or_email, Toast.LENGTH_SHORT).show();
                    return;
                }
                InviteMemberActivity activity = (InviteMemberActivity) getActivity();
                // A null invite means a first invite; otherwise the stored invitee and invite ids
                // let the activity resend it.
                if (invite == null) {
                    activity.invite(type, inviteAddress, inviteMsg);
                } else {
                    activity.rSend(type, invite.getInviteUserId(), invite.getId(), inviteAddress, inviteMsg);
                }
            }
        }
    };
}
