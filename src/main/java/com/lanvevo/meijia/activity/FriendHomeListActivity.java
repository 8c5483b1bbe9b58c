/*
 * Shows another family's home page: a header with the family's cover, marriage label, children's
 * birthdays and activity count, above a paged list of that family's activities. onCreate sets up
 * the title bar, the list header and footer, and a scroll listener, then calls queryData.
 * queryData runs queryDataForSync under a progress dialog; it fetches the family details and the
 * first page of activities, then posts them to the UI thread and stores the first and last rows'
 * occurTime as checkpoints. Scrolling can start LoadNextPage, which fetches rows from the stored
 * orig checkpoint, moves that checkpoint forward and appends the rows. The loading flag is set
 * before each page fetch and cleared when it completes.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.adapter.ActivityListAdapter;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.ActListResult;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.ActivityWrapper;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.DateUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.ViewUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendHomeListActivity extends AbstractListViewActivity implements TitleBar.TitleBarShowBackFeature {

    private static final String TAG = FriendHomeListActivity.class.getSimpleName();

    /**
     * Extra key for the ActivityAttr passed to DetailActivity here, and to PhotoViewPagerActivity
     * by GridViewOnClickListener.
     */
    public static final String ACT_OBJ = "ACT_OBJ";

    public static final String ACT_ID = "ACT_ID";

    /**
     * Extra keys used only to pass this family's id and name to RecommendFriendActivity.
     */
    public static final String FAMILY_ID = "FAMILY_ID";
    public static final String FAMILY_NAME = "FAMILY_NAME";

    private String mFamilyName;

    /**
     * Backing list given to the adapter; queryDataForSync declares a local actList of its own and
     * replaces the adapter data through setData.
     */
    private ArrayList<ActivityWrapper> actList = new ArrayList<ActivityWrapper>();

    private ListView listView;

    private ActivityListAdapter adapter;

    private FamilySocialApplication app;

    /**
     * Created in buildHeadView with an empty FamilyInfo, then refreshed with real data by
     * queryDataForSync.
     */
    private FamilyCoverAttributes coverAttri = null;
    private TitleBarAttributes mTitleBar;

    /**
     * Read from the "familyId" intent extra, not the FAMILY_ID key, and sent to every service
     * call.
     */
    private String familyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initTitleBar runs before setContentView, and installTitleBar runs after it.
        TitleBar titleBar = new TitleBar();
        titleBar.initTitleBar(this);
        setContentView(R.layout.act_list);
        mTitleBar = titleBar.installTitleBar(this);
        // The listener reads familyId and mFamilyName when it is clicked, so it sends whatever
        // values queryDataForSync has set by that time.
        mTitleBar.setShowTitleNext(this.getString(R.string.suggest_friends_title), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(FriendHomeListActivity.this, RecommendFriendActivity.class);
                intent.putExtra(FAMILY_ID, familyId);
                intent.putExtra(FAMILY_NAME, mFamilyName);
                startActivity(intent);
            }
        });
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.paging_footer, null, false);
        // The footer is added before setListAdapter and removed right after, so later
        // addFooterView and removeFooterView calls work on the wrapped adapter.
        getListView().addFooterView(footerView, null, false);

        app = (FamilySocialApplication) getApplication();

        listView = this.getListView();
        adapter = new ActivityListAdapter(this, R.layout.wall_photo, actList);

        // The header takes list position 0, so row positions in the click listener are shifted by
        // one.
        listView.addHeaderView(buildHeadView(), null, false);

        this.setListAdapter(adapter);
        listView.setOnItemClickListener(new ActItemClickListener());

        this.getListView().removeFooterView(footerView);
        this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // When load returns true, the loading flag is set, the footer is shown and a page
                // fetch starts; LoadNextPage.onPostExecute undoes the first two.
                boolean load = load(firstVisibleItem, visibleItemCount, totalItemCount, dataSourceSize);
                if (load) {
                    loading = true;
                    getListView().addFooterView(footerView, null, false);
                    new LoadNextPage().execute("");
                }
            }
        });

        Intent intent = getIntent();
        familyId = intent.getStringExtra("familyId");
        // The suggestion action is only kept when the status is "A"
        if (!"A".equals(intent.getStringExtra("status"))) {
            mTitleBar.setShowTitleNext(this.getString(R.string.suggest_friends_title), null);
        }
        // Starts the first load; the header and list show placeholders until it returns.
        queryData();
    }

    private View buildHeadView() {
        final View headView = LayoutInflater.from(this).inflate(R.layout.family_cover, null);
        // An empty FamilyInfo gives the header default labels until the real family arrives.
        final FamilyInfo mFamily = new FamilyInfo();
        coverAttri = new FamilyCoverAttributes(this, headView);
        coverAttri.update(mFamily);
        return headView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    private class ActItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(FriendHomeListActivity.this, DetailActivity.class);
            // Taking the item from parent's adapter, not from adapter, accounts for the header
            // offset in position.
            ActivityWrapper aw = (ActivityWrapper) parent.getAdapter().getItem(position);

            // Copies the clicked row's fields into an ActivityAttr to be passed as the ACT_OBJ
            // extra.
            ActivityAttr as = new ActivityAttr();
            as.desc = aw.getBusinessObject().desc;
            as.familyId = aw.getBusinessObject().familyId;
            as.occurTime = aw.getBusinessObject().occurTime;
            as.picPath = aw.getBusinessObject().picPath;
            as.id = aw.getBusinessObject().id;
            as.name = aw.getBusinessObject().name;
            as.city = aw.getBusinessObject().city;
            as.resId = aw.getBusinessObject().resId;

            intent.putExtra(ACT_OBJ, as);
            // Only type "0" rows open the detail; for example, the guide row from initGuideData
            // has type "a", so tapping it does nothing.
            if (aw.getBusinessObject().type.equals("0")) {
                startActivity(intent);
            }
        }

    }


    /**
     * Holds the header's views and fills them from a FamilyInfo.
     */
    private final class FamilyCoverAttributes {

        private final ImageView familyCover;
        private final TextView familyName;
        private final TextView actCount;
        private final TextView birthdayLabel;

        private Animation operatingAnim;

        public FamilyCoverAttributes(Activity activity, View view) {
            this.familyCover = (ImageView) view.findViewById(R.id.familyCover);
            this.familyName = (TextView) view.findViewById(R.id.familyName);
            this.actCount = (TextView) view.findViewById(R.id.actCount);
            this.birthdayLabel = (TextView) view.findViewById(R.id.birthdayLabel);
            // A rotation animation loaded with a linear interpolator, so it turns at constant
            // speed.
            operatingAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_progress);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
        }

        public void update(FamilyInfo family) {
            ViewUtils.setImage(familyCover, family.picPath);
            Date marriedDate = family.marriedDate;
            // A null rank label falls back to the generic marry_rank_label text.
            String marryRank = DateUtils.getMarryRankLabel(FriendHomeListActivity.this, marriedDate);
            if (marryRank != null) {
                familyName.setText(getResources().getString(R.string.marry_rank, marryRank));
            } else {
                familyName.setText(getResources().getString(R.string.marry_rank_label));
            }

            // With no children, birthdayLabel is left as it is.
            if (family.childList != null && family.childList.size() > 0) {
                String birthdayLabel = DateUtils.genChildInfo(FriendHomeListActivity.this, family.childList);
                if (birthdayLabel != null && birthdayLabel.length() > 0) {
                    this.birthdayLabel.setText(birthdayLabel);
                } else {
                    this.birthdayLabel.setText(R.string.setting_member_birthday);
                }
            }
            updateActCount(family.createTime, family.count);
        }

        /**
         * Only count is shown; createTime is not read.
         */
        public void updateActCount(Date createTime, int count) {
            actCount.setText(getResources().getString(R.string.activity_count, count));
        }
    }

    /**
     * Builds a one-row list whose only row holds description, stamped with the current time, so
     * the list can show a message in place of activities.
     */
    private ArrayList<ActivityWrapper> initGuideData(String description) {
        ArrayList<ActivityWrapper> list = new ArrayList<ActivityWrapper>();

        ActivityInfo info = new ActivityInfo();
        info.type = "a";
        info.desc = description;
        info.occurTime = new Date();
        ActivityWrapper act = new ActivityWrapper(info);
        list.add(act);
        return list;
    }

    /**
     * 从网络同步数据
     */
    final void queryDataForSync() {
        // Runs on a background thread through queryData; both service calls block until they
        // return.
        MeijiaServices services = MeijiaServices.getInstance();
        final Result<FamilyInfo> result = services.detailFamily(app.getAccessToken(),
                familyId, true);
        final FamilyInfo data = result.getData();

        // First page: null checkpoint and direction 0, whereas LoadNextPage passes the orig
        // checkpoint and 1.
        final Result<ActListResult> actResult = MeijiaServices.getInstance().listActivity(null, 0, app.getAccessToken(), app.getCurFamily().id, familyId, app, false, PAGESIZE);
        final ArrayList<ActivityWrapper> actList = (actResult.getData() == null) ? null : (ArrayList<ActivityWrapper>) actResult.getData().getActList();

        // Without the family it is a load failure. Without the list, codes 403 and 1206 are not;
        // they continue below and pick a guide message instead of the toast.
        if (data == null || actList == null && actResult.getCode() != 403 && actResult.getCode() != 1206) {
            // Reached when the family is missing, or when the list is missing with any other code;
            // for example, data present, no list and code 500 gives the toast, while code 1206
            // goes on to the guide message.
            Log.e(TAG, "errror code:" + actResult.getCode());
            ToastHelper.get().toast(this, getString(R.string.friend_act_data_load_error), Toast.LENGTH_SHORT);
            return;
        }

        // View and adapter updates are posted to the UI thread because this method runs in the
        // background.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coverAttri.update(data);
                mFamilyName = data.name;
                mTitleBar.setTitle(mFamilyName);

                // The first row's occurTime becomes the now checkpoint and the last row's the orig
                // checkpoint, which LoadNextPage sends for the next page.
                if (actList != null && actList.size() > 0) {
                    ActivityWrapper aw = actList.get(0);
                    setNowCheckPoint(String.valueOf(aw.getBusinessObject().occurTime.getTime()));
                    aw = actList.get(actList.size() - 1);
                    setOrigCheckPoint(String.valueOf(aw.getBusinessObject().occurTime.getTime()));
                    adapter.setData(actList);
                } else {
                    // The guide text depends on the code: 1206 gives the not-accepted text, 403
                    // keeps the no-data default, and any other code gives the not-friend text.
                    String guildeStr = getString(R.string.init_guilde_data_friend_not_data);
                    if (actResult.getCode() == 1206) {
                        guildeStr = getString(R.string.init_guilde_data_friend_not_accept);
                    } else if (actResult.getCode() == 403) {

                    } else {
                        guildeStr = getString(R.string.init_guilde_data_not_friend);
                    }
                    adapter.setData(initGuideData(guildeStr));
                }
                // With no data in the result, there is no next page.
                setHasMorePage(actResult.getData() == null ? false : actResult.getData().isHasMore());
            }
        });
    }

    private void queryData() {
        // The dialog is shown before the command and dismissed on the UI thread after
        // queryDataForSync returns, including when it returns early after the error toast.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.wall_press_load));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "", R.string.wall_press_load, dialog) {
            @Override
            protected void runGuardedDialog() throws Exception {
                queryDataForSync();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    protected class LoadNextPage extends AsyncTask<String, Void, String> {

        /**
         * Starts empty, so onPostExecute adds nothing and leaves the list unchanged when the
         * result has no data.
         */
        private List<ActivityWrapper> newData = new ArrayList<ActivityWrapper>();

        @Override
        protected String doInBackground(String... params) {
            // Requests rows from the stored orig checkpoint in direction 1, using the same page
            // size as the first page.
            Result<ActListResult> result = MeijiaServices.getInstance().listActivity(getOrigCheckPoint(), 1,
                    app.getAccessToken(), app.getCurFamily().id, familyId, app, false, PAGESIZE);
            if (result.getData() != null) {
                newData = result.getData().getActList();
                if (newData.size() > 0) {
                    ActivityWrapper aw = newData.get(newData.size() - 1);
                    // The next checkpoint is the last row's occurTime, as on the first page.
                    String ckpt = "" + aw.getBusinessObject().occurTime.getTime();
                    setOrigCheckPoint(ckpt);
                }
            }
            // The has-more flag is updated on every fetch and cleared when the result has no data.
            setHasMorePage(result.getData() != null ? result.getData().isHasMore() : false);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Appends the new rows and only notifies the adapter when at least one row arrived.
            ActivityListAdapter adapter = (ActivityListAdapter) getListAdapter();
            for (ActivityWrapper value : newData) {
                adapter.addData(value);
            }
            if (newData.size() > 0) {
                adapter.notifyDataSetChanged();
            }
            // Hides the footer and clears loading so that a later scroll can start the next page.
            getListView().removeFooterView(footerView);
            updateDisplayingTextView();
            loading = false;
        }
    }

}
