package com.lanvevo.meijia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.lanvevo.meijia.activity.common.AndTools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED while a screen that waits for a verification
 * code has it registered, and puts the code of the message (its first group of 4 to 8 digits)
 * into that screen's code field.
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

	private EditText mView;

	public SmsReceiver() {
	}

	public SmsReceiver(EditText view) {
		mView = view;
	}

	public void setView(EditText view) {
		mView = view;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// The field may not exist yet when the fragment holding it has not been created.
		if (bundle == null || mView == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage message;
			if (AndTools.isCompatibleApiLevel(23)) {
				message = SmsMessage.createFromPdu((byte[]) pdu, bundle.getString("format"));
			} else {
				message = SmsMessage.createFromPdu((byte[]) pdu);
			}
			if (message != null) {
				body.append(message.getMessageBody());
			}
		}
		Matcher matcher = CODE.matcher(body);
		if (matcher.find()) {
			mView.setText(matcher.group());
		}
	}
}
