/*
 * Stores and reads intercom device records in the "intercomdeviceinfo" SQLite table, keyed by user
 * name, serial number and MAC address. getContentValues turns an IntercomDeviceDom into column
 * values for writes, and getDeviceByCursor turns result rows back into objects. All methods use
 * the DatabaseHelper reference stored by the constructor. saveDevice inserts or updates by the
 * three keys, and on a first insert it also creates a default system-info record through
 * SystemInfoData.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.MyApplication;
import com.synotor.app.domain.IntercomDeviceDom;
import com.synotor.app.domain.SystemInfoDom;

import java.util.ArrayList;

/**
 * 对讲机表操作类 关键字（username ,dev_mac,dev_sn）
 */
public class IntercomDeviceData {

	public static final String TABLE_NAME = "intercomdeviceinfo";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_DEV_SN = "dev_sn";
	public static final String COLUMN_DEV_NAME = "dev_name";
	public static final String COLUMN_DEV_MAC = "dev_mac";
	public static final String COLUMN_START_DATE = "start_date";
	public static final String COLUMN_END_DATE = "end_date";
	public static final String COLUMN_ENABLE = "enable";
	/**
	 * Static, so each new instance reassigns the helper reference that every instance shares.
	 */
	private static DatabaseHelper doormasterHepler;

	public IntercomDeviceData(Context context) {
		doormasterHepler = DatabaseHelper.getInstance(context);
	}

	/**
	 * 添加一个设备
	 * 
	 * @param device
	 */
	public void saveDevice(IntercomDeviceDom device) {
		SQLiteDatabase db = doormasterHepler.getWritableDatabase();
		if (db.isOpen()) {
			String queryClause = "select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_SN + " =? and "
					+ COLUMN_DEV_MAC + " =?";
			// The query's row count alone chooses between insert, for zero rows, and update on the
			// same three keys.
			Cursor c = db.rawQuery(queryClause, new String[] {
					device.getUsername(), device.getDevice_sn(),
					device.getDevice_mac() });
			ContentValues values = getContentValues(device);
			if (c.getCount() == 0) {
				db.insert(TABLE_NAME, null, values);

				// 生成默认的系统信息表
				initSysInfo(device);
			} else {
				String whereClause = COLUMN_USERNAME + "=?" + " and "
						+ COLUMN_DEV_SN + "=?" + " and " + COLUMN_DEV_MAC + "=?";
				db.update(TABLE_NAME, values, whereClause, new String[] {
						device.getUsername(), device.getDevice_sn(),
						device.getDevice_mac() });
			}
			c.close();
		}
	}

	/*
	 * * 生成默认的系统信息表 当前对讲设备信息表如果没有信息的话
	 */
	private void initSysInfo(IntercomDeviceDom device) {
		SystemInfoDom sysDom = new SystemInfoDom();
		// The system-info row takes the application's current user name and the intercom device's
		// MAC.
		sysDom.setUsername(MyApplication.getInstance().getUserName());
		sysDom.setDevMac(device.getDevice_mac());
		SystemInfoData infoData = new SystemInfoData(MyApplication.getInstance());
		infoData.saveSystemINfo(sysDom);

	}

