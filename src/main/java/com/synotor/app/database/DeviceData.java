/*
 * Stores and reads device records in the "devinfo" SQLite table, keeping one row per combination
 * of user name, serial number and MAC address. Writes go through getContentValues, which turns a
 * DeviceDom into column values. Reads go through getDeviceByCursor, which turns each result row
 * back into a DeviceDom. All methods use the one DatabaseHelper reference set by the constructor,
 * so an instance must be constructed before any call. When saveDevice inserts a new row, it also
 * creates a default system-info record through SystemInfoData for that MAC.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.MyApplication;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SystemInfoDom;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

/**
 * 设备信息表操作类 记录按（username , dev_mac,dev_sn）查找
 * 
 */
public class DeviceData {

	public static final String TABLE_NAME = "devinfo";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_DEV_TYPE = "dev_type";
	public static final String COLUMN_DEV_RES = "dev_res";
	public static final String COLUMN_DEV_RES_PHONE = "dev_res_phone";
	public static final String COLUMN_DEV_MAC = "dev_mac";
	public static final String COLUMN_DEV_PRIVILEGE = "privilege";
	public static final String COLUMN_DEV_SN = "dev_sn";
	public static final String COLUMN_DEV_NAME = "dev_name";
	public static final String COLUMN_DEV_PASSWORD = "dev_password";
	public static final String COLUMN_DEV_MANAGER_PWD = "super_manager_pwd";
	public static final String COLUMN_START_DATE = "start_date";
	public static final String COLUMN_END_DATE = "end_date";
	public static final String COLUMN_USE_COUNT = "use_count";
	public static final String COLUMN_OPEN_DISTANCCE = "open_distance";
	public static final String COLUMN_VALID_TYPE = "valid_type";
	public static final String COLUMN_DOOR_NO = "door_no";
	public static final String COLUMN_OPEN_TYPE = "open_type";
	public static final String COLUMN_SUPPORT_FUN = "support_fun";
	public static final String COLUMN_DEV_ID = "dev_id";
	public static final String COLUMN_READER_SN = "reader_sn";
	public static final String COLUMN_CARDNO = "cardno";
	public static final String COLUMN_SUPPORT_WIFI = "support_wifi";
	public static final String COLUMN_BACK_UP = "back_up";
	public static final String COLUMN_ENABLE = "enable";
	public static final String COLUMN_DEV_FUNCTION = "function";
	public static final String COLUMN_DBNAME_COMPANY = "dbname_company";
	public static final String COLUMN_EKEY = "e_key";
	/**
	 * Static, so every construction of DeviceData replaces the single helper reference that all
	 * instances share.
	 */
	private static DatabaseHelper doormasterHelper;

