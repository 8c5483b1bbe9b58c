/*
 * Sends activity and comment requests to the server through HttpClientGW and mirrors activities
 * into the local "actinfo" table. Every network method reads a JSON reply with "status", "data"
 * and "code", and wraps the outcome in a Result. A missing reply, a parse exception or a non-"ok"
 * status gives Constants.CODE_SYSTEM_ERROR; an "ok" reply with null data carries the server's code
 * instead. With local caching on, listActivity can clear cached rows and then sort each returned
 * item into insert, update or delete, which updateActInfo2Batch applies in one transaction.
 * loadActivityFromLocal later pages those rows back through list(). Drafts share the same table:
 * they have status "2" and there is at most one per user and family.
 */
package com.lanvevo.meijia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.storage.ActivityField;
import com.lanvevo.meijia.storage.FamilySocialDBAdapter;
import com.lanvevo.meijia.storage.Table;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.DateUtils;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.UUIDUtils;
import com.lanvevo.meijia.utils.file.ResourceUtils;
import com.lanvevo.meijia.utils.http.HttpClientGW;
import com.lanvevo.meijia.utils.http.NameFilePair;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as id, familyId, deleted and picPath come from ActivityAttr; the static methods fill
 * them from server JSON or from cursors over the table below.
 */
public class ActivityInfo extends ActivityAttr {

    protected static final String TAG = ActivityInfo.class.getSimpleName();

    /**
     * Every local read and write in this class goes through this one table definition, whose
     * columns are the ActivityField values.
     */
    public static final Table table = new Table("actinfo", ActivityField.values(), ActivityField.modifydate);

    private static final long serialVersionUID = -6657149469077119238L;

    /**
     * Nothing is written to the local table here; the new activity only comes back in the Result.
     * Empty optional text fields are left out of the request, while weibo, qzone and priv are sent
     * every time as integer strings, so a fresh form sends 0, 0 and 1.
     */
    public static Result<ActivityInfo> createActivity(ActivityCreateForm activityForm, String token) {
        Log.d(TAG, "activity create start.activityForm=" + activityForm);
        Result<ActivityInfo> rtn = new Result<ActivityInfo>();
        List<NameValuePair> textList = new ArrayList<NameValuePair>();
        // A form without a type fails at once with the system error code, and no request is sent.
        if (activityForm.getType() == null) {
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
        } else {
            textList.add(new BasicNameValuePair("type", activityForm.getType()));
            textList.add(new BasicNameValuePair("token", token));
            if (!StringUtils.isEmpty(activityForm.getDesc())) {
                textList.add(new BasicNameValuePair("desc", activityForm.getDesc()));
            }
            if (!StringUtils.isEmpty(activityForm.getLat())) {
                textList.add(new BasicNameValuePair("lat", activityForm.getLat()));
            }
            if (!StringUtils.isEmpty(activityForm.getLng())) {
                textList.add(new BasicNameValuePair("lng", activityForm.getLng()));
            }
            if (!StringUtils.isEmpty(activityForm.getAddr())) {
                textList.add(new BasicNameValuePair("addr", activityForm.getAddr()));
            }
            if (!StringUtils.isEmpty(activityForm.getCity())) {
                textList.add(new BasicNameValuePair("city", activityForm.getCity()));
            }
            if (activityForm.getOccur() != null) {
                // The time is sent as epoch milliseconds, so a Date 1500 ms after the epoch goes
                // out as "1500".
                textList.add(new BasicNameValuePair("occur", activityForm.getOccur().getTime() + ""));
            }
            textList.add(new BasicNameValuePair("weibo", String.valueOf(activityForm.getWeibo())));
            textList.add(new BasicNameValuePair("qzone", String.valueOf(activityForm.getQzone())));
            textList.add(new BasicNameValuePair("priv", String.valueOf(activityForm.getPriv())));

            List<File> files = activityForm.getFileList();
            List<NameFilePair> fileList = new ArrayList<NameFilePair>();
            if (files != null) {
                for (File file : files) {
                    // Each part is named after its file's own name, so two files with the same
                    // name produce two parts with the same name.
                    fileList.add(new NameFilePair(file.getName(), file));
                }
            }
            // A null reply is treated as a failed request, as in every other network method here.
            JSONObject jsonObject = HttpClientGW.postMultiPart(textList, fileList, Constants.URL + "/activity/add");

            if (jsonObject == null) {
                Log.e(TAG, "activity create fail,activityForm=" + StringUtils.toString(activityForm));
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            } else {
                try {
                    // JSONObject.get throws when "status" is absent; the catch below turns that
                    // into the system error code.
                    if ("ok".equals(jsonObject.get("status"))) {
                        if (jsonObject.isNull("data")) {
                            Log.e(TAG, "activity create status ok, but data is null. activityForm=" + StringUtils.toString(activityForm));
                            rtn.setCode(jsonObject.getInt("code"));
                        } else {
                            JSONObject data = jsonObject.getJSONObject("data");
                            ActivityInfo activityInfo = new ActivityInfo();
                            JsonUtil.setJsonObjData(activityInfo, data, null);
                            Log.d(TAG, "activity create success.activityId=" + activityInfo.id);
                            rtn.setData(activityInfo);
                        }
                        // Only the "ok" path returns here, which skips the fallback error code set
                        // after the try block.
                        return rtn;
                    } else {
                        Log.e(TAG, jsonObject.toString());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "activity create parse json error. activityForm=" + StringUtils.toString(activityForm) + ",response="
                            + jsonObject, e);
                }
                // Reached for a non-"ok" status and after a caught parse exception.
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            }
        }

        return rtn;
    }

