/*
 * Makes sure device_system_info has a row for each username and dev_mac pair. saveSystemINfo looks
 * for an existing row first and inserts only when none is found, writing just these two columns,
 * so the table's defaults fill the rest.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.SystemInfoDom;

/**
 * 设备系统信息表操作类，记录按（username, dev_mac）查找。
 */
public class SystemInfoData {

	public static final String TABLE_NAME = "device_system_info";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_DEV_MAC = "dev_mac";

	private DatabaseHelper doormasterHelper;

	public SystemInfoData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/** 生成设备的默认系统信息，已有时不变 */
	public void saveSystemINfo(SystemInfoDom info) {
		// With no user or no MAC there is no key to look up, so nothing is stored.
		if (info.getUsername() == null || info.getDevMac() == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_MAC + "=?",
					new String[] { info.getUsername(), info.getDevMac() });
			// An existing row is left untouched, so repeated calls for the same pair add no second
			// row.
			if (c.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_USERNAME, info.getUsername());
				values.put(COLUMN_DEV_MAC, info.getDevMac());
				db.insert(TABLE_NAME, null, values);
			}
			c.close();
		}
	}
}
