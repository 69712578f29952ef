/*
 * Reads and writes the user_info table, one row per username. saveUserData inserts the user or
 * updates the login fields, and it sets MD5 to UserDom.MD5_NO on every save. The shake and
 * auto-open switches and the distances are written only when the row is first inserted. getUser
 * maps a row back to a UserDom. Each switch has its own getter and setter, which all go through
 * isOn and setSwitch and differ only in column and on-value.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.UserDom;
import com.synotor.utils.MyLog;

/**
 * 用户信息表操作类，记录按 username 查找。shake_button 存 UserDom.SHAKE_ON/SHAKE_OFF，auto_open 存 1 (开) / 0 (关)。
 */
public class UserData {

	public static final String TABLE_NAME = "user_info";
	public static final String COLUMN_CLIENT_ID = "client_id";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_NICKNAME = "nickname";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_IDENTITY = "identity";
	public static final String COLUMN_MD5 = "MD5";
	public static final String COLUMN_SHAKE_BUTTON = "shake_button";
	public static final String COLUMN_SHAKE_DISTANCE = "shake_distance";
	public static final String COLUMN_AUTO_DISTANCE = "auto_distance";
	public static final String COLUMN_AUTO_OPEN = "auto_open";

	private DatabaseHelper doormasterHelper;

	public UserData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * 保存用户：已有该用户名时只更新登录信息，摇一摇和自动开门的开关保持不变。
	 */
	public synchronized void saveUserData(UserDom user) {
		MyLog.Assert(user != null);
		if (user == null || user.getUserName() == null) {
			return;
		}
		// Because the method is synchronized, two saves through the same UserData instance cannot
		// both see no row and insert twice.
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=?", new String[] { user.getUserName() });
			ContentValues values = new ContentValues();
			values.put(COLUMN_USERNAME, user.getUserName());
			values.put(COLUMN_CLIENT_ID, user.getClientID());
			values.put(COLUMN_NICKNAME, user.getNickName());
			values.put(COLUMN_PASSWORD, user.getPassWord());
			values.put(COLUMN_IDENTITY, user.getIdentity());
			// Every save, insert or update, resets MD5 to UserDom.MD5_NO.
			values.put(COLUMN_MD5, UserDom.MD5_NO);
			// First save: the switches and distances come from the user, except auto_open, which
			// always starts at 0 (off).
			if (c.getCount() == 0) {
				values.put(COLUMN_SHAKE_BUTTON, user.isShake_button() ? UserDom.SHAKE_ON : UserDom.SHAKE_OFF);
				values.put(COLUMN_SHAKE_DISTANCE, user.getShake_distance());
				values.put(COLUMN_AUTO_DISTANCE, user.getAuto_distance());
				values.put(COLUMN_AUTO_OPEN, 0);
				db.insert(TABLE_NAME, null, values);
			} else {
				// An existing row keeps its shake_button, distances and auto_open, because values
				// does not hold them.
				db.update(TABLE_NAME, values, COLUMN_USERNAME + "=?",
						new String[] { user.getUserName() });
			}
			c.close();
		}
	}

	/**
	 * Returns null for a null username or an unknown user; auto_open is not loaded here and must
	 * be read through getAutoButton.
	 */
	public UserDom getUser(String username) {
		UserDom user = null;
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=?", new String[] { username });
			if (c.moveToFirst()) {
				user = new UserDom();
				user.setUserName(c.getString(c.getColumnIndex(COLUMN_USERNAME)));
				user.setClientID(c.getString(c.getColumnIndex(COLUMN_CLIENT_ID)));
				user.setNickName(c.getString(c.getColumnIndex(COLUMN_NICKNAME)));
				user.setPassWord(c.getString(c.getColumnIndex(COLUMN_PASSWORD)));
				user.setIdentity(c.getString(c.getColumnIndex(COLUMN_IDENTITY)));
				int shake = c.getColumnIndex(COLUMN_SHAKE_BUTTON);
				// A NULL shake_button reads as off, the same rule isOn applies.
				user.setShake_button(!c.isNull(shake) && c.getInt(shake) == UserDom.SHAKE_ON);
				user.setShake_distance(c.getInt(c.getColumnIndex(COLUMN_SHAKE_DISTANCE)));
				user.setAuto_distance(c.getInt(c.getColumnIndex(COLUMN_AUTO_DISTANCE)));
			}
			c.close();
		}
		return user;
	}

	/** 摇一摇开关，用户不存在时为 false */
	public boolean getShakeButton(String username) {
		return isOn(username, COLUMN_SHAKE_BUTTON, UserDom.SHAKE_ON);
	}

	/** 自动开门开关，用户不存在时为 false */
	public boolean getAutoButton(String username) {
		return isOn(username, COLUMN_AUTO_OPEN, 1);
	}

	public void setShakeButton(String username, boolean isOn) {
		setSwitch(username, COLUMN_SHAKE_BUTTON, isOn ? UserDom.SHAKE_ON : UserDom.SHAKE_OFF);
	}

	public void setAutoButton(String username, boolean isOn) {
		setSwitch(username, COLUMN_AUTO_OPEN, isOn ? 1 : 0);
	}

	// A switch column holds onValue when on; a missing user or an empty column is off.
	private boolean isOn(String username, String column, int onValue) {
		boolean on = false;
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// Only the asked-for column is selected, so it is always index 0. For example, with
			// auto_open stored as 1, getAutoButton returns true; a stored 0 or NULL returns false.
			Cursor c = db.rawQuery("select " + column + " from " + TABLE_NAME
					+ " where " + COLUMN_USERNAME + "=?", new String[] { username });
			if (c.moveToFirst() && !c.isNull(0)) {
				on = c.getInt(0) == onValue;
			}
			c.close();
		}
		return on;
	}

	/**
	 * This only updates an existing row, so for an unknown user nothing changes and no row is
	 * created, and the getters keep returning false.
	 */
	private void setSwitch(String username, String column, int value) {
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(column, value);
			db.update(TABLE_NAME, values, COLUMN_USERNAME + "=?", new String[] { username });
		}
	}
}