    /**
     * flag 1 needs a non-zero checkpoint, while flag 0 with ckpt "0" requests a first page. The
     * caller's pageSize decides hasMore. With isLocalCache the reply also rewrites the cache;
     * without it, only picPath is filled in and the database is not touched.
     */
    public static Result<ActListResult> listActivity(FamilySocialDBAdapter dbHelper, String ckpt, int flag, String familyId, String listFamilyId,
            String token, boolean isLocalCache, int pageSize) {
        Log.d(TAG, "list activity, ckpt:" + ckpt + ", listType=" + flag + ",listFamilyId=" + listFamilyId + ",isLocalCache="
                + isLocalCache + "pageSize=" + pageSize);
        if (StringUtils.isEmpty(ckpt)) {
            ckpt = "0";
        }
        Result<ActListResult> rtn = new Result<ActListResult>();
        // An empty ckpt was already turned into "0" above, so flag 1 with a missing checkpoint is
        // rejected here too, with no request sent.
        if (flag == 1 && ckpt.equals("0")) {
            Log.e(TAG, "parameter is illegal. ckpt:" + ckpt + ", listType=" + flag);
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            return rtn;
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("ckpt", ckpt));
            params.add(new BasicNameValuePair("flag", String.valueOf(flag)));
            params.add(new BasicNameValuePair("listFamilyId", listFamilyId));
            params.add(new BasicNameValuePair("pageSize", pageSize + ""));
            JSONObject jsonObject = HttpClientGW.post(params, Constants.URL_V2 + "/activity/list");
            if (jsonObject == null) {
                Log.i(TAG, "result is null, list activity, ckpt:" + ckpt + ", listType=" + flag);
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
                return rtn;
            } else {
                try {
                    if ("ok".equals(jsonObject.get("status"))) {
                        if (jsonObject.isNull("data")) {
                            Log.e(TAG, "list activity status ok, but data is null." + "ckpt:" + ckpt + ", listType=" + flag);
                            rtn.setCode(jsonObject.getInt("code"));
                            return rtn;
                        } else {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // resultType 2 while paging with flag 0 triggers the same cache
                            // clearing as a first page; no other value is acted on.
                            int resultType = data.getInt("resultType");
                            List<ActivityWrapper> actInfoList = new ArrayList<ActivityWrapper>();
                            JSONArray activityArray = data.getJSONArray("actList");

                            List<ActivityInfo> existActList = new ArrayList<ActivityInfo>();
                            List<ActivityInfo> newActList = new ArrayList<ActivityInfo>();
                            List<ActivityInfo> delActList = new ArrayList<ActivityInfo>();

                            // The cache is cleared before any item is sorted, so the per-item
                            // lookups below already see the table without the removed rows.
                            if (isLocalCache) {
                                if ((ckpt.equals("0") && flag == 0)
                                        || (!ckpt.equals("0") && flag == 0 && resultType == 2)) {
                                    if (!StringUtils.isEmpty(listFamilyId)) {
                                        // These two branches match the two selections in list():
                                        // rows of one family keyed by listFamilyId, or the feed
                                        // keyed by familyId. The family's drafts (status 2) stay.
                                        dbHelper.getWritableDatabase().delete(table.tableName(),
                                                ActivityField.familyid.name() + " = ? and status <> '2'", new String[] { listFamilyId });
                                    } else {
                                        table.deleteExcludeId(ActivityField.familyid, familyId, dbHelper);
                                    }
                                }
                            }

                            for (int i = 0; i < activityArray.length(); i++) {
                                ActivityInfo actInfo = new ActivityInfo();
                                JSONObject actJsonObj = activityArray.getJSONObject(i);
                                JsonUtil.setJsonObjData(actInfo, actJsonObj, null);
                                if (isLocalCache) {
                                    // Rows removed by the clearing above are no longer found, so
                                    // they come back as new inserts. Items already cached are
                                    // updated, or deleted when the server marks them "y".
                                    if (query(dbHelper, actInfo.id) != null) {
                                        if (actInfo.deleted.equals("y")) {
                                            delActList.add(actInfo);
                                        } else {
                                            existActList.add(actInfo);
                                        }
                                    } else {
                                        // A deleted item that was never cached needs no database
                                        // work, but it is still added to the returned list below.
                                        if (!actInfo.deleted.equals("y")) {
                                            newActList.add(actInfo);
                                        }
                                    }
                                } else {
                                    if (!StringUtils.isEmpty(actInfo.avatar)) {
                                        // picPath is the photo directory plus the avatar id and
                                        // "_s120"; avatar "abc" gives MEIJIA_PHOTO_DIR +
                                        // "abc_s120". The cached path gets no picPath here;
                                        // loadActivityFromLocal sets it when reading back.
                                        actInfo.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + actInfo.avatar + "_" + "s120";
                                    }
                                }
                                ActivityWrapper activityWrapper = new ActivityWrapper(actInfo);
                                Log.d(TAG, "act type:" + activityWrapper.getBusinessObject().type);
                                actInfoList.add(activityWrapper);
                            }

                            if (isLocalCache) {
                                // All inserts, updates and deletes run only after the whole array
                                // has been parsed, so an exception partway through leaves the
                                // cache untouched apart from the clearing above.
                                updateActInfo2Batch(dbHelper, existActList, newActList, delActList);
                            }

                            ActListResult actListResult = new ActListResult();
                            actListResult.setActList(actInfoList);
                            Log.d(TAG, "data size:" + actInfoList.size());
                            // hasMore is set only for flag 1 pages and for the first flag 0 page,
                            // and only when the page is full. With pageSize 20, 20 items gives
                            // true and 19 gives false; flag 0 with a non-zero ckpt never sets it.
                            if (flag == 1 || (ckpt.equals("0") && flag == 0)) {
                                if (actInfoList.size() == pageSize) {
                                    actListResult.setHasMore(true);
                                }
                            }
                            // A reply without "upTime" throws here, after the cache has already
                            // been updated, and ends with the system error code.
                            actListResult.setUpTime(data.getLong("upTime"));
                            rtn.setData(actListResult);
                            return rtn;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "list activity jsonObject:", e);
                    rtn.setCode(Constants.CODE_SYSTEM_ERROR);
                    return rtn;
                }
                // Reached only when the status is not "ok".
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
                return rtn;
            }
        }

    }

