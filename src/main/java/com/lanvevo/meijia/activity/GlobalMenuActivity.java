/*
 * Shows the app's global navigation menu as a list of six fixed entries, each a GlobalMenu of
 * icon, text and tag wrapped for droid4me's SmartAdapters. Tapping an entry whose tag is a Class
 * starts that activity, with clear-top and no animation, unless it is the activity the menu was
 * opened from, and then closes the menu. The one entry whose tag is not a Class asks for
 * confirmation, then logs out through the application's removeAccount. app is set in
 * onFulfillDisplayObjects and fromClass in onRetrieveDisplayObjects; both are read when an entry
 * is clicked.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.family.FamilyFriendsActivity;
import com.lanvevo.meijia.activity.family.MembersActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.framework.SmartAdapters;

import java.util.ArrayList;
import java.util.List;

public class GlobalMenuActivity extends MeijiaListActivity implements TitleBar.TitleBarDiscarded {

    private static final class GlobalMenu {

        public int iconId;

        public int textId;

        /**
         * A Class means navigate to that activity; any other value marks the logout entry.
         */
        public Object tag;

        public GlobalMenu(int iconId, int textId, Object tag) {
            this.iconId = iconId;
            this.textId = textId;
            this.tag = tag;
        }

    }


    /**
     * Holds one row's icon and title views and fills them from a GlobalMenu.
     */
    private final class GlobalMenuAttributes {

        private final ImageView imageMenu;

        private final TextView titleMenu;

        public GlobalMenuAttributes(View view) {
            imageMenu = (ImageView) view.findViewById(R.id.imageMenu);
            titleMenu = (TextView) view.findViewById(R.id.titleMenu);
        }

        public void update(GlobalMenu globalMenu) {
            imageMenu.setImageResource(globalMenu.iconId);
            titleMenu.setText(globalMenu.textId);
        }

    }

    /**
     * Binds one GlobalMenu to a global_menu_item row and handles its clicks.
     */
    private class GlobalMenuWrapper extends SmartAdapters.SimpleBusinessViewWrapper<GlobalMenu> {

        public GlobalMenuWrapper(GlobalMenu globalMenu) {
            super(globalMenu, 1, R.layout.global_menu_item);
        }

        @Override
        protected Object extractNewViewAttributes(Activity activity, View view, GlobalMenu businessObject) {
            return new GlobalMenuAttributes(view);
        }

        @Override
        public boolean onObjectEvent(final Activity activity, Object viewAttributes, View view, GlobalMenu businessObject, SmartAdapters.ObjectEvent event, int position) {
            if (event == SmartAdapters.ObjectEvent.Clicked) {
                // The only non-Class tag is the menu activity itself, passed by the logout entry.
                if (!(businessObject.tag instanceof Class)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.common_login_out))
                            .setMessage(getString(R.string.login_out_toast))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // The progress dialog is shown and dismissed around
                                    // removeAccount on the UI thread.
                                    ProgressDialog dialog = new ProgressDialog(activity);
                                    dialog.setIndeterminate(true);
                                    dialog.setMessage(getString(R.string.globar_login_out_account));
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    app.removeAccount(GlobalMenuActivity.this);
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    Class actClass = (Class) businessObject.tag;
                    // Choosing the entry for the screen the menu came from starts nothing;
                    // finishing the menu returns to that screen.
                    if (fromClass != actClass) {
                        Intent intent = new Intent(activity, actClass);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        activity.startActivity(intent);
                    }
                    // The menu closes after every navigation click, whether or not a new activity
                    // was started.
                    activity.finish();
                }
            }
            // The event is still passed on to the base wrapper after this handling.
            return super.onObjectEvent(activity, viewAttributes, view, businessObject, event, position);
        }

        @Override
        protected void updateView(Activity activity, Object viewAttributes, View view, GlobalMenu businessObject, int position) {
            ((GlobalMenuAttributes) viewAttributes).update(businessObject);
        }

    }

    private FamilySocialApplication app;

    /**
     * The activity class that opened the menu, read from the EXTRA_FROM_ACTIVITY extra; null if
     * the extra is absent, in which case every entry starts its activity.
     */
    private Class<?> fromClass;

    @Override
    public void onFulfillDisplayObjects() {
        // app is set before the base call; the logout handler uses it.
        app = (FamilySocialApplication) getApplication();
        super.onFulfillDisplayObjects();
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
    public List<? extends SmartAdapters.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException {
        List<GlobalMenuWrapper> menus = new ArrayList<GlobalMenuWrapper>();
        menus.add(new GlobalMenuWrapper(new GlobalMenu(R.drawable.menu_home, R.string.menu_home, LanvevoMainActivity.class)));
        menus.add(new GlobalMenuWrapper(new GlobalMenu(R.drawable.menu_notify, R.string.menu_notification, NotificationActivity.class)));
        menus.add(new GlobalMenuWrapper(new GlobalMenu(R.drawable.global_menu_family, R.string.menu_my_family, MembersActivity.class)));
        menus.add(new GlobalMenuWrapper(new GlobalMenu(R.drawable.global_menu_friend, R.string.menu_my_friend_family, FamilyFriendsActivity.class)));
        menus.add(new GlobalMenuWrapper(new GlobalMenu(R.drawable.global_menu_settings, R.string.menu_settings, SettingsActivity.class)));
        // Passing this makes the tag a non-Class object, which routes this entry to the logout
        // dialog.
        menus.add(new GlobalMenuWrapper(new GlobalMenu(R.drawable.global_menu_logout, R.string.menu_logout, this)));
        return menus;
    }

    @Override
    public void onSynchronizeDisplayObjects() {
        super.onSynchronizeDisplayObjects();
    }

    @Override
    public void onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects();
        // Shows the dark empty view when the list has no rows.
        getWrappedListView().setEmptyView(getLayoutInflater().inflate(R.layout.empty_list_view_dark, null));
        fromClass = (Class<?>) getIntent().getSerializableExtra(TitleBarAggregate.EXTRA_FROM_ACTIVITY);
    }

}
