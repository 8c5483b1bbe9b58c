/*
 * Holds the app-wide session state: the signed-in user's token, id and account, the chosen family,
 * the activity, friend and notice timestamps, and caches for images, emoticons and picked photos.
 * onCreateCustom opens the database and loads both preference files into fields through
 * initSettings. It then builds the Communication client and applies any server-supplied URLs, so
 * initSettings must run before initCommunication, and initServerUrl after it. Most setters update
 * a field and commit the same value to clearPref, which removeAccount wipes, or to the default
 * preferences, which survive logout. The redirect helpers read this state to choose a teaser,
 * setup or login screen.
 */
package com.lanvevo.meijia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.lanvevo.meijia.activity.SetupActivity;
import com.lanvevo.meijia.activity.TeaserActivity;
import com.lanvevo.meijia.activity.UserLoginActivity;
import com.lanvevo.meijia.gcm.ServerUtilities;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.storage.FamilySocialDBAdapter;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.jialu.mobile.commons.Communication;
import com.jialu.mobile.commons.DialogNotes;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartApplication;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// the application class of this App

public class FamilySocialApplication extends SmartApplication implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String DEBUG_BASE_URL = "http://203.0.113.10/app.out";
    /**
     * Base address handed to Communication unless the system property meijia.base.url is set, in
     * which case that value wins.
     */
    private static final String DEFAULT_BASE_URL = "https://server.example/app.out";
    private static final String TAG = FamilySocialApplication.class
            .getSimpleName();

    /**
     * Passed straight into the Communication constructor, so it controls that client's test
     * behaviour.
     */
    public static final boolean TEST = false;

    /**
     * Built with the application as its context at field initialisation; onCreateCustom opens it
     * and onTerminate closes it.
     */
    private FamilySocialDBAdapter dbHelper = new FamilySocialDBAdapter(this);

    /**
     * Starts as an empty FamilyInfo, is filled by initSettings, is changed in place by
     * setCurFamily, and is replaced with a fresh empty one by removeAccount.
     */
    private FamilyInfo mFamily = new FamilyInfo();

    /**
     * settings is the default preference file and holds the teaser version, sign-in record,
     * long-click count and a fallback token; clearPref is the private "clearPref" file, holds
     * user, family and timestamp data, and is cleared as a whole on logout.
     */
    private SharedPreferences settings, clearPref;

    /**
     * While false, isInitialized returns true whatever version is stored, so the teaser redirect
     * never applies.
     */
    private boolean showTeaser = false;

    private String userAccount;

    private String userToken;

    private String userId;

    /**
     * The three timestamps are mirrored in clearPref under FAMILY_ACT_TIMESTAMP,
     * FAMILY_FRIEND_ACT_TIMESTAMP and NOTIFICATION_TIMESTAMP, so logout resets them to 0.
     */
    private long timestamp;

    private long friendTimestamp;

    // 通知的时间截, 相当于 Notice Panel 的刷新点概念
    private long noticeTimestamp;

    private String iconPath;

    /**
     * Created in onCreateCustom from communication, so it can exist only after initCommunication
     * has run.
     */
    private DialogNotes dialogNotes;
    private Communication communication;

    public static final String POST_SERVICE_DATA = "POST_SERVICE_DATA";
    // Used for storing and loading the checkpoint of servives backgournd posts
    public static final String ACT_CHECK_POINT_NOW = "PRF_ACT_CHECK_POINT_NOW";
    public static final String ACT_CHECK_POINT_ORIG = "PRF_ACT_CHECK_POINT_ORIG";

    // /////////////////////////////////////////////////////////////////
    // 用户身份识别 Token
    public static final String MEIJIA_USER_TOKEN = "PRF_MEIJIA_USER_TOKEN";
    // 以上 Token 对应的User ID
    public static final String MEIJIA_CUR_USER_ID = "MEIJIA_CUR_USER_ID";
    // 用户名称，未必是最新
    public static final String MEIJIA_CUR_USER_ACCOUNT = "MEIJIA_CUR_USER_ACCOUNT";
    // 最新家庭的 Timestamp
    public static final String FAMILY_ACT_TIMESTAMP = "FAMILY_ACT_TIMESTAMP";
    // 最新家圈的 Timestamp
    public static final String FAMILY_FRIEND_ACT_TIMESTAMP = "FAMILY_FRIEND_ACT_TIMESTAMP";
    // 用户最新选择的家庭的 ID
    public static final String MEIJIA_CUR = "MEIJIA_CUR_";
    public static final String MEIJIA_CUR_FAMILY_ATTRS_ID = "MEIJIA_CUR_FAMILY_ATTRS_ID";
    // 以上家庭对应的封面路径
    public static final String MEIJIA_CUR_FAMILY_ATTRS_COVER_PATH = "MEIJIA_CUR_FAMILY_ATTRS_COVER_PATH";
    // 以上家庭的名称
    public static final String MEIJIA_CUR_FAMILY_ATTRS_NAME = "MEIJIA_CUR_FAMILY_ATTRS_NAME";
    // 以上家庭的创建时间
    public static final String MEIJIA_CUR_FAMILY_ATTRS_CREATE_TIME = "MEIJIA_CUR_FAMILY_ATTRS_CREATE_TIME";
    // 以上家庭的签到天数
    public static final String MEIJIA_CUR_FAMILY_ATTRS_ACT_COUNT = "MEIJIA_CUR_FAMILY_ATTRS_ACT_COUNT";
    // 结婚日期
    public static final String MEIJIA_CUR_FAMILY_ATTRS_MARRIED_DATE = "MEIJIA_CUR_FAMILY_ATTRS_MARRIED_DATE";

    /**
     * Key under which markAsInitialized stores the version code at which the teaser was last
     * completed.
     */
    public static final String TEASER_INITIALIZED = "TEASER_INITIALIZED";

    // 判断家庭是否已签到的map
    public static final String SIGNIN_RECORD = "SIGNIN_RECORD";
    public static final String EXPIRE_TIME = "_EXPIRE_TIME";

    public static final String NOTIFICATION_TIMESTAMP = "NOTIFICATION_TIMESTAMP";
    /**
     * Cached copy of the SIGNIN_RECORD value in the default preferences, so it outlives
     * removeAccount.
     */
    private String signinRecord;

    public static final String REMIND_USER_LONG_CLICK_DOWN = "REMIND_USER_LONG_CLICK_DOWN";

    /**
     * Mirrors REMIND_USER_LONG_CLICK_DOWN in the default preferences; it is read at startup and
     * written by setLongClickDown.
     */
    private int longClickDown;

    // 相册 - 全局多选图片 上传时再处理, 删除
    private Set<String> selectUriList = new HashSet<String>();

    // 图片cache - 关于图片的一切东西都在这里，不要弄其他东西 和其他地方
    public Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    // 表情cache
    public Map<String, String> faceMap = new HashMap<String, String>();
    // 图片大小 1：1024 2：800 3：480
    private int imageSize = 1;

    public boolean isInit() {
        return false;
    }

    public static final class AnalyticsLogger {
        public enum Actions {
        }

        public void logTrackEvent(AnalyticsReporter object, Actions action) {
        }
    }

    public interface AnalyticsReporter {
        String getTag();
    }

    public interface BelongsToUserRegistration {
    }

    /**
     * Minimal contract that lets code outside an Activity finish a screen and start another one.
     */
    public interface ActivityStarter {
        void finish();

        void startActivity(Intent intent);
    }

    @Override
    protected void onCreateCustom() {
        super.onCreateCustom();
        // Push is initialised first because removeAccount and onTerminate later reset its alias
        // through the same library.
        JPushInterface.init(this);
        dbHelper.open();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        clearPref = getSharedPreferences("clearPref", MODE_PRIVATE);
        // initSettings reads both settings and clearPref, so both must be assigned on the two
        // lines above before it runs.
        initSettings();
        initCommunication();
        EasyTracker.getInstance().setContext(this);

        dialogNotes = new DialogNotes(communication);
        // start pulling up websites info
        communication.pull();

        // Reads configuration entries from the client created above; a missing entry leaves the
        // URLs in Constants unchanged.
        initServerUrl();
    }

    // 初始化 表情映射关系的map
    public void intiFaceMap() {
        // The two arrays are paired by index, so the name at index 0 maps to the file at index 0;
        // the loop runs over faceName, so faceFile must be at least as long. Clearing first lets a
        // repeated call rebuild the map without stale pairs.
        String[] faceFile = getResources().getStringArray(R.array.expression_filename);
        String[] faceName = getResources().getStringArray(R.array.expression_name);
        faceMap.clear();
        for (int i = 0; i < faceName.length; i++) {
            faceMap.put(faceName[i], faceFile[i]);
        }
    }

    public Map<String, String> getFaceMap() {
        return faceMap;
    }

    public void setFaceMap(Map<String, String> faceMap) {
        this.faceMap = faceMap;
    }

    public Set<String> getSelectUriList() {
        return selectUriList;
    }

    public long getNoticeTimestamp() {
        return noticeTimestamp;
    }

    /**
     * Written to clearPref, so a logout resets it along with the other timestamps.
     */
    public void setNoticeTimestamp(long noticeTimestamp) {
        this.noticeTimestamp = noticeTimestamp;
        clearPref.edit().putLong(NOTIFICATION_TIMESTAMP, noticeTimestamp).commit();
    }

    /**
     * When showTeaser is set, the result is true only if the stored version is at least the
     * current one: stored 12 with current 13 gives false, so an upgrade shows the teaser again,
     * and a fresh install reads the default 0.
     */
    public boolean isInitialized() {
        int versionCode = settings.getInt(TEASER_INITIALIZED, 0);
        return !showTeaser || (versionCode >= getVersionCode());
    }

    /**
     * Records the current version code, which makes isInitialized true until the next version
     * bump.
     */
    public final void markAsInitialized() {
        settings.edit().putInt(TEASER_INITIALIZED, getVersionCode()).commit();
    }

    public final void markAsUnInitialized() {
    }

    public long getFriendTimestamp() {
        return friendTimestamp;
    }

    public void setFriendTimestamp(long friendTimestamp) {
        Log.d(TAG, "set friendTimestamp ..." + friendTimestamp);
        this.friendTimestamp = friendTimestamp;
        clearPref.edit().putLong(FAMILY_FRIEND_ACT_TIMESTAMP, friendTimestamp).commit();
    }

    public String getSigninRecord() {
        return signinRecord;
    }

    /**
     * Returns 0 when the package lookup fails; any stored value then satisfies the >= test in
     * isInitialized.
     */
    public int getVersionCode() {
        PackageManager pm = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "", e);
        }
        return packInfo != null ? packInfo.versionCode : 0;
    }

    /**
     * Stored in the default preferences rather than clearPref, so removeAccount leaves it intact.
     */
    public void setSigninRecord(String signinRecord) {
        this.signinRecord = signinRecord;
        settings.edit().putString(SIGNIN_RECORD, signinRecord).commit();
    }

    /**
     * Swaps the reference, so callers still holding the previous set do not see later changes;
     * clearSelectUriList empties the current set in place.
     */
    public void setSelectUriList(Set<String> selectUriList) {
        this.selectUriList = selectUriList;
    }

    public void clearSelectUriList() {
        selectUriList.clear();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        clearPref.edit().putLong(FAMILY_ACT_TIMESTAMP, timestamp).commit();
        Log.d(TAG, "family timestamp ..." + timestamp);
    }

    public DialogNotes getDialogNotes() {
        return dialogNotes;
    }

    public Communication getCommunication() {
        return communication;
    }

    /**
     * Any exception while reading the SDK level yields false.
     */
    public static boolean isFroyoOrHigher() {
        boolean ret = false;
        try {
            ret = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
        } catch (Exception e) {
        }
        return ret;
    }

    public FamilyInfo getCurFamily() {
        return mFamily;
    }

    protected void initCommunication() {
        // The base URL comes from the system property when it is present, otherwise from
        // DEFAULT_BASE_URL.
        communication = new Communication(this, TEST, System.getProperty("meijia.base.url", DEFAULT_BASE_URL));
    }

    /**
     * Wi-Fi is checked before mobile, so when both are connected the result is NETWORK_TYPE_WIFI;
     * when neither is connected it is NETWORK_TYPE_NONE.
     */
    public static int getCurrentNetType(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = NETWORK_TYPE_WIFI;
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo gprsInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((wifiInfo != null)
                && (wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
            Log.d(TAG, "Current net type:  WIFI.");
        } else if ((gprsInfo != null)
                && (gprsInfo.getState() == NetworkInfo.State.CONNECTED)) {
            Log.d(TAG, "Current net type:  MOBILE.");
            type = NETWOKR_TYPE_MOBILE;
        } else {
            Log.e(TAG, "Current net type:  NONE.");
            type = NETWORK_TYPE_NONE;
        }

        return type;
    }

    public static boolean isEclairOrHigher() {
        boolean ret = false;
        try {
            ret = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Updates the in-memory family and writes each attribute with its own commit. The dates are
     * stored as millisecond strings, so a Date of 1000 ms becomes "1000", which initSettings
     * parses back with Long.valueOf.
     */
    public void setCurFamily(String mCurFamilyId, String mCurFamilyName,
                             String mCurFamilyPicPath, Date mCurFamilyTime, Date mCurFamilyMarriedDate) {
        long st = System.currentTimeMillis();
        if (mFamily == null) {
            mFamily = new FamilyInfo(mCurFamilyPicPath, mCurFamilyId,
                    mCurFamilyName, mCurFamilyTime, mCurFamilyMarriedDate);
        } else {
            mFamily.picPath = mCurFamilyPicPath;
            mFamily.id = mCurFamilyId;
            mFamily.name = mCurFamilyName;
            mFamily.createTime = mCurFamilyTime;
            mFamily.marriedDate = mCurFamilyMarriedDate;
        }

        clearPref.edit()
                .putString(MEIJIA_CUR_FAMILY_ATTRS_COVER_PATH, mCurFamilyPicPath)
                .commit();
        clearPref.edit()
                .putString(MEIJIA_CUR_FAMILY_ATTRS_NAME, mCurFamilyName)
                .commit();
        clearPref.edit().putString(MEIJIA_CUR_FAMILY_ATTRS_ID, mCurFamilyId)
                .commit();
        // A null date removes the stored key rather than writing a value, so the next start leaves
        // the field unset.
        if (mCurFamilyTime == null) {
            clearPref.edit().remove(MEIJIA_CUR_FAMILY_ATTRS_CREATE_TIME)
                    .commit();
        } else {
            clearPref
                    .edit()
                    .putString(MEIJIA_CUR_FAMILY_ATTRS_CREATE_TIME,
                            String.valueOf(mCurFamilyTime.getTime())).commit();
        }
        if (mCurFamilyMarriedDate != null) {
            clearPref
                    .edit()
                    .putString(MEIJIA_CUR_FAMILY_ATTRS_MARRIED_DATE,
                            String.valueOf(mCurFamilyMarriedDate.getTime()))
                    .commit();
        } else {
            clearPref.edit().remove(MEIJIA_CUR_FAMILY_ATTRS_MARRIED_DATE)
                    .commit();
        }

        // Measures how long the series of commits above took, for the debug log.
        long ed = System.currentTimeMillis();
        Log.d(TAG, "setCurFamily time: >>>" + (ed - st) + "familyId:"
                + mCurFamilyId);
    }

    /**
     * Stored as a string because initSettings reads this key with getString and Integer.valueOf; a
     * missing key becomes 0.
     */
    public void setActCount(int count) {
        mFamily.count = count;
        clearPref.edit()
                .putString(MEIJIA_CUR_FAMILY_ATTRS_ACT_COUNT,
                        String.valueOf(count)).commit();
    }

    /**
     * Resets the in-memory user, family and timestamps, wipes clearPref, detaches the push alias,
     * erases the ActivityInfo table and broadcasts the logout action. The default preferences are
     * not touched, so the teaser, sign-in record and long-click values remain. It returns true.
     */
    public boolean removeAccount(Activity activity) {
        mFamily = new FamilyInfo();
        clearPref.edit().clear().commit();
        userAccount = null;
        userToken = null;
        userId = null;
        timestamp = 0;
        friendTimestamp = 0;
        noticeTimestamp = 0;
        // An empty alias and null tags detach this device from user-specific push delivery.
        JPushInterface.setAliasAndTags(getApplicationContext(), "", null);
        ActivityInfo.table.eraseData(dbHelper.getWritableDatabase());
        activity.sendBroadcast(new Intent("com.lanvevo.meijia.ACTION_LOGOUT"));
        Log.d(TAG, "removeAccount finish...");
        return true;
    }

    /**
     * 获取当前的图片大小 <br>
     * 由 1,2,3 转换为 1024,800,480, 其他为 0
     */
    public int getImageSize() {
        // Maps the setting 1, 2 or 3 to 1024, 800 or 480 and any other value to 0; the initial
        // imageSize of 1 gives 1024.
        int size = 0;
        switch (imageSize) {
            case 1:
                size = 1024;
                break;
            case 2:
                size = 800;
                break;
            case 3:
                size = 480;
                break;
        }
        return size;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String szImei = telephonyManager.getDeviceId();
        return szImei;
    }

    public void setDbHelper(FamilySocialDBAdapter dbHelper) {
        this.dbHelper = dbHelper;
    }

    public FamilySocialDBAdapter getDbHelper() {
        return dbHelper;
    }

    public String getAccessToken() {
        return userToken;
    }

    public String getCurUserId() {
        return userId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String mUserAccount) {
        userAccount = mUserAccount;
        // Persisted to clearPref, so initSettings restores it on the next start and removeAccount
        // erases it.
        clearPref.edit().putString(MEIJIA_CUR_USER_ACCOUNT, mUserAccount)
                .commit();
        Log.d(TAG, "userAccount>>>:" + userAccount);
    }

    public void setUserId(String mUserId) {
        userId = mUserId;
        clearPref.edit().putString(MEIJIA_CUR_USER_ID, mUserId).commit();
    }

    public void setUserToken(String mUserToken) {
        userToken = mUserToken;
        clearPref.edit().putString(MEIJIA_USER_TOKEN, mUserToken).commit();
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Reads the two preference files into the fields; it expects clearPref and settings to be
     * assigned and mFamily to be non-null.
     */
    private void initSettings() {
		/*
		 * 新版本的数据存到 ClearPref 里
		 */
        File tmp = new File(Constants.MeijiaFiles.MEIJIA_PHOTO_TMP_DIR);
        // Makes sure the temporary photo directory exists before any code writes into it.
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        // The clearPref token wins; only when it is empty does the copy in the default preferences
        // get used.
        userToken = clearPref.getString(MEIJIA_USER_TOKEN, null);
        if (StringUtils.isEmpty(userToken)) {
            userToken = settings.getString(MEIJIA_USER_TOKEN, null);
        }
        userId = clearPref.getString(MEIJIA_CUR_USER_ID, null);
        /*
		 * ----------家庭数据---------- 
		 */
        mFamily.picPath = clearPref.getString(MEIJIA_CUR_FAMILY_ATTRS_COVER_PATH,
                null);
        mFamily.name = clearPref.getString(MEIJIA_CUR_FAMILY_ATTRS_NAME, null);
        mFamily.id = clearPref.getString(MEIJIA_CUR_FAMILY_ATTRS_ID, null);
        String settingsCreateTime = clearPref.getString(MEIJIA_CUR_FAMILY_ATTRS_CREATE_TIME, null);
        // The create time is parsed only when a non-empty string is stored; otherwise createTime
        // keeps its current value.
        if (settingsCreateTime != null && !"".equals(settingsCreateTime)) {
            mFamily.createTime = new Date(Long.valueOf(settingsCreateTime));
        }
        // The default "0" keeps Integer.valueOf from receiving null when no count has been saved
        // yet.
        mFamily.count = Integer.valueOf(clearPref.getString(
                MEIJIA_CUR_FAMILY_ATTRS_ACT_COUNT, "0"));
        // 结婚日期
        String settingsMarryDate = clearPref.getString(
                MEIJIA_CUR_FAMILY_ATTRS_MARRIED_DATE, null);
        if (!StringUtils.isEmpty(settingsMarryDate)) {
            mFamily.marriedDate = new Date(Long.valueOf(settingsMarryDate));
        }
        userAccount = clearPref.getString(MEIJIA_CUR_USER_ACCOUNT, null);
        // Timestamps default to 0 when nothing has been stored, for example right after a logout.
        timestamp = clearPref.getLong(FAMILY_ACT_TIMESTAMP, 0);
        friendTimestamp = clearPref.getLong(FAMILY_FRIEND_ACT_TIMESTAMP, 0);
        noticeTimestamp = clearPref.getLong(NOTIFICATION_TIMESTAMP, 0);
        signinRecord = settings.getString(SIGNIN_RECORD, null);
        longClickDown = settings.getInt(REMIND_USER_LONG_CLICK_DOWN, 0);

    }

    private void initServerUrl() {
        // static_url is looked up only inside the branch where app_url config exists. A
        // JSONException is logged and the URL already held in Constants stays in place.
        JSONObject config = communication.getConfig("app_url");
        if (config == null) {
            Log.d(TAG, "Can't get config for app_url");
        } else {
            if (config.has("content")) {
                try {
                    Constants.setAppUrl(config.getString("content"));
                } catch (JSONException e) {
                    Log.e(TAG, "get config for app_url", e);
                }
            }
            config = communication.getConfig("static_url");
            if (config == null) {
                Log.d(TAG, "Can't get config for static_url");
            } else {
                if (config.has("content")) {
                    try {
                        Constants.setStaticUrl(config.getString("content"));
                    } catch (JSONException e) {
                        Log.e(TAG, "get config for static_url", e);
                    }
                }
            }

        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the database opened in onCreateCustom and detaches the push alias, as
        // removeAccount does.
        dbHelper.close();
        JPushInterface.setAliasAndTags(getApplicationContext(), "", null);
    }

    // No log report recipient
    @Override
    protected String getLogReportRecipient() {
        // Returning null means no address is supplied for log reports.
        return null;
    }

    @Override
    protected SmartApplication.I18N getI18N() {
        return null;
    }

    /**
     * 检测是否有google账号
     *
     * @param pContext
     * @return
     */
    public static boolean hasGoogleAccount(Context pContext) {
        // Scans every account on the device and returns true at the first one whose type is
        // "com.google".
        AccountManager accMan = AccountManager.get(pContext);
        Account[] accArray = accMan.getAccounts();
        int size = accArray.length;
        for (int i = 0; i < size; i++) {
            if ("com.google".equals(accArray[i].type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return values of getCurrentNetType.
     */
    public static final int NETWORK_TYPE_NONE = -1;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWOKR_TYPE_MOBILE = 2;

    @Override
    protected ActivityController.Interceptor getInterceptor() {
        Log.d(TAG, "getInterceptor()...");
        // The interceptor ignores every lifecycle event.
        return new ActivityController.Interceptor() {
            @Override
            public void onLifeCycleEvent(Activity activity,
                                         Object callbackObject,
                                         ActivityController.Interceptor.InterceptorEvent interceptorEvent) {

            }
        };
    }

    public void registerForC2DM(final Context context) {
        // An empty registration id means this device has never registered, so registration is
        // started. Otherwise a server-side unregister runs on the calling thread if the server
        // already knows the id, and a fresh server registration with the current token is queued
        // on a background thread.
        final String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.equals("")) {
            // Not registered yet, register with GCM.
            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                Log.d(TAG, "Device is already registered on GCM");
                ServerUtilities.unregister(context, regId, getAccessToken());
            }
            SmartCommands.execute(new Runnable() {

                @Override
                public void run() {
                    ServerUtilities.register(context, regId, getAccessToken());
                }
            });
        }
    }

    public void unregisterForC2DM(final Context context) {
        // The registration id is captured at call time, and the server call runs in the background
        // with whatever token is current when it executes.
        final String regId = GCMRegistrar.getRegistrationId(context);
        SmartCommands.execute(new Runnable() {

            @Override
            public void run() {
                ServerUtilities.unregister(context, regId, getAccessToken());
            }
        });
    }

    @Override
    protected ActivityController.Redirector getActivityRedirector() {
        // For each activity except UserLoginActivity that has a component name,
        // getRedirectorIntent is evaluated, and the local redirection variable is returned to the
        // framework.
        return new ActivityController.Redirector() {
            @Override
            public Intent getRedirection(Activity activity) {
                Intent redirection = null;
                Log.d(TAG, activity.getComponentName().getClassName()
                        + "===>name:" + UserLoginActivity.class.getName());
                ComponentName componentName = activity.getComponentName();
                // 必须做 认为Activity 类对象是否为 null,因为内存回收器被激活 将程序Kill时很有可能造成 该Activity为空
                if (componentName != null
                        && !componentName.getClassName().equals(
                        UserLoginActivity.class.getName())) {
                    getRedirectorIntent(activity);
                }
                return redirection;
            }
        };
    }

    /**
     * 获取要跳转到的Intent对象
     *
     * @param activity
     * @return
     */
    private Intent getRedirectorIntent(Activity activity) {
        // The checks are ordered: an unfinished teaser comes first, then an empty account leads to
        // setup, then an empty token leads to login. With an account set but no token the result
        // is the login screen, and with everything present it is null.
        Intent redirection = null;
        if (!isInitialized()) {
            redirection = new Intent(activity.getApplicationContext(),
                    TeaserActivity.class);
        } else if (StringUtils.isEmpty(getUserAccount())) {
            redirection = new Intent(activity.getApplicationContext(),
                    SetupActivity.class);
        } else if (StringUtils.isEmpty(getUserToken())) {
            redirection = new Intent(activity.getApplicationContext(),
                    UserLoginActivity.class);
        }
        return redirection;
    }

    public void activityRedirector(Activity activity) {
           // Activities marked EscapeToRedirector are never redirected. NEW_TASK is added because
           // the intent is started from the application context, and the current activity is
           // finished so that it does not stay beneath the target screen.
           if (!(activity instanceof ActivityController.EscapeToRedirector)) {
            Intent redirection = getRedirectorIntent(activity);
            if (redirection != null) {
                redirection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                redirection.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(redirection);
                activity.finish();

            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the token key is handled; it refreshes the in-memory token from the
        // file that reported the change.
        if (key.equals(MEIJIA_USER_TOKEN)) {
            userToken = sharedPreferences.getString(MEIJIA_USER_TOKEN, null);
        }

    }

    public int getLongClickDown() {
        return longClickDown;
    }

    public void setLongClickDown(int longClickDown) {
        this.longClickDown = longClickDown;
        // Persisted to the default preferences, so the value survives logout.
        settings.edit().putInt(REMIND_USER_LONG_CLICK_DOWN, longClickDown).commit();
    }
}
