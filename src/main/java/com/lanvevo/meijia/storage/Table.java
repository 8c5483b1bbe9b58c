/*
 * Builds SQL for one table from an array of Field columns and runs it on the database held by a
 * FamilySocialDBAdapter. Every data method calls that adapter's getWritableDatabase, so the
 * adapter must already be open. Inserts and updates stamp the modifyDate column with the current
 * time in milliseconds. A query against a missing table creates the table and queries again.
 */
package com.lanvevo.meijia.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;

public class Table {
	
	private static final String tag = Table.class.getSimpleName();

	private final String tableName;
	private final Field[] fields;

	/**
	 * This column is stamped with System.currentTimeMillis() on every update, and on each insert
	 * whose values do not already set it.
	 */
	private final Field modifyDate;
	/**
	 * Filled on the first call to columns() from the field names, then reused by every later
	 * query.
	 */
	private String[] columns = null;
	

	public Table(String tableName, Field[] fields, Field modifyDate) {
		this.tableName = tableName;
		this.fields = fields;
		this.modifyDate = modifyDate;
	}

	public Field[] fields() {
		return this.fields;
	}

	public String tableName() {
		return this.tableName;
	}

	public String sql2Drop() {
		return "DROP TABLE IF EXISTS " + tableName() + ";";
	}

	public String sql2EraseData() {
		return "delete from " + tableName() + " ;";
	}
	
	/**
	 * Joins each field's name and type in array order. For a table t with an id field and a
	 * default-typed name field, the result is CREATE TABLE IF NOT EXISTS t (id TEXT primary key
	 * not null,name TEXT).
	 */
	public String sql2Create() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName()).append(" (");
		boolean first = true;
		for (Field field : fields) {
			if (!first)
				sb.append(",");
			first = false;
			
			sb.append(field.name()).append(" ").append(field.type());
		}
		return sb.append(")").toString();
	}

	public String[] columns() {
		if (this.columns == null) {
			this.columns = new String[fields.length];
			for (int i = 0; i < fields.length; i++) {
				columns[i] = fields[i].name();
			}
		}
		return this.columns;
	}

	public void dropTable(SQLiteDatabase db) {
		db.execSQL(sql2Drop());
	}

	public void createTable(SQLiteDatabase db) {
		db.execSQL(sql2Create());
	}

	public void eraseData(SQLiteDatabase db) {
		db.execSQL(sql2EraseData());
	}

	/**
	 * Writes the timestamp into the caller's ContentValues only when it is unset. It returns what
	 * SQLiteDatabase.insert returns: the new rowid, or -1 when the insert fails.
	 */
	public long create(ContentValues values, FamilySocialDBAdapter dbHelper) {
		if (values.get(modifyDate.name()) == null)
			values.put(modifyDate.name(), System.currentTimeMillis());

		long id = dbHelper.getWritableDatabase().insert(tableName, null, values);

		return id;
	}

	/**
	 * Always overwrites the modification time, even if values already holds one, and returns the
	 * number of rows changed.
	 */
	public int update(ContentValues values, String whereClause, String[] whereArgs, FamilySocialDBAdapter dbHelper) {
		values.put(modifyDate.name(), System.currentTimeMillis());
		return dbHelper.getWritableDatabase().update(tableName, values, whereClause, whereArgs);
	}

	/**
	 * A limit of 0 adds no LIMIT clause. If the error message contains "no such table", the table
	 * is created from fields and the query runs again, returning an empty cursor. Any other
	 * SQLiteException is only logged, and null is returned.
	 */
	public Cursor query(String selection, String[] selectionArgs, String orderBy, int limit, FamilySocialDBAdapter dbHelper) {
		Cursor cur = null;
		try {
			cur = dbHelper.getWritableDatabase().query(
					tableName(),
					columns(),
					selection,
					selectionArgs,
					null,
					null, orderBy == null ? null : orderBy
							, (limit == 0) ? null : String.valueOf(limit));
		} catch (SQLiteException sqlErr) {
			Log.i(tag, "" + sqlErr.getMessage());
			if (sqlErr.getMessage().indexOf("no such table") != -1) {
				Log.i(tag, "create table.");
				createTable(dbHelper.getWritableDatabase());
				// 创建表以后，查询结果为空，同样的返回值
				cur = query(selection, selectionArgs, orderBy, limit, dbHelper);
			}
		}
		return cur;
	}
	
	/**
	 * When StringUtils.isEmpty(id) holds, this counts every row whose field value is non-null;
	 * otherwise it counts rows whose field equals the bound id. COUNT yields a single row, so the
	 * loop reads the value once.
	 */
	public int countRows (Field field, String id, FamilySocialDBAdapter dbHelper) {
		String whereClause = "";
		String[] args = null;
		if (!StringUtils.isEmpty(id)) {
			whereClause = " where " + field.name() + " = ?";
			args = new String[] { id };
		}
		String sql = "SELECT count( " + field.name() + " ) as num from " + tableName() + whereClause;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery(sql, args);
		int count = 0;
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			do {
				count = cur.getInt(cur.getColumnIndex("num"));
			} while (cur.moveToNext());
			cur.close();
		}
		
		return count;
	}

	/**
	 * When StringUtils.isEmpty(id) holds there is no WHERE clause, so every row is deleted.
	 * Otherwise only rows whose idField equals id are deleted, with id passed as a bound argument.
	 */
	public void deleteById(Field idField, String id, FamilySocialDBAdapter dbHelper) {
		String whereClause = "";
		Object[] args = null;
		if (!StringUtils.isEmpty(id)) {
			whereClause = " where " + idField.name() + " = ?";
			args = new Object[] { id };
		}
		String sql = "DELETE from " + tableName() + whereClause;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (args == null) {
			db.execSQL(sql);
		} else {
			db.execSQL(sql, args);
		}
	}
	
	/**
	 * The clause is appended to the SQL verbatim, with no bound arguments. An empty clause deletes
	 * nothing, unlike deleteById, where an empty id deletes everything.
	 */
	public void delete(String whereClause, FamilySocialDBAdapter dbHelper) {
		if (!StringUtils.isEmpty(whereClause)) {
			String sql = "DELETE from " + tableName() + " where " + whereClause;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(sql);
		}
	}	

	/**
	 * Keeps only the row whose idField equals id, writing id into the SQL text between single
	 * quotes. An empty id leaves no WHERE clause and deletes every row.
	 */
	public void deleteExcludeId(Field idField, String id, FamilySocialDBAdapter dbHelper) {
		String whereClause = "";
		if (!StringUtils.isEmpty(id)) {
			whereClause = " where " + idField.name() + " not in( '" + id + "')";
		}
		String sql = "DELETE from " + tableName() + whereClause;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql);
	}
}
