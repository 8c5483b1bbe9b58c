/*
 * Shows a toast from any thread through one shared instance. Each call posts the Toast's creation
 * to the given activity's UI thread and builds it with the application context.
 */
package com.lanvevo.meijia.activity.common;

import android.app.Activity;
import android.widget.Toast;

/**
 * Helper class for toast popup.
 *
 */
public class ToastHelper {
    protected static final String TAG = ToastHelper.class.getSimpleName();

    private static final ToastHelper INSTANCE = new ToastHelper();

    public static ToastHelper get() {
        return INSTANCE;
    }

    public void toast(final Activity activity, final String text, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), text, duration).show();
            }
        });
    }
}
