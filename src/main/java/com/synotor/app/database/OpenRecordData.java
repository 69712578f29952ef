/*
 * Stores door-opening records in the record table through the DatabaseHelper instance taken in the
 * constructor. saveRecord inserts rows, and getUpLoadRecord returns every row not yet marked as
 * uploaded. A caller uploads that list and then passes the records that succeeded to updateCommId,
 * which marks them by id so they are not returned for upload again. getRecordList returns one
 * user's rows, newest id first. Both readers build their RecordDom objects through
 * getRecordsByCursor.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.RecordDom;

import java.util.ArrayList;

/**
 * 开门记录表操作类。表中没有用户名列，记录按 op_user 归属用户。
 */
public class OpenRecordData {

	public static final String TABLE_NAME = "record";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_DEV_MAC = "dev_mac";
	public static final String COLUMN_DEV_NAME = "dev_name";
	public static final String COLUMN_DEV_SN = "dev_sn";
	public static final String COLUMN_UPLOAD_STATE = "upload_state";
	public static final String COLUMN_EVENT_TIME = "event_time";
	public static final String COLUMN_ACTION_TIME = "action_time";
	public static final String COLUMN_OP_TIME = "op_time";
	public static final String COLUMN_OP_RET = "op_ret";
	public static final String COLUMN_OP_USER = "op_user";

	/**
	 * Each method asks this helper for the writable database on every call.
	 */
	private DatabaseHelper doormasterHelper;

	public OpenRecordData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/** 保存一条开门记录，id 由数据库生成 */
	public void saveRecord(RecordDom record) {
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		// When the database is not open the record is dropped without any error reaching the
		// caller.
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_DEV_MAC, record.getDevMac());
			values.put(COLUMN_DEV_NAME, record.getDevName());
			values.put(COLUMN_DEV_SN, record.getDevSn());
			values.put(COLUMN_UPLOAD_STATE, record.getUpload());
			values.put(COLUMN_EVENT_TIME, record.getEventTime());
			values.put(COLUMN_ACTION_TIME, record.getActionTime());
			values.put(COLUMN_OP_TIME, record.getOptime());
			values.put(COLUMN_OP_RET, record.getOpRet());
			values.put(COLUMN_OP_USER, record.getOpUser());
			// No id is put, so SQLite assigns it; the insert result is ignored, so a failed insert
			// goes unreported.
			db.insert(TABLE_NAME, null, values);
		}
	}

	/** 未上传的记录 */
	public ArrayList<RecordDom> getUpLoadRecord() {
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		// The filter excludes only UPLOAD_SUCCESS, so any other state counts as pending; a row
		// whose upload_state is NULL matches neither side of the comparison and is never returned.
		Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
				+ COLUMN_UPLOAD_STATE + "<>?",
				new String[] { Integer.toString(RecordDom.UPLOAD_SUCCESS) });
		ArrayList<RecordDom> recordList = getRecordsByCursor(c);
		c.close();
		return recordList;
	}

	/** 上传成功的记录标为已上传，之后不再上传，记录列表中仍然保留 */
	public void updateCommId(ArrayList<RecordDom> recordList) {
		if (recordList == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Only upload_state changes, so one ContentValues is built once and reused for every row.
		values.put(COLUMN_UPLOAD_STATE, RecordDom.UPLOAD_SUCCESS);
		for (RecordDom record : recordList) {
			// Rows are matched by id, so records should come from getUpLoadRecord; a record whose
			// id matches no stored row updates nothing.
			db.update(TABLE_NAME, values, COLUMN_ID + "=?",
					new String[] { Integer.toString(record.getId()) });
		}
	}

	/** 用户的开门记录，最新的在前 */
	public ArrayList<RecordDom> getRecordList(String username) {
		// A null user gets an empty list instead of a query.
		if (username == null) {
			return new ArrayList<RecordDom>();
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		// Newest first is taken as highest id first.
		Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
				+ COLUMN_OP_USER + "=? order by " + COLUMN_ID + " desc",
				new String[] { username });
		ArrayList<RecordDom> recordList = getRecordsByCursor(c);
		c.close();
		return recordList;
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter; the caller still
	 * owns and closes the cursor.
	 */
	private ArrayList<RecordDom> getRecordsByCursor(Cursor c) {
		ArrayList<RecordDom> recordList = new ArrayList<RecordDom>();
		while (c.moveToNext()) {
			RecordDom record = new RecordDom();
			record.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
			record.setDevMac(c.getString(c.getColumnIndex(COLUMN_DEV_MAC)));
			record.setDevName(c.getString(c.getColumnIndex(COLUMN_DEV_NAME)));
			record.setDevSn(c.getString(c.getColumnIndex(COLUMN_DEV_SN)));
			record.setUpload(c.getInt(c.getColumnIndex(COLUMN_UPLOAD_STATE)));
			record.setEventTime(c.getString(c.getColumnIndex(COLUMN_EVENT_TIME)));
			// action_time and op_time are read as ints, while event_time stays a string.
			record.setActionTime(c.getInt(c.getColumnIndex(COLUMN_ACTION_TIME)));
			record.setOptime(c.getInt(c.getColumnIndex(COLUMN_OP_TIME)));
			record.setOpRet(c.getInt(c.getColumnIndex(COLUMN_OP_RET)));
			record.setOpUser(c.getString(c.getColumnIndex(COLUMN_OP_USER)));
			recordList.add(record);
		}
		return recordList;
	}
}
