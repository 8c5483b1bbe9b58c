/*
 * Keeps a local database table of resource records and starts file downloads for records not
 * stored yet. updateResInfo is the entry point: it looks up each incoming record by id, inserts
 * the unseen ones in one transaction, then starts a download for each. Records reach the table
 * through a ContentValues conversion and come back through a cursor conversion, and both use the
 * one static table descriptor. The local file path is never stored; it is rebuilt from the photo
 * directory and the id whenever a row is read.
 */
package com.lanvevo.meijia.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanvevo.meijia.exception.DataException;
import com.lanvevo.meijia.storage.FamilySocialDBAdapter;
import com.lanvevo.meijia.storage.ResourceField;
import com.lanvevo.meijia.storage.Table;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.file.ResourceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResourceInfo {

  protected static final String TAG = ResourceInfo.class.getSimpleName();

  /**
   * Table descriptor shared by every static method here, with every ResourceField value as a
   * column.
   */
  public static final Table table = new Table("resinfo", ResourceField.values(),
      ResourceField.modifytime);
  public String id; // id
  public String activityId; // 相册id
  public String userId; // 用户id
  public String familyId; // 家庭id
  public long fileSize; // 文件大小
  public String fileType; // 文件类型
  public Date createTime; // 资源创建时间
  public Date modifyTime;
  /**
   * Not written to the table; cursorToResInfo fills it as the photo directory followed by the id.
   */
  public String filepath;

  /**
   * Appends to newResList, which the caller owns, each record of updateResList whose id has no row
   * yet, and leaves records already present untouched. Items that were in newResList before the
   * call are inserted and downloaded too. Example: if updateResList holds ids a and b and only a
   * is stored, newResList gains b, so only b is inserted and downloaded.
   */
  public static void updateResInfo(final FamilySocialDBAdapter dbHelper,
      List<ResourceInfo> updateResList, List<ResourceInfo> newResList, final String token) {
    for (ResourceInfo resInfo : updateResList) {
      ResourceInfo queryRes = queryById(dbHelper, resInfo.id);
      if (queryRes == null) {
        newResList.add(resInfo);
      }
    }

    // Rows are written before the downloads start, so a second call with the same records finds
    // them by id and does not queue them again.
    updateResInfo2Batch(dbHelper, newResList);
    downloadResource(newResList, token);
  }

  /**
   * Starts one asynchronous download per resource, keyed by its id, into the photo directory, and
   * returns without waiting for any of them.
   */
  public static void downloadResource(List<ResourceInfo> resList, String token) {
    for (ResourceInfo resource : resList) {
      ResourceUtils.asyncDownloadResource(token, resource.id, Constants.MeijiaFiles.MEIJIA_PHOTO_DIR,
          "s200", false);
    }
  }

  private static void updateResInfo2Batch(final FamilySocialDBAdapter dbHelper,
      final List<ResourceInfo> newResList) {
    // Every insert of the batch runs inside a single doInTransaction call; the callback returns
    // null because no result is needed.
    dbHelper.doInTransaction(new FamilySocialDBAdapter.Transactable<ArrayList<ResourceInfo>>() {
      @Override
      public ArrayList<ResourceInfo> doIntransaction() {
        for (ResourceInfo resInfo : newResList) {
          insert(dbHelper, resInfo);
          Log.i(TAG, "insert resInfo,id:" + resInfo.id);
        }
        return null;
      }
    });
  }

  /**
   * Dates are stored as epoch milliseconds, so createTime and modifyTime must be non-null or
   * getTime throws a NullPointerException; filepath is not written.
   */
  private static ContentValues convertResourceInfoToContentValues(ResourceInfo resInfo) {
    ContentValues values = new ContentValues();
    values.put(ResourceField.id.name(), resInfo.id);
    values.put(ResourceField.activityid.name(), resInfo.activityId);
    values.put(ResourceField.userid.name(), resInfo.userId);
    values.put(ResourceField.familyid.name(), resInfo.familyId);
    values.put(ResourceField.fileSize.name(), resInfo.fileSize);
    values.put(ResourceField.fileType.name(), resInfo.fileType);
    values.put(ResourceField.createtime.name(), resInfo.createTime.getTime());
    values.put(ResourceField.modifytime.name(), resInfo.modifyTime.getTime());
    return values;
  }

  private static ResourceInfo insert(final FamilySocialDBAdapter dbHelper, ResourceInfo resInfo) {
    // A return of -1 means the insert failed; it becomes a DataException, which is thrown out of
    // the transaction callback.
    long i = table.create(convertResourceInfoToContentValues(resInfo), dbHelper);
    if (i == -1L) {
      throw new DataException("insert data error.");
    }
    return resInfo;
  }

  /**
   * Overwrites every converted column of the row whose id matches, and returns true when at least
   * one row changed.
   */
  private static boolean updateById(final FamilySocialDBAdapter dbHelper, ResourceInfo resInfo) {
    String id = resInfo.id;
    // Which row to update, based on the ID
    String where = ResourceField.id.name() + "=?";
    String[] whereArgs = {id};
    int count =
        table.update(convertResourceInfoToContentValues(resInfo), where, whereArgs, dbHelper);
    return count > 0;
  }

  /**
   * Returns the first matching row, or null when nothing matches, the cursor is null or reading it
   * throws. Errors are logged, not raised, and the finally block closes the cursor on every path.
   */
  private static ResourceInfo queryById(final FamilySocialDBAdapter dbHelper, String id) {
    String selection = ResourceField.id.name() + " =?";
    String[] selectionArgs = {id};
    Cursor cursor = table.query(selection, selectionArgs, null, 0, dbHelper);
    ResourceInfo resInfo = null;
    try {
      if (cursor != null && cursor.moveToFirst()) {
        resInfo = cursorToResInfo(cursor);
      }
    } catch (Exception e) {
      Log.e(TAG, "cursor exception.", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return resInfo;
  }

  /**
   * Columns are looked up by name, so their order in the table does not matter; both times are
   * rebuilt from the stored milliseconds.
   */
  private static ResourceInfo cursorToResInfo(Cursor c) {
    ResourceInfo resInfo = new ResourceInfo();
    resInfo.id = c.getString(c.getColumnIndex(ResourceField.id.name()));
    resInfo.activityId = c.getString(c.getColumnIndex(ResourceField.activityid.name()));
    resInfo.userId = c.getString(c.getColumnIndex(ResourceField.userid.name()));
    resInfo.familyId = c.getString(c.getColumnIndex(ResourceField.familyid.name()));
    resInfo.fileSize = c.getInt(c.getColumnIndex(ResourceField.fileSize.name()));
    resInfo.fileType = c.getString(c.getColumnIndex(ResourceField.fileType.name()));
    resInfo.createTime = new Date(c.getLong(c.getColumnIndex(ResourceField.createtime.name())));
    resInfo.modifyTime = new Date(c.getLong(c.getColumnIndex(ResourceField.modifytime.name())));
    resInfo.filepath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + resInfo.id;
    return resInfo;
  }


  /**
   * @param id the id to set
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @param activityId the activityId to set
   */
  public void setActivityId(String activityId) {
    this.activityId = activityId;
  }

  /**
   * @param userId the userId to set
   */
  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * @param familyId the familyId to set
   */
  public void setFamilyId(String familyId) {
    this.familyId = familyId;
  }

  /**
   * @param fileSize the fileSize to set
   */
  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  /**
   * @param fileType the fileType to set
   */
  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  /**
   * @param createTime the createTime to set
   */
  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  /**
   * @param modifyTime the modifyTime to set
   */
  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }

}
