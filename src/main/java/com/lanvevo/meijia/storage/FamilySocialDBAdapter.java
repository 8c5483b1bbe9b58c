/*
 * Owns the app's SQLite database. It wraps a SQLiteOpenHelper that creates or upgrades the schema,
 * hands the open database to Table methods through getWritableDatabase, and runs callbacks inside
 * a transaction. open() must be called before any method that uses the db field, because the field
 * stays null until then.
 */
package com.lanvevo.meijia.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvevo.meijia.model.ActivityInfo;

public class FamilySocialDBAdapter {
	
	protected static final String TAG = FamilySocialDBAdapter.class.getSimpleName();
	private static final int DATABASE_VERSION = 3;
	public static final String DATABASE_NAME = "meijia";

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	private final Context context;

	public FamilySocialDBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * 获取表在 sqlite_sequence 中的自增序号，没有记录时返回0。
	 * @param tableName
	 * @return
	 */
	public long getSqliteSequence(String tableName){
		return getSqliteSequence(db, tableName);
	}
	/**
	 * Reads this table's row from SQLite's sqlite_sequence table, which holds the last
	 * AUTOINCREMENT value for each table. The loop keeps the last row it sees, so when there is no
	 * row the result stays 0.
	 */
	public long getSqliteSequence(SQLiteDatabase db, String tableName){
		Cursor c = null;
		try {
			long seq = 0L;
			StringBuffer sql = new StringBuffer("select seq from sqlite_sequence where name=?");
			c = db.rawQuery(sql.toString(), new String[] { String.valueOf(tableName) });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				seq = c.getLong(c.getColumnIndex("seq"));
				c.moveToNext();
			}
			return seq;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Asks the helper for a database only when none is held or the held one was closed, so
	 * repeated calls reuse one connection.
	 */
	public FamilySocialDBAdapter open() throws SQLException {
		if (db == null || !db.isOpen()) {
			db = DBHelper.getWritableDatabase();			
		}
		return this;
	}

	/**
	 * Closes the helper's database; the db field keeps its reference, so a later open() sees
	 * isOpen() false and fetches a new one.
	 */
	public void close() {
		DBHelper.close();
	}

	public SQLiteDatabase getWritableDatabase() {
		return db;
	}

	public interface Transactable<T> {
		T doIntransaction();
	}
	
	/**
	 * The transaction is marked successful only if the callback returns normally. If the callback
	 * throws, setTransactionSuccessful is skipped, endTransaction rolls its changes back, and the
	 * exception propagates.
	 */
	public <T> T doInTransaction(Transactable<T> transactable) {
		db.beginTransaction();
		try {
			T result = transactable.doIntransaction();
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The helper runs this when the database file has no schema yet. The drop and create
			// of the ActivityInfo.table table run in one transaction, so they apply together.
			db.beginTransaction();
			try {
				ActivityInfo.table.dropTable(db);
				ActivityInfo.table.createTable(db);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The steps are cumulative, and each one runs only for files older than its version. A
			// version 1 file gets createtime, then status and scope; a version 2 file gets only
			// status and scope.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE actinfo ADD COLUMN createtime INTEGER");
			}
			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE actinfo ADD COLUMN status TEXT default 0");
				db.execSQL("ALTER TABLE actinfo ADD COLUMN scope TEXT default 1");
			}
		}
	}

}
