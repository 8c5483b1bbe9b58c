package com.lanvevo.meijia.activity.common;

import android.os.Bundle;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartActivity;

/**
 * Base smart activity with a title bar aggregate and empty life cycle callbacks.
 */
public class BaseSmartActivity extends SmartActivity<TitleBarAggregate> {

    /**
     * This is the main entry point of any Activity.
     * Inherit this to do actual activity initialization.
     * <p>
     * This will be called at creation time as well as restore time.
     *
     * @param savedInstanceState a bundle holding saved instance state, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FamilySocialApplication app = (FamilySocialApplication)getApplication();
        // Runs after the droid4me super.onCreate, on both creation and restore.
        app.activityRedirector(this);
    }

    /**
     * These callbacks are empty so subclasses override only the steps they need. The default
     * onRetrieveBusinessObjects never throws.
     */
    @Override
    public void onRetrieveDisplayObjects() {

    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {

    }

    @Override
    public void onFulfillDisplayObjects() {

    }

    @Override
    public void onSynchronizeDisplayObjects() {

    }
}
