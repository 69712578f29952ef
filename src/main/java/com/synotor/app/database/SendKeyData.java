/*
 * Keeps the keys a user has sent to others in the sendkey_record table, where sender is the user
 * and dev_mac the device. saveData inserts one row per send. getSendKeyRecordList lists every row
 * for a sender and device pair, and clearAllData deletes them all. deleteData removes rows that
 * match sender, device, receiver and send time. No method checks for duplicates, so saving the
 * same record twice stores two rows, and deleteData later removes both together.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.SendKeyRecordDom;

import java.util.ArrayList;

/**
 * 发送钥匙记录表操作类，sender 即当前用户名，记录按（sender, dev_mac）查找。
 */
public class SendKeyData {

	public static final String TABLE_NAME = "sendkey_record";
	public static final String COLUMN_SENDER = "sender";
	public static final String COLUMN_DEV_MAC = "dev_mac";
	public static final String COLUMN_RECEIVER = "receiver";
	public static final String COLUMN_LIMIT_TIME = "limit_time";
	public static final String COLUMN_DESCRIPTION = "desription";
	public static final String COLUMN_SEND_TIME = "send_time";

	private DatabaseHelper doormasterHelper;

	public SendKeyData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Never returns null: a null argument or no match gives an empty list, and no sort order is
	 * requested.
	 */
	public ArrayList<SendKeyRecordDom> getSendKeyRecordList(String username, String devMac) {
		ArrayList<SendKeyRecordDom> recordList = new ArrayList<SendKeyRecordDom>();
		if (username != null && devMac != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_SENDER + "=? and " + COLUMN_DEV_MAC + "=?",
					new String[] { username, devMac });
			while (c.moveToNext()) {
				SendKeyRecordDom record = new SendKeyRecordDom();
				record.setSender(c.getString(c.getColumnIndex(COLUMN_SENDER)));
				record.setDevMac(c.getString(c.getColumnIndex(COLUMN_DEV_MAC)));
				record.setReceiver(c.getString(c.getColumnIndex(COLUMN_RECEIVER)));
				record.setLimitTime(c.getString(c.getColumnIndex(COLUMN_LIMIT_TIME)));
				record.setDescription(c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)));
				record.setSendTime(c.getString(c.getColumnIndex(COLUMN_SEND_TIME)));
				recordList.add(record);
			}
			c.close();
		}
		return recordList;
	}

	/** 删除用户对该设备的所有发送记录 */
	public void clearAllData(String username, String devMac) {
		// Either argument null makes the call do nothing.
		if (username != null && devMac != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			db.delete(TABLE_NAME, COLUMN_SENDER + "=? and " + COLUMN_DEV_MAC + "=?",
					new String[] { username, devMac });
		}
	}

	public void saveData(SendKeyRecordDom record) {
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		// When the database is not open, nothing is saved and the caller is not told.
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_SENDER, record.getSender());
			values.put(COLUMN_DEV_MAC, record.getDevMac());
			values.put(COLUMN_RECEIVER, record.getReceiver());
			values.put(COLUMN_LIMIT_TIME, record.getLimitTime());
			values.put(COLUMN_DESCRIPTION, record.getDescription());
			values.put(COLUMN_SEND_TIME, record.getSendTime());
			db.insert(TABLE_NAME, null, values);
		}
	}

	/** 删除一条发送记录，按发送者、设备、接收者和发送时间匹配 */
	public void deleteData(SendKeyRecordDom record) {
		// All four fields are needed to build the match; if any one is null the call does nothing.
		if (record.getSender() != null && record.getDevMac() != null
				&& record.getReceiver() != null && record.getSendTime() != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// Every row equal on all four columns is deleted, so send_time must equal the stored
			// string exactly.
			db.delete(TABLE_NAME, COLUMN_SENDER + "=? and " + COLUMN_DEV_MAC + "=? and "
					+ COLUMN_RECEIVER + "=? and " + COLUMN_SEND_TIME + "=?",
					new String[] { record.getSender(), record.getDevMac(),
							record.getReceiver(), record.getSendTime() });
		}
	}
}
