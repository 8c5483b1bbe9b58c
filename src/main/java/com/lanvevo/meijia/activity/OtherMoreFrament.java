/*
 * Builds the settings screen as a list of section headers and clickable entries. onCreateView
 * inflates the layout, sets the click handler and creates an adapter over mItemList that draws
 * each row itself, choosing the layout by the row's kind. onResume calls initSettingsItem, which
 * refills mItemList in display order and passes it to the adapter. A click on an entry starts the
 * entry's Intent if it has one, otherwise it calls the entry's listener. The logout entry uses the
 * listener path, which opens a confirmation dialog before removing the account.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.family.EditFamilyActivity;
import com.lanvevo.meijia.activity.family.EditMemberActivity;
import com.lanvevo.meijia.adapter.BeanListAdapter;
import com.lanvevo.meijia.model.SettingItem;
import com.lanvevo.meijia.utils.AndroidAttributes;
import com.lanvevo.meijia.utils.Constants;

import java.util.ArrayList;

/**
 * 设置Fragment
 */
public class OtherMoreFrament extends AbstractListFrament {
    /**
     * Created in onCreateView; initSettingsItem dereferences it, so the fragment lifecycle must
     * run onCreateView before onResume reaches initSettingsItem.
     */
    private BeanListAdapter<SettingItem> mBeanListAdapter;
    protected final String TAG = OtherMoreFrament.class.getSimpleName();
    private ListView mListView;
    /**
     * Row list owned by the fragment and handed to the adapter both at construction and through
     * setData; header and entry rows are mixed, and list order is screen order.
     */
    private ArrayList<SettingItem> mItemList = new ArrayList<SettingItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.other_more, container, false);
        this.mListView = (ListView) rootView.findViewById(R.id.mainEventList);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Section headers are not ItemWrapper instances, so clicks on them fall through
                // and do nothing.
                SettingItem listenerItem = (SettingItem) adapterView.getAdapter().getItem(position);
                if (listenerItem instanceof ItemWrapper) {
                    ItemWrapper wrapper = (ItemWrapper) listenerItem;
                    if (wrapper != null) {
                        // The Intent takes precedence, so an entry carrying both an intent and a
                        // listener only starts the activity. The listener runs only when intent is
                        // null, as on the logout row.
                        if (wrapper.intent != null) {
                            try {
                                startActivity(wrapper.intent);
                            } catch (ActivityNotFoundException e) {
                                // The feedback row's mailto intent is one case that can reach
                                // this: with no app to handle it, the click is logged instead of
                                // crashing the fragment.
                                Log.e("no app for the row", String.valueOf(wrapper.intent));
                            }
                        } else if (wrapper.listener != null) {
                            wrapper.listener.itemOnClick();
                        }
                    }
                }
            }
        });
        // bindView is left empty because the overridden getView inflates and fills every row
        // itself.
        this.mBeanListAdapter = new BeanListAdapter<SettingItem>(getActivity(), R.layout.settings_item, this.mItemList) {
            @Override
            protected void bindView(View view, Context context,
                                    SettingItem item) {}

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored and a fresh view is inflated on each call, so a recycled
                // header view is never reused for an entry or the reverse.
                View itemView = null;
                if (position < getCount()) {
                    SettingItem settingItem = (SettingItem) getItem(position);
                    if ((settingItem instanceof ItemWrapper)) {
                        // mLayout is R.layout.settings_item, the layout id passed to the
                        // constructor above.
                        itemView = this.mInflater.inflate(this.mLayout, null, false);
                        ItemWrapper itemWrapper = (ItemWrapper) settingItem;
                        ItemAttributes itemAttributes = new ItemAttributes(itemView);
                        // A null description hides the description text, and withDivider false
                        // hides the divider (see ItemAttributes.update).
                        itemAttributes.update(itemWrapper.getTitle(), itemWrapper.descriptionSection, itemWrapper.withDivider);
                    } else if ((settingItem instanceof AndroidAttributes.ListSectionWrapper)) {
                        itemView = this.mInflater.inflate(R.layout.list_section, null, false);
                        AndroidAttributes.ListSectionWrapper listSectionItem = (AndroidAttributes.ListSectionWrapper) settingItem;
                        AndroidAttributes.ListSectionAttributes listSectionAttributes = new AndroidAttributes.ListSectionAttributes(itemView);
                        listSectionAttributes.update(listSectionItem.getTitle());
                    }
                }
                return itemView;
            }
        };
        this.mListView.setAdapter(mBeanListAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume means the rows are regenerated each time the screen comes
        // back into view.
        initSettingsItem();
    }

    public static OtherMoreFrament newInstance() {
        return new OtherMoreFrament();
    }

    /**
     * 用于初始化设置项
     */
    public void initSettingsItem() {
        // Without this clear, each resume would append the rows again; after two resumes every
        // header and entry would appear twice.
        this.mItemList.clear();

        //account
        this.mItemList.add(new AndroidAttributes.ListSectionWrapper(getString(R.string.account_manage)));
        // Argument order is title, description, intent, listener, runnable, withDivider, then type
        // and layout; false for withDivider hides the row's divider.
        this.mItemList.add( new ItemWrapper(getString(R.string.setting_member_info), getString(R.string.change_member_info), new Intent(getActivity(), EditMemberActivity.class), null, null, true ,1, R.layout.settings_item));
        this.mItemList.add(new ItemWrapper(getString(R.string.setting_password), getString(R.string.edit_login_password), new Intent(getActivity(), EditPasswordActivity.class), null, null, true, 1, R.layout.settings_item));
        this.mItemList.add(new ItemWrapper(getString(R.string.shareSettings), getString(R.string.setting_bind_social_account), new Intent(getActivity(), SettingsBindSocialAcountActivity.class), null, null, false ,1, R.layout.settings_item));
        this.mItemList.add(new AndroidAttributes.ListSectionWrapper(getString(R.string.family_manage)));
        this.mItemList.add(new ItemWrapper(getString(R.string.setting_family_info), getString(R.string.setting_edit_family_name), new Intent(getActivity(), EditFamilyActivity.class), null, null, false ,1, R.layout.settings_item));

        //other
        this.mItemList.add(new AndroidAttributes.ListSectionWrapper(getString(R.string.setting_other)));
        // ACTION_SENDTO with a mailto URI restricts the handlers to mail apps.
        Intent mailToIntent = new Intent(Intent.ACTION_SENDTO);
        mailToIntent.setData(Uri.parse("mailto:support@app.example"));
        this.mItemList.add(new ItemWrapper(getString(R.string.common_reback), getString(R.string.question_reback_us), mailToIntent, null, null, true ,1, R.layout.settings_item));
        // WebViewActivity receives the page title and Constants.HELP_URL as the "title" and "url"
        // extras.
        this.mItemList.add(new ItemWrapper(getString(R.string.help_title), getString(R.string.system_fun_guide), new Intent(getActivity(), WebViewActivity.class).putExtra("title", getString(R.string.help_title)).putExtra("url", Constants.HELP_URL), null, null, true ,1, R.layout.settings_item));
        this.mItemList.add(new ItemWrapper(getString(R.string.about_title), getString(R.string.soft_copyright_info), new Intent(getActivity(), AboutActivity.class), null, null, true ,1, R.layout.settings_item));
        // This row has a null intent, so a click on it goes to UserLogout.itemOnClick instead of
        // starting an activity.
        this.mItemList.add(new ItemWrapper(getString(R.string.menu_logout), getString(R.string.menu_logout_info), null, new UserLogout(getActivity()), null, true ,1, R.layout.settings_item));
        // Hands the rebuilt list to the adapter after every row has been added.
        this.mBeanListAdapter.setData(this.mItemList);
    }

    /**
     * 设置条状态
     */
    private static final class ItemAttributes {
        /**
         * Views of one inflated settings_item row, looked up once by id and then filled by update.
         */
        private final TextView label;
        private final TextView description;
        private final View divider;

        public ItemAttributes(View view) {
            this.label = ((TextView) view.findViewById(R.id.labelSection));
            this.description = ((TextView) view.findViewById(R.id.descriptionSection));
            this.divider = view.findViewById(R.id.divider);
        }

        public void update(String title, String desc, boolean withDivider) {
            this.label.setText(title);
            if (desc != null) {
                this.description.setText(desc);
                this.description.setVisibility(View.VISIBLE);
            } else {
                this.description.setVisibility(View.GONE);
            }
            // The divider is only ever hidden here, never set to visible; because rows are freshly
            // inflated on every getView call, its visibility otherwise comes from the layout.
            if (!withDivider)
                this.divider.setVisibility(View.GONE);
        }
    }

    /**
     * 单个条目的信息
     */
    private static class ItemWrapper extends SettingItem {
        /**
         * One clickable entry. Either intent or listener decides what a click does, and the click
         * handler tries intent first.
         */
        private final Intent intent;
        private final ItemListener listener;
        private final String descriptionSection;
        private final boolean withDivider;
        private final Runnable runnable;

        public ItemWrapper(String title, String desc, Intent intent,
                           ItemListener listener, Runnable runnable,
                           boolean withDivider, int type, int layout) {
            super(title);
            this.intent = intent;
            this.listener = listener;
            this.runnable = runnable;
            this.descriptionSection = desc;
            this.withDivider = withDivider;
        }
    }

    /**
     * Listener for the logout row. It is a non-static inner class so that it can use the
     * fragment's getString and app.
     */
    private class UserLogout implements SettingItem.ItemListener {
        private Activity activity;

        public UserLogout(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void itemOnClick() {
            // The negative button has a null listener, so cancel only closes the dialog.
            new AlertDialog.Builder(this.activity).setTitle(getString(R.string.common_login_out))
                    .setMessage(getString(R.string.login_out_toast))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // The non-cancelable progress dialog is shown before removeAccount and
                            // dismissed right after it, inside the same click callback.
                            ProgressDialog progressDialog = new ProgressDialog(UserLogout.this.activity);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(getString(R.string.globar_login_out_account));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // app is inherited from the superclass and is given the activity that
                            // was passed in when the row was built.
                            app.removeAccount(UserLogout.this.activity);
                            progressDialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
