package com.lanvevo.meijia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvevo.meijia.activity.LanvevoMainActivity;

public class LogoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent nIntent = new Intent(context, LanvevoMainActivity.class);
        // 如果Intent没有加FLAG_ACTIVITY_NEW_TASK会报错
        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // start the activity in a new task.
        // Paired with NEW_TASK, this removes every activity of the old task, so Back cannot return
        // to screens from before logout.
        nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // clear the existing task before starting.
        context.startActivity(nIntent);
    }

}
