/*
 * Shows a message box and a send button for an invitation and hands the trimmed message to the
 * host InviteFamilyActivity, which it must be attached to because both onCreateView and the click
 * handler cast to it.
 */
package com.lanvevo.meijia.activity.family.invite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.utils.EmailUtils;

public class SendMsgFragment extends Fragment {

	private TextView sendMsg;
	private EditText edtMsg;


	public static SendMsgFragment newInstance() {
		return new SendMsgFragment();
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.invite_send_msg_info, container, false);
		sendMsg=(TextView)view.findViewById(R.id.btnSendMsg);
		edtMsg=(EditText)view.findViewById(R.id.edtMsg);
		String inviteAddress =((InviteFamilyActivity)getActivity()).getinviteAddress();
		// When the invite address is a valid email, the button reads as an email invite; otherwise
		// it keeps the label from the layout.
		if(EmailUtils.isValidEmail(inviteAddress)){
			sendMsg.setText(getResources().getString(R.string.Invite_send_email));
		}
		sendMsg.setOnClickListener(sendsmsListener);
		return view;
	}
	/**
	 * Sends the invitation with the entered message.
	 */
	private View.OnClickListener  sendsmsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			((InviteFamilyActivity)getActivity()).sendsms(getSendMsg());
		}
	};


	public String getSendMsg(){
		// Trimmed, so a message of only spaces arrives as an empty string.
		return  edtMsg.getText().toString().trim();
	}
}
