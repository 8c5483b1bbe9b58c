package com.lanvevo.meijia.activity.common;

import android.app.ListActivity;
import android.os.Bundle;

import com.lanvevo.meijia.FamilySocialApplication;

/**
 * List variant without BaseActivity's flags or toast helpers. It only routes itself through
 * activityRedirector on every create and restore.
 */
public class BaseListActivity extends ListActivity{

    /**
     * Inherit this to do actual activity initialization.
     * This will be called at creation time as well as restore time.
     *
     * @param savedInstanceState a bundle holding saved instance state, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FamilySocialApplication app = (FamilySocialApplication)getApplication();
        app.activityRedirector(this);

    }
}