	public DeviceData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * 添加设备时dev_name没有时使用dev_sn，新设备生成默认的系统信息
	 * 
	 * @param device
	 */
	public void saveDevice(DeviceDom device) {
		// A missing or empty name falls back to the serial number, for example devName "" with
		// devSn "A1" stores dev_name "A1". This happens before getContentValues reads the name.
		if (device.getDevName() == null || device.getDevName().equals("")) {
			device.setDevName(device.getDevSn());
		}

		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			String queryClause = "select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_SN
					+ "=? and " + COLUMN_DEV_MAC
					+ "=?";
			// The cursor is used only for its row count, which decides between insert and update
			// on the same three-column key.
			Cursor c = db.rawQuery(queryClause, new String[] {
					device.getUsername(), device.getDevSn(),
					device.getDevMac() });
			ContentValues values = getContentValues(device);
			if (c.getCount() == 0) {
				db.insert(TABLE_NAME, null, values);
				// Only a first insert seeds a system-info record. Saving an existing row again
				// updates it and does not touch system info.
				initSysInfo(device);
			} else {
				String whereClause = COLUMN_USERNAME + "=? and "
						+ COLUMN_DEV_SN + "=? and " + COLUMN_DEV_MAC
						+ "=?";
				db.update(TABLE_NAME, values, whereClause, new String[] {
						device.getUsername(), device.getDevSn(),
						device.getDevMac() });
			}
			c.close();
		}
	}

	/*
	 * * 生成默认的系统信息表 当前的设备信息表如果没有信息的话
	 */
	private void initSysInfo(DeviceDom device) {
		// The system-info record is keyed by the application's current user name, not the device's
		// own username field, plus the device MAC.
		SystemInfoDom sysDom = new SystemInfoDom();
		sysDom.setUsername(MyApplication.getInstance().getUserName());
		sysDom.setDevMac(device.getDevMac());
		SystemInfoData infoData = new SystemInfoData(MyApplication.getInstance());
		infoData.saveSystemINfo(sysDom);

	}

	/**
	 * 设置设备相关信息
	 * 
	 * @param dev_sn
	 * @param dev_name
	 * @param dbname_company
	 * @param door_no
	 */
	public void updateDevice(String dev_sn, String dev_name,
			String dbname_company, int door_no) {
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			// This lookup matches on user and serial only, so it can select rows with any MAC
			// address.
			String queryClause = "select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_SN + "=?";
			Cursor c = db.rawQuery(queryClause, new String[] {
					MyApplication.getInstance().getUserName(), dev_sn });

			ContentValues values = new ContentValues();
			// Null or empty strings are left out of the values, so an update keeps the stored name
			// and company.
			if (dev_name != null && dev_name.length() > 0) {
				values.put(COLUMN_DEV_NAME, dev_name);
			}

			if (dbname_company != null && dbname_company.length() > 0) {
				values.put(COLUMN_DBNAME_COMPANY, dbname_company);
			}

			// Only door numbers from -1 through 255 are written. For example 300 or -2 leaves the
			// stored door_no unchanged, or unset on insert.
			if (door_no >= -1 && door_no < 256) {
				values.put(COLUMN_DOOR_NO, door_no);
			}

			// With no matching row the insert also carries the current user and dev_sn, so later
			// lookups by user and dev_sn find it.
			if (c.getCount() == 0) {
				// On insert, values may hold nothing but these two keys when every optional
				// argument was rejected above.
				values.put(COLUMN_USERNAME, MyApplication.getInstance().getUserName());
				values.put(COLUMN_DEV_SN, dev_sn);
				db.insert(TABLE_NAME, null, values);
			} else {
				String whereClause = COLUMN_USERNAME + "=? and "
						+ COLUMN_DEV_SN + "=?";

				db.update(TABLE_NAME, values, whereClause, new String[] {
						MyApplication.getInstance().getUserName(), dev_sn });
			}
			c.close();
		}
	}

	/**
	 * 删除设备
	 * 
	 * @param device
	 * @param username
	 */
	public void deleteDevice(String username, DeviceDom device) {
		MyLog.Assert(device != null);
		MyLog.Assert(username != null);
		// The guard needs all three key parts, so a device without a MAC or serial deletes
		// nothing.
		if (username != null && device.getDevSn() != null
				&& device.getDevMac() != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			if (db.isOpen()) {
				String deleteClause = COLUMN_USERNAME + "=? and "
						+ COLUMN_DEV_SN + "=? and " + COLUMN_DEV_MAC
						+ "=?";

				db.delete(TABLE_NAME, deleteClause, new String[] { username,
						device.getDevSn(), device.getDevMac() });
			}
		}
	}

	/**
	 * 删除一个分库的设备
	 * 
	 * @param username
	 * @param dbname_company
	 */
	public void deleteAllDeviceFromDbcompany(String username,
			String dbname_company) {
		MyLog.Assert(username != null);
		MyLog.Assert(dbname_company != null);
		// Removes every row of this user whose dbname_company equals the given company name. Rows
		// with another or no company stay.
		if (username != null && dbname_company != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			if (db.isOpen()) {
				String deleteClause = COLUMN_USERNAME + "=? and "
						+ COLUMN_DBNAME_COMPANY + "=?";

				db.delete(TABLE_NAME, deleteClause, new String[] { username,
						dbname_company });
			}
		}
	}

	/**
	 * Deletes every device row belonging to the user, whatever its serial, MAC or company.
	 */
	public void clearAllDevice(String username) {
		MyLog.Assert(username != null);
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			String whereClause = COLUMN_USERNAME + "=?";
			db.delete(TABLE_NAME, whereClause, new String[] { username });
		}

	}

	/**
	 * 更新设备
	 * 
	 * @param device
	 */
	public void updateDevice(DeviceDom device) {
		MyLog.Assert(device != null);
		// Changes only an existing row. Unlike saveDevice, no row is inserted and no system info
		// is created when nothing matches.
		if (device.getUsername() != null && device.getDevSn() != null
				&& device.getDevMac() != null) {

			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			if (db.isOpen()) {
				// The same value mapping as saveDevice, so a null or empty start or end date
				// writes enable 0 here too.
				ContentValues values = getContentValues(device);
				String whereClause = COLUMN_USERNAME + "=? and "
						+ COLUMN_DEV_SN + "=? and " + COLUMN_DEV_MAC
						+ "=?";
				db.update(TABLE_NAME, values, whereClause, new String[] {
						device.getUsername(), device.getDevSn(),
						device.getDevMac() });
			}
		}
	}

	/**
	 * 更新卡号
	 * 
	 * @param username
	 * @param cardno
	 */
	public void updateUserCardno(String username, String cardno) {
		MyLog.Assert(username != null);
		MyLog.Assert(cardno != null);
		if (username != null && cardno != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			if (db.isOpen()) {
				ContentValues values = new ContentValues();
				// Writes the card number into every row of the user, not into one device.
				values.put(COLUMN_CARDNO, cardno);
				String whereClause = COLUMN_USERNAME + "=?";
				db.update(TABLE_NAME, values, whereClause,
						new String[] { username });
			}
		}
	}

	/**
	 * BACK_UP 查找备份设备
	 * 
	 * @param username
	 */
	public ArrayList<DeviceDom> getBackUpDev(String username) {
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// The integer constants and the flag 1 are passed as text parameters to match
			// dev_type, back_up and privilege.
			String type = Integer.toString(DeviceDom.DEV_TYPE_ACCESS_CONTROLLER);
			String backup = Integer.toString(1);
			String dev_privilege = Integer.toString(DeviceDom.DEV_PRIVILEGE_SUPER);
			Cursor c = db
					.rawQuery("select * from " + TABLE_NAME + " where "
							+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_TYPE
							+ "=? and " + COLUMN_BACK_UP + "=? and "
							+ COLUMN_DEV_PRIVILEGE + "=?", new String[] {
							username, type, backup, dev_privilege });

			// Returns null rather than an empty list when nothing matches.
			if (c.getCount() != 0) {
				// The list is created only after moveToFirst succeeds, so callers get either null
				// or a non-empty list.
				ArrayList<DeviceDom> deviceList = null;
				if (c.moveToFirst()) {
					deviceList = new ArrayList<DeviceDom>();
					while (!c.isAfterLast()) {
						// Each backup device is logged through MyLog.debug as it is read.
						DeviceDom device = getDeviceByCursor(c);
						MyLog.debug(" device----" + device.toString());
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
	 * 查找用户下面的多个设备
	 * 
	 * @param username
	 */
	public ArrayList<DeviceDom> getDeviceList(String username) {
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=?", new String[] { username });

			// With no rows the cursor is closed and null is returned, never an empty list.
			if (c.getCount() != 0) {
				ArrayList<DeviceDom> deviceList = null;
				if (c.moveToFirst()) {
					deviceList = new ArrayList<DeviceDom>();
					while (!c.isAfterLast()) {
						DeviceDom device = getDeviceByCursor(c);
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
	 * 查找用户下面的一个设备
	 * 
	 * @param username
	 * @param dev_sn
	 * @param dev_mac
	 * @return
	 */
	public DeviceDom getDevice(String username, String dev_sn, String dev_mac) {
		if (username != null && dev_sn != null && dev_mac != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db
					.rawQuery("select * from " + TABLE_NAME + " where "
							+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_SN
							+ "=? and " + COLUMN_DEV_MAC + "=?",
							new String[] { username, dev_sn, dev_mac });

			if (c.getCount() != 0) {
				DeviceDom dom = null;
				if (c.moveToFirst()) {
					// The loop reads every matching row and keeps the last one. If more than one
					// row shares these keys, the last row in cursor order is returned.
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

	public DeviceDom getDevice(String username, String dev_sn) {
		// Matches on user and serial only. When rows differ just by MAC, the last one read is
		// returned.
		if (username != null && dev_sn != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_SN + "=?",
					new String[] { username, dev_sn });

			if (c.getCount() != 0) {
				DeviceDom dom = null;
				if (c.moveToFirst()) {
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
	 * 查找用户下面的多个设备.by dev_sn
	 * 
	 * @param username
	 * @param dev_sn
	 * @return
	 */
	public ArrayList<DeviceDom> getDeviceList(String username, String dev_sn) {
		if (username != null && dev_sn != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_SN + "=?",
					new String[] { username, dev_sn });

			if (c.getCount() != 0) {
				// Unlike getDeviceList(username), this list is created before moveToFirst, but
				// null is still returned when the count is zero.
				ArrayList<DeviceDom> dev = new ArrayList<DeviceDom>();
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						DeviceDom device = getDeviceByCursor(c);
						dev.add(device);
						c.moveToNext();
					}
				}

				c.close();
				return dev;
			}
			c.close();
		}
		return null;
	}

	/**
	 * 查找用户下面的一个设备.by dev_mac
	 * 
	 * @param username
	 * @param dev_mac
	 * @return
	 */
	public DeviceDom getDeviceByMac(String username, String dev_mac) {
		if (username != null && dev_mac != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// Matches on user and MAC only. As in getDevice, the last matching row is the one
			// returned.
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_MAC + "=?",
					new String[] { username, dev_mac });

			if (c.getCount() != 0) {
				DeviceDom dom = null;
				if (c.moveToFirst()) {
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
	 * Mac地址是否存在
	 * 
	 * @param username
	 * @param dev_mac
	 * @return
	 */
	public boolean isExist(String username, String dev_mac) {
		if (username != null && dev_mac != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// Existence is judged by user and MAC alone. The serial number plays no part, and null
			// arguments give false without a query.
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_DEV_MAC + "=?",
					new String[] { username, dev_mac });
			if (c.getCount() == 0) {
				c.close();
				return false;
			}
			c.close();
			return true;
		}

		return false;
	}

	/** 通过游标获取设备 */
	private DeviceDom getDeviceByCursor(Cursor c) {
		// Reads each column by name, so it needs a "select *" cursor already placed on a row.
		// Integer columns go through getInt and text columns through getString.
		DeviceDom device = new DeviceDom();
		device.setUsername(c.getString(c.getColumnIndex(COLUMN_USERNAME)));
		device.setDevType(c.getInt(c.getColumnIndex(COLUMN_DEV_TYPE)));
		device.setDevRes(c.getInt(c.getColumnIndex(COLUMN_DEV_RES)));
		device.setDevResPhone(c.getString(c.getColumnIndex(COLUMN_DEV_RES_PHONE)));
		device.setPrivilege(c.getInt(c.getColumnIndex(COLUMN_DEV_PRIVILEGE)));
		device.setDevSn(c.getString(c.getColumnIndex(COLUMN_DEV_SN)));
		device.setDevMac(c.getString(c.getColumnIndex(COLUMN_DEV_MAC)));
		device.setDevName(c.getString(c.getColumnIndex(COLUMN_DEV_NAME)));
		device.setDevPassword(c.getString(c.getColumnIndex(COLUMN_DEV_PASSWORD)));
		device.setDevManagerPWD(c.getString(c.getColumnIndex(COLUMN_DEV_MANAGER_PWD)));
		device.setStartDate(c.getString(c.getColumnIndex(COLUMN_START_DATE)));
		device.setEndDate(c.getString(c.getColumnIndex(COLUMN_END_DATE)));
		device.setUseCount(c.getInt(c.getColumnIndex(COLUMN_USE_COUNT)));
		device.setOpenDistance(c.getInt(c.getColumnIndex(COLUMN_OPEN_DISTANCCE)));
		// The valid_type column fills the verified property, the reverse of the mapping in
		// getContentValues.
		device.setVerified(c.getInt(c.getColumnIndex(COLUMN_VALID_TYPE)));
		device.setOpenType(c.getInt(c.getColumnIndex(COLUMN_OPEN_TYPE)));
		device.setSupportFun(c.getInt(c.getColumnIndex(COLUMN_SUPPORT_FUN)));
		device.setSupportWifi(c.getInt(c.getColumnIndex(COLUMN_SUPPORT_WIFI)));
		device.setCardno(c.getString(c.getColumnIndex(COLUMN_CARDNO)));
		device.setReaderSn(c.getString(c.getColumnIndex(COLUMN_READER_SN)));
		device.setDevId(c.getInt(c.getColumnIndex(COLUMN_DEV_ID)));
		device.setBackUp(c.getInt(c.getColumnIndex(COLUMN_BACK_UP)));
		device.setEnable(c.getInt(c.getColumnIndex(COLUMN_ENABLE)));
		device.setFunction(c.getString(c.getColumnIndex(COLUMN_DEV_FUNCTION)));
		device.setDoor_no(c.getInt(c.getColumnIndex(COLUMN_DOOR_NO)));
		device.setDbname_company(c.getString(c.getColumnIndex(COLUMN_DBNAME_COMPANY)));
		device.setEkey(c.getString(c.getColumnIndex(COLUMN_EKEY)));
		return device;
	}

	/** 获取设备内容值 */
	private ContentValues getContentValues(DeviceDom device) {
		// Builds the full column set for insert or update. The key columns username, dev_mac and
		// dev_sn are always included, so an update rewrites them with the same values it matched
		// on.
		ContentValues values = new ContentValues();
		values.put(COLUMN_USERNAME, device.getUsername());
		values.put(COLUMN_DEV_TYPE, device.getDevType());
		values.put(COLUMN_DEV_RES, device.getDevRes());
		values.put(COLUMN_DEV_RES_PHONE, device.getDevResPhone());
		values.put(COLUMN_DEV_PRIVILEGE, device.getPrivilege());
		values.put(COLUMN_DEV_MAC, device.getDevMac());
		values.put(COLUMN_DEV_SN, device.getDevSn());
		values.put(COLUMN_DEV_NAME, device.getDevName());
		values.put(COLUMN_DEV_PASSWORD, device.getDevPassword());
		values.put(COLUMN_DEV_MANAGER_PWD, device.getDevManagerPWD());
		values.put(COLUMN_START_DATE, device.getStartDate());
		values.put(COLUMN_END_DATE, device.getEndDate());
		values.put(COLUMN_USE_COUNT, device.getUseCount());
		values.put(COLUMN_OPEN_DISTANCCE, device.getOpenDistance());
		values.put(COLUMN_VALID_TYPE, device.getVerified());
		values.put(COLUMN_OPEN_TYPE, device.getOpenType());
		values.put(COLUMN_SUPPORT_FUN, device.getSupportFun());
		values.put(COLUMN_SUPPORT_WIFI, device.getSupportWifi());
		values.put(COLUMN_DEV_ID, device.getDevId());
		values.put(COLUMN_READER_SN, device.getReaderSn());
		values.put(COLUMN_CARDNO, device.getCardno());
		values.put(COLUMN_BACK_UP, device.getBackUp());
		values.put(COLUMN_DEV_FUNCTION, device.getFunction());
		values.put(COLUMN_EKEY, device.getEkey());

		// device.getDbname_company() 没有值，不更新分库
		String start_date = device.getStartDate();
		// A null or empty company is left out, so an update keeps the stored company and an insert
		// leaves that column at its table default.
		if (device.getDbname_company() != null
				&& device.getDbname_company().length() > 0) {
			values.put(COLUMN_DBNAME_COMPANY, device.getDbname_company());
		}

		// Only the lower bound is checked here. For example -2 is skipped, while 500 is written,
		// unlike the -1 to 255 range in updateDevice.
		if (device.getDoor_no() >= -1) {
			values.put(COLUMN_DOOR_NO, device.getDoor_no());
		}

		// 没有起止日期时设为不可用
		String end_date = device.getEndDate();
		// The stored enable flag follows the device only when both dates are non-empty. For
		// example start "x" with end "" stores 0 even if getEnable() returns 1.
		if (start_date == null || end_date == null || start_date.isEmpty()
				|| end_date.isEmpty()) {
            values.put(COLUMN_ENABLE, 0);
		} else {
			values.put(COLUMN_ENABLE, device.getEnable());
		}

		return values;
	}

}