	/**
	 * 获取设置的设备信息
	 * 
	 * @param device
	 * @return
	 */
	private ContentValues getContentValues(IntercomDeviceDom device) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_USERNAME, device.getUsername());
		values.put(COLUMN_DEV_SN, device.getDevice_sn());
		values.put(COLUMN_DEV_MAC, device.getDevice_mac());
		values.put(COLUMN_DEV_NAME, device.getDevice_name());
		values.put(COLUMN_START_DATE, device.getStart_date());
		values.put(COLUMN_END_DATE, device.getEnd_date());

		// The enable decision needs both dates. The raw dates were already put into the values
		// above.
		String start_date = device.getStart_date();
		String end_date = device.getEnd_date();

		// 没有起止日期时设为不可用
		if (start_date == null || end_date == null || start_date.isEmpty()
				|| end_date.isEmpty()) {
			values.put(COLUMN_ENABLE, 0);
		} else {
			// With both dates present, the device's own enable value is stored. Otherwise the
			// branch above forces 0.
			values.put(COLUMN_ENABLE, device.getEnable());
		}

		return values;
	}

	/**
	 * 删除设备
	 * 
	 * @param username
	 * @param device
	 */
	public void deleteDevice(String username, IntercomDeviceDom device) {
		// A null user, MAC or serial skips the delete entirely.
		if (username != null && device.getDevice_mac() != null
				&& device.getDevice_sn() != null) {
			SQLiteDatabase db = doormasterHepler.getWritableDatabase();
			if (db.isOpen()) {
				String deleteClause = COLUMN_USERNAME + "=?" + " and "
						+ COLUMN_DEV_SN + "=?" + " and " + COLUMN_DEV_MAC + "=?";
				db.delete(TABLE_NAME, deleteClause, new String[] { username,
						device.getDevice_sn(), device.getDevice_mac() });
			}

		}
	}

	/**
	 * 删除用户的多有设备
	 * 
	 * @param username
	 */
	public void clearDevice(String username) {
		SQLiteDatabase db = doormasterHepler.getWritableDatabase();
		if (db.isOpen()) {
			String whereClause = COLUMN_USERNAME + "=?";
			// Removes every intercom row for the user. A null user name is not guarded here.
			db.delete(TABLE_NAME, whereClause, new String[] { username });
		}

	}

	public void updateDevice(IntercomDeviceDom device) {
		if (device.getUsername() != null && device.getDevice_mac() != null
				&& device.getDevice_sn() == null) {

		}

	}

	/**
	 * 查询设备列表
	 * 
	 * @param username
	 * @return
	 */
	public ArrayList<IntercomDeviceDom> getDeviceList(String username) {
		if (username != null) {
			SQLiteDatabase db = doormasterHepler.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=?", new String[] { username });

			if (c.getCount() != 0) {
				// The list exists only once moveToFirst succeeds, and a zero count returns null,
				// so callers get null or a non-empty list.
				ArrayList<IntercomDeviceDom> deviceList = null;
				if (c.moveToFirst()) {
					deviceList = new ArrayList<IntercomDeviceDom>();
					while (!c.isAfterLast()) {
						IntercomDeviceDom device = getDeviceByCursor(c);
						deviceList.add(device);
						c.moveToNext();
					}
				}
				c.close();
				return deviceList;
			}
			c.close();
		}

		return null;
	}

	/**
	 * 查询单个设备
	 * 
	 * @param username
	 * @param dev_sn
	 * @return
	 */
	public IntercomDeviceDom getDevice(String username, String dev_sn) {
		if (username != null && dev_sn != null) {
			SQLiteDatabase db = doormasterHepler.getWritableDatabase();
			// Matches on user and serial only, so rows differing by MAC all match the query.
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=?" + " and " + COLUMN_DEV_SN + "=?",
					new String[] { username, dev_sn });
			if (c.getCount() != 0) {
				IntercomDeviceDom dom = null;
				if (c.moveToFirst()) {
					// Every matching row is read and only the last one is kept for return.
					while (!c.isAfterLast()) {
						dom = getDeviceByCursor(c);
						c.moveToNext();
					}
				}
				c.close();
				return dom;
			}
			c.close();
		}
		return null;
	}

	/**
	 * 判断用户下是否存在设备
	 * 
	 * @param username
	 * @param dev_mac
	 * @return
	 */
	public boolean isExist(String username, String dev_mac) {
		if (username != null && dev_mac != null) {
			SQLiteDatabase db = doormasterHepler.getWritableDatabase();
			// Existence is checked by user and MAC. Null arguments return false without querying.
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_MAC + "=?",
					new String[] { username, dev_mac });
			if (c.getCount() == 0) {
				c.close();
				return false;
			} else {
				c.close();
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取设备
	 * 
	 * @param c
	 * @return
	 */
	private IntercomDeviceDom getDeviceByCursor(Cursor c) {
		// Needs a cursor positioned on a row from a "select *" query. Enable is read as an integer
		// and the other columns as text.
		IntercomDeviceDom device = new IntercomDeviceDom();
		device.setUsername(c.getString(c.getColumnIndex(COLUMN_USERNAME)));
		device.setDevice_sn(c.getString(c.getColumnIndex(COLUMN_DEV_SN)));
		device.setDevice_mac(c.getString(c.getColumnIndex(COLUMN_DEV_MAC)));
		device.setDevice_name(c.getString(c.getColumnIndex(COLUMN_DEV_NAME)));
		device.setStart_date(c.getString(c.getColumnIndex(COLUMN_START_DATE)));
		device.setEnd_date(c.getString(c.getColumnIndex(COLUMN_END_DATE)));
		device.setEnable(c.getInt(c.getColumnIndex(COLUMN_ENABLE)));
		return device;
	}
}
