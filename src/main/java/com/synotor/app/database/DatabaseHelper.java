/*
 * Creates and migrates a local SQLite database file of eight tables holding user settings,
 * devices, messages, open records, device system info, sent keys, user cards and intercom devices.
 * Callers get one shared helper through getInstance. The first getWritableDatabase call on it
 * makes the platform run onCreate for a new file, or onUpgrade for an older version number.
 * onUpgrade walks each version step from the stored version to DATABASE_VERSION, and many steps
 * drop and recreate tables rather than carry rows over. closeDB closes the connection and clears
 * the shared helper, so the next getInstance builds a new one.
 */
package com.synotor.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synotor.app.MyApplication;
import com.synotor.utils.MyLog;

/**
 * Holds one process-wide instance in a static field; onCreate and onUpgrade both use the SQL
 * strings below, so changing a string changes what both of them create.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "doormaster.db";
	/**
	 * Raising this makes onUpgrade run the cases from the stored version up to one below the new
	 * value; going from 14 to 15 runs only case 14, so a new version needs a matching case or its
	 * step does nothing through default.
	 */
	private static final int DATABASE_VERSION = 15;
	/**
	 * Set lazily by getInstance and cleared by closeDB.
	 */
	private static DatabaseHelper instance;
	// users table
	private static final String USER_INFO_TABLE = "create table if not exists user_info("
			+ " client_id TEXT,"
			+ " username TEXT,"
			+ " nickname TEXT,"
			+ " password TEXT,"
			+ " identity TEXT,"
			+ " MD5 INTEGER,"
			+ " shake_button INTEGER,"
			+ " shake_distance INTEGER,"
			+ " auto_distance INTEGER,"
			+ " auto_open INTEGER,"
			+ " server_ip TEXT,"
			+ " server_port TEXT,"
			+ " wifi_name TEXT,"
			+ " wifi_pswd TEXT,"
			+ " cardno TEXT"
			+ " );";

	/**
	 * Every table string uses create table if not exists, so running one against an existing table
	 * leaves that table and its rows untouched; onUpgrade case 6 and case 14 rely on this.
	 */
	private static final String DEVICEDATA = "create table if not exists devinfo("
			+ " username TEXT,"
			+ " dev_type INTEGER,"
			+ "dev_res INTEGER,"
			+ " dev_res_phone TEXT,"
			+ " privilege INTEGER,"
			+ " dev_mac TEXT,"
			+ " dev_sn TEXT,"
			+ " dev_name TEXT,"
			+ " dev_password TEXT,"
			+ " super_manager_pwd TEXT,"
			+ " start_date TEXT,"
			+ " end_date TEXT,"
			+ " use_count INTEGER,"
			+ " open_distance INTEGER,"
			+ " valid_type INTEGER,"
			+ " open_type INTEGER,"
			+ " support_fun INTEGER,"
			+ " support_wifi INTEGER,"
			+ " dbname_company TEXT,"
			+ " door_no INTEGER,"
			+ " e_key TEXT" // etoken
			+ ", cardno INTEGER"
			+ ", reader_sn TEXT"
			+ ", back_up INTEGER"
			+ ", enable INTEGER"
			+ ", function TEXT"
			+ ", dev_id INTEGER"
			+ " );";

	private static final String MESSAGEDATA = "create table if not exists message("
			+ " username TEXT,"
			+ " id INTEGER,"
			+ " sender TEXT,"
			+ " sender_time TEXT,"
			+ " msg_image_type INTEGER,"
			+ " msg_image_content TEXT,"
			+ " content TEXT," + " door_no TEXT," + " read INTEGER );";

	/**
	 * The only table with a key; id INTEGER PRIMARY KEY aliases the rowid, so an insert without an
	 * id gets the next value automatically.
	 */
	private static final String OPENRECORD = "create table if not exists record("
			+ " id INTEGER PRIMARY KEY,"
			+ " dev_mac TEXT,"
			+ " dev_name TEXT,"
			+ " dev_sn TEXT,"
			+ " upload_state INTEGER,"
			+ " event_time TEXT,"
			+ " action_time INTEGER,"
			+ " op_time INTEGER,"
			+ " op_ret INTEGER,"
			+ " op_user TEXT );";

	private static final String DEVICE_SYSTEM_INFO = "create table if not exists device_system_info("
			+ " username TEXT,"
			+ " dev_mac TEXT,"
			+ " wiegand INTEGER,"
			+ " open_delay INTEGER,"
			+ " reg_card_num INTEGER,"
			+ " reg_phone_num INTEGER,"
			+ " control_way INTEGER,"
			+ " max_container INTEGER,"
			+ " version INTEGER );";
	
	/**
	 * Column order matters here because onUpgrade case 8 copies rows with a positional select, so
	 * the fifth column must stay desription and the others must keep their order.
	 */
	private static final String SENDKEY_DATA = "create table if not exists sendkey_record("
			+ " sender TEXT,"
			+ " dev_mac TEXT,"
			+ " receiver TEXT,"
			+ " limit_time TEXT,"
			+ " desription TEXT,"
			+ " send_time TEXT );";
	
	private static final String RES_USERS_CARD = "create table if not exists res_users_card("
			+ " username TEXT,"
			+ " dbname_company TEXT,"
			+ " section_key TEXT,"
			+ " section INTEGER,"
			+ " cardno TEXT );";

	private static final String INTERCOM_DEVICE_DATA = "create table if not exists intercomdeviceinfo("
			+ " username TEXT,"
			+ " dev_sn TEXT,"
			+ " dev_name TEXT,"
			+ " dev_mac TEXT,"
			+ " start_date TEXT,"
			+ " end_date TEXT,"
			+ " enable INTEGER );";


	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Wraps the application context so the helper does not keep the caller's context; later calls
	 * ignore their argument and return the stored instance.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Runs only on a fresh install, which goes straight to the current schema with all eight
	 * tables and never passes through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		MyLog.debug("db version: " + db.getVersion());
		db.execSQL(USER_INFO_TABLE);
		db.execSQL(DEVICEDATA);
		db.execSQL(OPENRECORD);
		db.execSQL(MESSAGEDATA);
		db.execSQL(DEVICE_SYSTEM_INFO);
		db.execSQL(SENDKEY_DATA);
		db.execSQL(RES_USERS_CARD);
		db.execSQL(INTERCOM_DEVICE_DATA);
		MyLog.debug(db.getPath());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.debug("db new Version" + Integer.toString(newVersion)
				+ " old version: " + Integer.toString(oldVersion));
		// Runs one switch pass per version step. For example, from 12 to 15, i takes 12, 13 and
		// 14: case 12 runs and falls into 11, then case 13 runs through 12 and 11 again, then case
		// 14 adds the intercom table. Versions below 4, and any step not listed, reach default and
		// do nothing.
		for (int i = oldVersion; i < newVersion; ++i) {
			// cases without a break fall through into the following ones
			switch (i) {
			// Discards all user, device, message, record and system-info rows and clears the
			// stored client id, leaving those five tables empty with the current columns.
			case 4:
				MyApplication.getInstance().setClientId(null);
				db.execSQL("drop table if exists '" + "user_info" + "'");
				db.execSQL("drop table if exists '" + "devinfo" + "'");
				db.execSQL("drop table if exists '" + "message" + "'");
				db.execSQL("drop table if exists '" + "record" + "'");
				db.execSQL("drop table if exists '" + "device_system_info" + "'");
				db.execSQL(USER_INFO_TABLE);
				db.execSQL(DEVICEDATA);
				db.execSQL(OPENRECORD);
				db.execSQL(MESSAGEDATA);
				db.execSQL(DEVICE_SYSTEM_INFO);
				break;
			case 9:
			{
				// Renames the table instead of dropping it so existing rows survive; only the
				// seven listed columns are copied, and every other user_info column starts as
				// NULL.
				db.execSQL("alter table user_info" + " rename to temp_user;");
				db.execSQL(USER_INFO_TABLE);
				String INSERT_USERDATA = "insert into user_info"
						+ " (client_id, cardno, MD5, username, nickname, password, shake_button)"
						+ " select" + " client_id," + " cardno," + " MD5,username,nickname,password,shake_button"
						+ " from temp_user";
				db.execSQL(INSERT_USERDATA);
				db.execSQL("drop table temp_user");
			}
			// Keeps the send-key rows across the rebuild. The empty string fills the new desription
			// column.
			case 8:
				MyLog.debug("alter");
				db.execSQL("alter table " + "sendkey_record"
						+ " rename to _temp_sendkey;");
				db.execSQL(SENDKEY_DATA);
				MyLog.debug("insert");
				String INSERT_DATA = "insert into " + "sendkey_record"
						+ " select sender, dev_mac, receiver, limit_time, \"\", send_time"
						+ " from _temp_sendkey";
				db.execSQL(INSERT_DATA);
				MyLog.debug("drop");
				db.execSQL("drop table _temp_sendkey");
			// Replaces the device table with the current columns, and its rows are lost.
			case 7:
				db.execSQL("drop table if exists '" + "devinfo" + "'");
				db.execSQL(DEVICEDATA);
			case 6:
				// Creates the send-key table only if it does not yet exist; an existing one is
				// left as it is.
				db.execSQL(SENDKEY_DATA);
			case 5:
				// Reached directly or by falling through from cases 9, 8, 7 and 6. It clears the
				// client id, rebuilds the five core tables empty, then stops at break.
				MyApplication.getInstance().setClientId(null);
				db.execSQL("drop table if exists '" + "user_info" + "'");
				db.execSQL("drop table if exists '" + "devinfo" + "'");
				db.execSQL("drop table if exists '" + "message" + "'");
				db.execSQL("drop table if exists '" + "record" + "'");
				db.execSQL("drop table if exists '" + "device_system_info" + "'");
				db.execSQL(USER_INFO_TABLE);
				db.execSQL(DEVICEDATA);
				db.execSQL(OPENRECORD);
				db.execSQL(MESSAGEDATA);
				db.execSQL(DEVICE_SYSTEM_INFO);
				break;
			case 10:
				MyApplication.getInstance().setClientId(null);
				db.execSQL("drop table if exists '" + "user_info" + "'");
				db.execSQL("drop table if exists '" + "devinfo" + "'");
				db.execSQL("drop table if exists '" + "message" + "'");
				db.execSQL("drop table if exists '" + "record" + "'");
				db.execSQL("drop table if exists '" + "device_system_info" + "'");
				db.execSQL(USER_INFO_TABLE);
				db.execSQL(DEVICEDATA);
				db.execSQL(OPENRECORD);
				db.execSQL(MESSAGEDATA);
				db.execSQL(DEVICE_SYSTEM_INFO);
				MyLog.debug("database version code : " + 10);
				break;
			case 13: 
				// Sets the login flag to false and recreates user_info empty, then falls through
				// to cases 12 and 11, which rebuild the tables again.
				MyApplication.getInstance().setCompleteLogin(false);
				db.execSQL("drop table if exists '" + "user_info" + "'");
				db.execSQL(USER_INFO_TABLE);
				MyLog.debug("database version code : " + 13);
			case 12:
				// Drops and recreates seven tables, including the send-key and card records, then
				// falls into case 11, which clears the client id and rebuilds the five core tables
				// a second time.
				MyApplication.getInstance().setCompleteLogin(false);
				db.execSQL("drop table if exists '" + "user_info" + "'");
				db.execSQL("drop table if exists '" + "devinfo" + "'");
				db.execSQL("drop table if exists '" + "message" + "'");
				db.execSQL("drop table if exists '" + "record" + "'");
				db.execSQL("drop table if exists '" + "device_system_info" + "'");
				db.execSQL("drop table if exists '" + "sendkey_record" + "'");
				db.execSQL("drop table if exists '" + "res_users_card" + "'");
				db.execSQL(USER_INFO_TABLE);
				db.execSQL(DEVICEDATA);
				db.execSQL(OPENRECORD);
				db.execSQL(MESSAGEDATA);
				db.execSQL(DEVICE_SYSTEM_INFO);
				db.execSQL(SENDKEY_DATA);
				db.execSQL(RES_USERS_CARD);
				MyLog.debug("database version code : " + 12);
			case 11:
				MyApplication.getInstance().setClientId(null);
				db.execSQL("drop table if exists '" + "user_info" + "'");
				db.execSQL("drop table if exists '" + "devinfo" + "'");
				db.execSQL("drop table if exists '" + "message" + "'");
				db.execSQL("drop table if exists '" + "record" + "'");
				db.execSQL("drop table if exists '" + "device_system_info" + "'");
				db.execSQL(USER_INFO_TABLE);
				db.execSQL(DEVICEDATA);
				db.execSQL(OPENRECORD);
				db.execSQL(MESSAGEDATA);
				db.execSQL(DEVICE_SYSTEM_INFO);
				MyLog.debug("database version code : " + 11);
				break;
			// Adds the intercom device table; no existing table changes.
			case 14:
				db.execSQL(INTERCOM_DEVICE_DATA);
				break;
			default:
				break;
			}
		}
	}

	// Returns whether a table with the given name exists
	public boolean tabIsExist(String tabName) {
		// Returns false for null input or when the query throws; the name is trimmed before
		// matching, so surrounding spaces are ignored.
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		try {
			// Opening the writable database here can itself trigger onCreate or onUpgrade if the
			// file is new or older.
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =?;";
			// count(*) always yields exactly one row, so moveToNext succeeds and the count alone
			// decides the result; binding the name as a parameter keeps it out of the SQL text.
			Cursor cursor = db.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			MyLog.debug(e.getMessage());
		}
		return result;
	}

	/**
	 * Close database
	 */
	public void closeDB() {
		// Acts only when a helper exists; afterwards getInstance builds a fresh helper.
		if (null != instance) {
			try {
				// getWritableDatabase returns the open connection, opening one first if needed,
				// before it is closed.
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}
}