    /**
     * Returns the server's integer count for listFamilyId; the local table is not used.
     */
    public static Result<Integer> countActivity(String listFamilyId, String token) {
        Log.d(TAG, "count activity, listFamilyId=" + listFamilyId);
        Result<Integer> rtn = new Result<Integer>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("listFamilyId", listFamilyId));
        JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/activity/count");
        if (jsonObject == null) {
            Log.i(TAG, "result is null, count activity, listFamilyId=" + listFamilyId);
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
        } else {
            try {
                if ("ok".equals(jsonObject.get("status"))) {
                    if (jsonObject.isNull("data")) {
                        Log.e(TAG, "count activity status ok, but data is null. listFamilyId=" + listFamilyId);
                        rtn.setCode(jsonObject.getInt("code"));
                    } else {
                        // Here "data" is a plain number, not an object, so getInt reads it
                        // directly.
                        rtn.setData(jsonObject.getInt("data"));
                    }
                    return rtn;
                }
            } catch (Exception e) {
                Log.e(TAG, "count activity jsonObject:" + jsonObject, e);
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            }
            // Covers a non-"ok" status; after a caught exception it sets the same code a second
            // time.
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
        }
        return rtn;
    }

    /**
     * Reads only from the local table, so it shows whatever listActivity cached, and drafts are
     * excluded. familyId must be non-empty, or list() returns nothing.
     */
    public static Result<ActListResult> loadActivityFromLocal(FamilySocialDBAdapter dbHelper, String ckpt, String familyId, int pageSize,
            String listFamilyId) {
        Log.d(TAG, "load act data from localdb...ckpt: " + ckpt + " familyId: " + familyId + " pageSize: " + pageSize + " listFamilyId: "
                + listFamilyId);
        List<ActivityInfo> actList = list(dbHelper, ckpt, familyId, pageSize, listFamilyId);
        Result<ActListResult> rtn = new Result<ActListResult>();
        List<ActivityWrapper> actWrapperList = new ArrayList<ActivityWrapper>();
        ActListResult actListResult = new ActListResult();
        actListResult.setActList(actWrapperList);
        // A page that is exactly full reports hasMore, so when exactly pageSize rows remain, the
        // next call returns an empty page.
        if (actList.size() == pageSize) {
            actListResult.setHasMore(true);
        }
        rtn.setData(actListResult);
        for (ActivityInfo actInfo : actList) {
            if (!StringUtils.isEmpty(actInfo.avatar)) {
                actInfo.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + actInfo.avatar + "_" + "s120";
            }
            ActivityWrapper actWrapper = new ActivityWrapper(actInfo);
            actWrapperList.add(actWrapper);
        }
        Log.d(TAG, "data size:" + actWrapperList.size());
        return rtn;
    }

    /**
     * Counts cached rows whose familyid equals listFamilyId, using the application's shared
     * database helper.
     */
    public static int getActivityRows(String listFamilyId, FamilySocialApplication app) {
        return table.countRows(ActivityField.familyid, listFamilyId, app.getDbHelper());
    }

    /**
     * Fetches one activity from the server without reading or writing the cache. A null-data reply
     * carries the server's code.
     */
    public static Result<ActivityInfo> detailActivity(String activityId, String token) {
        Log.d(TAG, "detail activity, activityId:" + activityId);
        Result<ActivityInfo> rtn = new Result<ActivityInfo>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", activityId));
        params.add(new BasicNameValuePair("token", token));
        JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/activity/detail");

        if (jsonObject == null) {
            Log.i(TAG, "result is null, detail activity, activityId:" + activityId);
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            return rtn;
        } else {
            try {
                if ("ok".equals(jsonObject.get("status"))) {
                    if (jsonObject.isNull("data")) {
                        Log.e(TAG, "detail activity status ok, but data is null.activityId:" + activityId + ",jsonObject="
                                + jsonObject);
                        rtn.setCode(jsonObject.getInt("code"));
                    } else {
                        JSONObject act = jsonObject.getJSONObject("data");
                        ActivityInfo actInfo = new ActivityInfo();
                        // Unlike the other parses in this class, this one passes the names
                        // "resList", "commList" and "viewList" to JsonUtil.setJsonObjData.
                        JsonUtil.setJsonObjData(actInfo, act, new String[] { "resList", "commList", "viewList" });
                        rtn.setData(actInfo);
                        Log.d(TAG, "detail activity  success.actInfo=" + actInfo);
                        return rtn;
                    }
                    return rtn;
                }
            } catch (Exception e) {
                Log.e(TAG, "detail activity jsonObject:", e);
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
                return rtn;
            }
        }
        rtn.setCode(Constants.CODE_SYSTEM_ERROR);
        return rtn;
    }

    /**
     * The local row is removed only after the server answers; a failed request or parse error
     * leaves the cached copy in place.
     */
    public static Result<Boolean> deleteActivity(String activityId, String token, FamilySocialApplication app) {
        Log.d(TAG, "delete activity, activityId:" + activityId);
        Result<Boolean> rtn = new Result<Boolean>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", activityId));
        params.add(new BasicNameValuePair("token", token));
        JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/activity/del");

        if (jsonObject == null) {
            Log.i(TAG, "result is null, delete activity, activityId:" + activityId);
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            return rtn;
        } else {
            try {
                if ("ok".equals(jsonObject.get("status"))) {
                    if (jsonObject.isNull("data")) {
                        Log.e(TAG, "detail activity status ok, but data is null.activityId:" + activityId + ",jsonObject="
                                + jsonObject);
                        int errorCode = jsonObject.getInt("code");
                        // Server code 404 also removes the local row, so both a successful delete
                        // and this code leave no cached copy of the activity.
                        if (404 == errorCode) {
                            table.deleteById(ActivityField.id, activityId, app.getDbHelper());
                        }
                        rtn.setCode(errorCode);
                    } else {
                        rtn.setData(Boolean.TRUE);
                        // Data is set before the local delete, so the Result reports success
                        // whatever the table delete does.
                        table.deleteById(ActivityField.id, activityId, app.getDbHelper());
                        Log.d(TAG, "delete activity  success.");
                        return rtn;
                    }
                    return rtn;
                }
            } catch (Exception e) {
                Log.e(TAG, "delete activity jsonObject:", e);
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
                return rtn;
            }
        }
        rtn.setCode(Constants.CODE_SYSTEM_ERROR);
        return rtn;
    }

    /**
     * refId is sent as given. On success the comment is returned, and a cached copy of the
     * activity has its comment count raised by one.
     */
    public static Result<CommentWrapper> addComment(FamilySocialDBAdapter dbHelper, String activityId, String content, String refId, String token) {
        Log.d(TAG, "add comment activityId:" + activityId);
        Result<CommentWrapper> rtn = new Result<CommentWrapper>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("activityId", activityId));
        params.add(new BasicNameValuePair("content", content));
        params.add(new BasicNameValuePair("refId", refId));
        params.add(new BasicNameValuePair("token", token));
        JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/activity/comment/add");

        if (jsonObject == null) {
            Log.i(TAG, "result is null, add comment activityId:" + activityId);
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            return rtn;
        } else {
            try {
                if ("ok".equals(jsonObject.get("status"))) {
                    if (jsonObject.isNull("data")) {
                        Log.e(TAG, "comment add status ok, but data is null.activityId=" + activityId);
                        rtn.setCode(jsonObject.getInt("code"));
                    } else {
                        JSONObject commentJson = jsonObject.getJSONObject("data");
                        CommentInfo comment = new CommentInfo();
                        JsonUtil.setJsonObjData(comment, commentJson, null);
                        // This path is the photo directory plus the bare avatar id, without the
                        // "_s120" suffix that listComment adds.
                        comment.userPicPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + comment.avatar;
                        rtn.setData(new CommentWrapper(comment));

                        ActivityInfo existActInfo = ActivityInfo.query(dbHelper, activityId);
                        if (existActInfo != null) {
                            // The count comes from the cached row, not from the server, so a
                            // cached count of 3 becomes 4.
                            existActInfo.setCommCount(existActInfo.commCount + 1);
                            // updateActInfo rewrites every column of the row and sets its status
                            // back to "0".
                            updateActInfo(dbHelper, existActInfo);
                        }
                        Log.d(TAG, "comment add success.comment=" + comment);
                        return rtn;
                    }
                    return rtn;
                }
                // Reached for a non-"ok" status; the full reply is logged before the error code is
                // set below.
                Log.e(TAG, "error:" + jsonObject.toString());
            } catch (Exception e) {
                Log.e(TAG, "add comment activityId:" + activityId, e);
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
                return rtn;
            }
        }
        rtn.setCode(Constants.CODE_SYSTEM_ERROR);
        return rtn;
    }

    /**
     * An empty ckpt is sent as "0". "data" is a JSON array of comments, each parsed into a
     * CommentInfo.
     */
    public static Result<List<CommentInfo>> listComment(FamilySocialDBAdapter dbHelper, String ckpt, String actId, String token) {
        Log.d(TAG, "list comment, ckpt:" + ckpt + ", actId=" + actId);
        if (StringUtils.isEmpty(ckpt)) {
            ckpt = "0";
        }
        Result<List<CommentInfo>> rtn = new Result<List<CommentInfo>>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("ckpt", ckpt));
        params.add(new BasicNameValuePair("actId", actId));
        JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/activity/comment/list");

        if (jsonObject == null) {
            Log.i(TAG, "result is null, list comment, ckpt:" + ckpt + ", actId=" + actId);
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            return rtn;
        } else {
            try {
                if ("ok".equals(jsonObject.get("status"))) {
                    if (jsonObject.isNull("data")) {
                        Log.e(TAG, "list comment status ok, but data is null.ckpt:" + ckpt + ", actId=" + actId);
                        rtn.setCode(jsonObject.getInt("code"));
                    } else {
                        List<CommentInfo> commInfoList = new ArrayList<CommentInfo>();
                        JSONArray commentArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < commentArray.length(); i++) {
                            CommentInfo commInfo = new CommentInfo();
                            JSONObject commJsonObj = commentArray.getJSONObject(i);
                            JsonUtil.setJsonObjData(commInfo, commJsonObj, null);
                            // Starts a download of each commenter's avatar in the "s120" size into
                            // the photo directory; the path set on the next line follows the same
                            // directory, id and suffix pattern.
                            ResourceUtils.asyncDownloadResource(token, commInfo.avatar, Constants.MeijiaFiles.MEIJIA_PHOTO_DIR, "s120",
                                    true);
                            commInfo.userPicPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + commInfo.avatar + "_" + "s120";
                            commInfoList.add(commInfo);
                        }
                        rtn.setData(commInfoList);

                        ActivityInfo existActInfo = query(dbHelper, actId);
                        if (existActInfo != null) {
                            // The cached count becomes the number of comments in this reply,
                            // whatever ckpt was sent; a reply with 10 comments stores 10.
                            existActInfo.setCommCount(commInfoList.size());
                            ActivityInfo.updateActInfo(dbHelper, existActInfo);
                        }
                        return rtn;
                    }
                    return rtn;
                }
            } catch (Exception e) {
                Log.e(TAG, "list comment jsonObject:", e);
                rtn.setCode(Constants.CODE_SYSTEM_ERROR);
            }
            rtn.setCode(Constants.CODE_SYSTEM_ERROR);
        }
        return rtn;
    }

    /**
     * Maps every cached column from the object. deleted and picPath are not stored, so they come
     * back empty from cursorToActInfo.
     */
    public static ContentValues convertActivityInfoToContentValues(ActivityInfo actInfo) {
        ContentValues values = new ContentValues();
        values.put(ActivityField.id.name(), actInfo.id);
        values.put(ActivityField.type.name(), actInfo.type);
        values.put(ActivityField.desc.name(), actInfo.desc);
        values.put(ActivityField.tag.name(), actInfo.tag);
        values.put(ActivityField.longitude.name(), actInfo.longitude);
        values.put(ActivityField.latitude.name(), actInfo.latitude);
        values.put(ActivityField.address.name(), actInfo.address);
        values.put(ActivityField.city.name(), actInfo.city);
        values.put(ActivityField.userid.name(), actInfo.userId);
        values.put(ActivityField.familyid.name(), actInfo.familyId);
        values.put(ActivityField.commcount.name(), actInfo.commCount);
        values.put(ActivityField.viewcount.name(), actInfo.viewCount);
        values.put(ActivityField.avatar.name(), actInfo.avatar);
        // A null time is stored as 0, and cursorToActInfo reads it back as a Date at the epoch,
        // not as null.
        values.put(ActivityField.occurtime.name(), actInfo.occurTime != null ? actInfo.occurTime.getTime() : 0L);
        values.put(ActivityField.createtime.name(), actInfo.createTime != null ? actInfo.createTime.getTime() : 0L);
        values.put(ActivityField.resid.name(), actInfo.resId);
        values.put(ActivityField.name.name(), actInfo.name);
        // Status "0" marks a normal cached row. list() hides status "1" and "2", and drafts use
        // "2", so any insert or update through here makes the row visible to list().
        values.put(ActivityField.status.name(), "0");
        return values;
    }

    /**
     * Builds a draft row from the form's raw fields. type, tag, name, counts and createtime are
     * left unset.
     */
    public static ContentValues convertActDraftContentValues(ActivityCreateForm activityForm, String resId, String familyId, String userId) {
        ContentValues values = new ContentValues();
        // Each call makes a new id; saveActDraft replaces it with the existing draft's id when
        // updating, so the draft keeps one key.
        values.put(ActivityField.id.name(), UUIDUtils.newId());
        values.put(ActivityField.desc.name(), activityForm.desc);
        values.put(ActivityField.longitude.name(), activityForm.lng);
        values.put(ActivityField.latitude.name(), activityForm.lat);
        values.put(ActivityField.address.name(), activityForm.addr);
        values.put(ActivityField.city.name(), activityForm.city);
        values.put(ActivityField.userid.name(), userId);
        values.put(ActivityField.familyid.name(), familyId);
        values.put(ActivityField.occurtime.name(), activityForm.occur != null ? activityForm.occur.getTime() : 0L);
        values.put(ActivityField.resid.name(), resId);
        values.put(ActivityField.status.name(), "2");
        return values;
    }

    /**
     * A failed insert (row -1) is only logged; the same object is returned either way, so callers
     * cannot tell from the return value.
     */
    public static ActivityInfo insertActInfo(FamilySocialDBAdapter dbHelper, ActivityInfo actInfo) {
        long row = table.create(convertActivityInfoToContentValues(actInfo), dbHelper);
        // -1 is the row id reported for a failed insert.
        if (row == -1) {
            Log.e(TAG, "insert data error.actInfo=" + actInfo);
        }
        return actInfo;
    }

    /**
     * Matches on id only and returns true when at least one row changed. An activity with no
     * cached row is not inserted, and the method returns false.
     */
    public static boolean updateActInfo(FamilySocialDBAdapter dbHelper, ActivityInfo actInfo) {
        String whereClause = ActivityField.id.name() + "=?";
        String[] whereArgs = new String[] { actInfo.id };
        int count = table.update(convertActivityInfoToContentValues(actInfo), whereClause, whereArgs, dbHelper);
        return count > 0 ? true : false;
    }

    /**
     * Returns an empty list when familyId is empty. The checkpoint, when given, must be a
     * millisecond value of the ordering column.
     */
    private static List<ActivityInfo> list(FamilySocialDBAdapter dbHelper, String ckpt, String familyId, int pageSize, String listFamilyId) {
        List<ActivityInfo> actList = new ArrayList<ActivityInfo>();
        List<String> args = new ArrayList<String>();
        if (StringUtils.isEmpty(familyId)) {
            Log.e(TAG, "param error. familyId is null.");
            return actList;
        }
        String selection;
        String orderFiledName;
        // The test is for null, not emptiness as in listActivity, so an empty listFamilyId selects
        // rows whose familyid is the empty string.
        if (listFamilyId != null) {
            selection = ActivityField.familyid.name() + "=? ";
            args.add(listFamilyId);
            orderFiledName = ActivityField.occurtime.name();
        } else {
            // With one argument, "not in (?)" is the same as "<> ?": the rows of every family
            // except familyId, newest created first.
            selection = ActivityField.familyid.name() + " not in (?) ";
            args.add(familyId);
            orderFiledName = ActivityField.createtime.name();
        }

        // Paging is keyset: rows strictly older than ckpt on the ordering column. Passing the last
        // item's time 1700 returns rows below 1700, so other rows with exactly that time are
        // skipped.
        if (!StringUtils.isEmpty(ckpt) && !"0".equals(ckpt)) {
            selection += " and " + orderFiledName + "<? ";
            args.add(ckpt);
        }

        // skip drafts (status 2) and status 1 rows
        selection += " and status <> '2' and status <> '1'";

        // Newest first, with at most pageSize rows.
        Cursor cursor = table.query(selection, args.toArray(new String[] {}), orderFiledName + " desc", pageSize, dbHelper);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ActivityInfo actInfo = cursorToActInfo(cursor);
                        actList.add(actInfo);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "cursor exception.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return actList;
    }

    /**
     * Returns the first row with this id, or null when there is none or reading the cursor throws.
     */
    public static ActivityInfo query(FamilySocialDBAdapter dbHelper, String id) {
        ActivityInfo aInfo = null;
        String selection = ActivityField.id.name() + "=?";
        String[] selectionArgs = new String[] { id };
        Cursor cursor = table.query(selection, selectionArgs, null, 0, dbHelper);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    aInfo = cursorToActInfo(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, "cursor exception.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return aInfo;
    }

    /**
     * Reads the cursor's current row; the caller positions it and closes it. Missing columns make
     * getColumnIndex return -1 and the read fail.
     */
    public static ActivityInfo cursorToActInfo(Cursor c) {
        ActivityInfo actInfo = new ActivityInfo();
        actInfo.id = c.getString(c.getColumnIndex(ActivityField.id.name()));
        actInfo.type = c.getString(c.getColumnIndex(ActivityField.type.name()));
        actInfo.desc = c.getString(c.getColumnIndex(ActivityField.desc.name()));
        actInfo.tag = c.getString(c.getColumnIndex(ActivityField.tag.name()));
        actInfo.longitude = c.getDouble(c.getColumnIndex(ActivityField.longitude.name()));
        actInfo.latitude = c.getDouble(c.getColumnIndex(ActivityField.latitude.name()));
        actInfo.address = c.getString(c.getColumnIndex(ActivityField.address.name()));
        actInfo.city = c.getString(c.getColumnIndex(ActivityField.city.name()));
        actInfo.userId = c.getString(c.getColumnIndex(ActivityField.userid.name()));
        actInfo.familyId = c.getString(c.getColumnIndex(ActivityField.familyid.name()));
        actInfo.commCount = c.getInt(c.getColumnIndex(ActivityField.commcount.name()));
        actInfo.viewCount = c.getInt(c.getColumnIndex(ActivityField.viewcount.name()));
        actInfo.avatar = c.getString(c.getColumnIndex(ActivityField.avatar.name()));
        // A stored 0 becomes a Date at the epoch, so a null time does not survive a round trip
        // through the table.
        actInfo.occurTime = new Date(c.getLong(c.getColumnIndex(ActivityField.occurtime.name())));
        // Assigned directly, so setCreateTime's time zone conversion is not applied to cached
        // values.
        actInfo.createTime = new Date(c.getLong(c.getColumnIndex(ActivityField.createtime.name())));
        actInfo.resId = c.getString(c.getColumnIndex(ActivityField.resid.name()));
        actInfo.name = c.getString(c.getColumnIndex(ActivityField.name.name()));
        return actInfo;
    }

    /**
     * Rebuilds a draft from a status "2" row. lat and lng are read back as strings, matching how
     * convertActDraftContentValues stored the form's string values.
     */
    public static ActDraft cursorToActDraft(Cursor c) {
        ActDraft actDraft = new ActDraft();
        actDraft.id = c.getString(c.getColumnIndex(ActivityField.id.name()));
        actDraft.getActivityForm().addr = c.getString(c.getColumnIndex(ActivityField.address.name()));
        actDraft.getActivityForm().city = c.getString(c.getColumnIndex(ActivityField.city.name()));
        actDraft.getActivityForm().desc = c.getString(c.getColumnIndex(ActivityField.desc.name()));
        actDraft.getActivityForm().lat = c.getString(c.getColumnIndex(ActivityField.latitude.name()));
        actDraft.getActivityForm().lng = c.getString(c.getColumnIndex(ActivityField.longitude.name()));
        actDraft.getActivityForm().occur = new Date(c.getLong(c.getColumnIndex(ActivityField.occurtime.name())));
        String resId = c.getString(c.getColumnIndex(ActivityField.resid.name()));
        if (!StringUtils.isEmpty(resId)) {
            // The comma-joined list from saveActDraft is split back, so "a,b" gives ["a","b"]. An
            // empty resId leaves the draft's image list as it was.
            String[] ids = resId.split(",");
            actDraft.setImageList(Arrays.asList(ids));
        }
        return actDraft;
    }

    /**
     * Inserts, then updates, then deletes, all inside one database transaction, so a failure part
     * way through does not leave only some of the page applied.
     */
    public static void updateActInfo2Batch(final FamilySocialDBAdapter dbHelper, final List<ActivityInfo> existActList, final List<ActivityInfo> newActList,
            final List<ActivityInfo> delActList) {
        // The transaction callback returns null; no result is needed from it.
        dbHelper.doInTransaction(new FamilySocialDBAdapter.Transactable<ArrayList<ActivityInfo>>() {
            @Override
            public ArrayList<ActivityInfo> doIntransaction() {
                for (ActivityInfo actInfo : newActList) {
                    insertActInfo(dbHelper, actInfo);
                    Log.i(TAG, "insert actInfo,id:" + actInfo.id);
                }
                for (ActivityInfo actInfo : existActList) {
                    updateActInfo(dbHelper, actInfo);
                    Log.i(TAG, "update actInfo,id:" + actInfo.id);
                }
                for (ActivityInfo actInfo : delActList) {
                    table.deleteById(ActivityField.id, actInfo.id, dbHelper);
                    Log.i(TAG, "del actInfo,id:" + actInfo.id);
                }
                return null;
            }
        });
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setCommCount(int commCount) {
        this.commCount = commCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public void setOccurTime(Date occurTime) {
        this.occurTime = occurTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null argument is ignored and keeps the previous value. Otherwise the time is passed
     * through DateUtils.converTime with the device's default zone.
     */
    public void setCreateTime(Date createTime) {
        if (createTime != null) {
            this.createTime = DateUtils.converTime(createTime.getTime(), TimeZone.getDefault());
        }
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    /**
     * Holds the user's input for a new activity. createActivity sends it through the getters,
     * while the draft methods of the outer class read and write its private fields directly. id is
     * never sent by createActivity.
     */
    public static class ActivityCreateForm implements Serializable {
        private static final long serialVersionUID = 1L;

        private String id;

        private String desc;
        private String lng;
        private String lat;
        private String addr;
        private String city;
        /**
         * Defaults to the moment the form was built, so a form that never sets a time still sends
         * one.
         */
        private Date occur = new Date();

        private int weibo = 0;
        private int qzone = 0;
        /**
         * priv starts at 1 while weibo and qzone start at 0; createActivity always sends all
         * three.
         */
        private int priv = 1;

        private String type;

        /**
         * May stay null; createActivity then sends the request with no file parts.
         */
        private List<File> fileList;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getLng() {
            return lng;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getAddr() {
            return addr;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public Date getOccur() {
            return occur;
        }

        public void setOccur(Date occur) {
            this.occur = occur;
        }

        public int getWeibo() {
            return weibo;
        }

        public void setWeibo(int weibo) {
            this.weibo = weibo;
        }

        public int getQzone() {
            return qzone;
        }

        public void setQzone(int qzone) {
            this.qzone = qzone;
        }

        public int getPriv() {
            return priv;
        }

        public void setPriv(int priv) {
            this.priv = priv;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<File> getFileList() {
            return fileList;
        }

        public void setFileList(List<File> fileList) {
            this.fileList = fileList;
        }

    }

    /**
     * Always returns true, whatever the table insert or update returns. The draft is stored under
     * this user and family.
     */
    public static boolean saveActDraft(ActDraft actDraft, FamilySocialDBAdapter dbHelper, String userId, String familyId) {
        StringBuffer resId = new StringBuffer();
        List<String> imageList = actDraft.getImageList();
        // Joins image ids with commas, so ["a","b","c"] becomes "a,b,c", the form that
        // cursorToActDraft splits.
        for (String image : imageList) {
            if (resId.length() > 0) {
                resId.append(",");
            }
            resId.append(image);
        }

        // Looks up an existing draft so there is at most one per user and family; a second save
        // overwrites it instead of adding a row.
        ActDraft existDraft = getActDraft(familyId, userId, dbHelper);

        if (existDraft == null) {
            ContentValues values = convertActDraftContentValues(actDraft.getActivityForm(), resId.toString(), familyId, userId);
            table.create(values, dbHelper);
        } else {
            ContentValues values = convertActDraftContentValues(actDraft.getActivityForm(), resId.toString(), familyId, userId);
            // Keeps the existing draft's id in place of the new id generated by
            // convertActDraftContentValues.
            values.put(ActivityField.id.name(), existDraft.id);
            String[] va = new String[1];
            va[0] = existDraft.id;
            table.update(values, " id = ?", va, dbHelper);
        }
        // Returns true whichever branch ran.
        return true;
    }

    /**
     * Deletes the family's drafts for every user, not only the caller's. The value is escaped as a
     * SQL literal; a null familyId becomes the text "null".
     */
    public static void deleteActDraft(String familyId, FamilySocialDBAdapter dbHelper) {
        table.delete("familyid = " + DatabaseUtils.sqlEscapeString(String.valueOf(familyId)) + " and status = '2'", dbHelper);
    }

    /**
     * Returns the user's draft for the family, or null when none exists. After a cursor exception,
     * it returns whatever was parsed before the error.
     */
    public static ActDraft getActDraft(String familyId, String userId, FamilySocialDBAdapter dbHelper) {
        ActDraft draft = null;
        ActDraft actDraft = null;
        String[] va = new String[2];
        va[0] = userId;
        va[1] = familyId;

        // Limited to one row, since saveActDraft keeps at most one draft per user and family.
        Cursor cursor = table.query(" userid = ? and familyid = ? and status = '2'", va, null, 1, dbHelper);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // With the limit of one, this loop reads a single row; if more were returned,
                    // the last one would win.
                    while (!cursor.isAfterLast()) {
                        actDraft = cursorToActDraft(cursor);
                        cursor.moveToNext();
                    }
                    draft = actDraft;
                }
            } catch (Exception e) {
                Log.e(TAG, "cursor exception.", e);
                draft = actDraft;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return draft;
    }

    /**
     * Prints only the id, which keeps log lines such as those in insertActInfo short.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id:").append(id);
        return sb.toString();
    }

}
