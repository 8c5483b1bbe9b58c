package com.lanvevo.meijia.activity.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lanvevo.meijia.Destroyable;
import com.lanvevo.meijia.FamilySocialApplication;

/**
 * Base activity , with a property (SharedPreferences)
 */
public class BaseActivity extends Activity implements Destroyable {

    /**
     * Flag of activity has been destroyed , used in Activity.onDestroy and isDestroyed()
     */
    private boolean mDestroyed;

    /**
     * Flag of activity will be paused , used between Activity.onPaused and Activity.onResumed
     */
    private boolean mPaused;

    /**
     * Inherit this to do actual activity initialization.
     * <p>
     * This will be called at creation time as well as restore time.
     *
     * @param savedInstanceState a bundle holding saved instance state, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every subclass hands itself to the application's activityRedirector right after the
        // platform onCreate, so this runs on fresh creation and on restore alike.
        FamilySocialApplication app = (FamilySocialApplication) getApplication();
        app.activityRedirector(this);
    }

    /**
     * This is using for holding properties localized on phone
     */
    public SharedPreferences getPreferences() {
        // All activities share the app-wide default preferences file. This no-argument overload
        // differs from Activity.getPreferences(int), which returns a file private to each
        // activity.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }


    /**
     * Answers from the local flag set in onDestroy rather than from the platform's own state.
     */
    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * @return whether the activity is paused
     */
    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Helper to show a 'long' toast message.
     *
     * @param resIdMessage the resource identifier of the string to show
     */
    protected void longToast(int resIdMessage) {
        ToastHelper.get().toast(this, getString(resIdMessage), Toast.LENGTH_LONG);
    }

    /**
     * Helper to show a 'long' toast message.
     *
     * @param message the message to show
     */
    protected void longToast(String message) {
        ToastHelper.get().toast(this, message, Toast.LENGTH_LONG);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that code running during destruction already sees
        // isDestroyed() as true.
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so the flag is already true while the pause callbacks run.
        mPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared only after super.onResume returns, so isPaused() still reports true during the
        // resume callbacks.
        mPaused = false;
    }

    /**
     * Helper to show a 'short' toast message.
     *
     * @param resIdMessage the resource identifier of the string to show
     */
    protected void shortToast(int resIdMessage) {
        ToastHelper.get().toast(this, getString(resIdMessage),
                Toast.LENGTH_SHORT);
    }

    /**
     * Helper to show a 'short' toast message.
     *
     * @param message the message to show
     */
    protected void shortToast(String message) {
        ToastHelper.get().toast(this, message, Toast.LENGTH_SHORT);
    }

}
