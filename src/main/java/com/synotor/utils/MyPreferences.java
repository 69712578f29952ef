/*
 * Keeps the app's settings (account names, client id, distances, timings, rest-time window, server
 * URL) in one private SharedPreferences file behind a single shared instance. getPreferences must
 * be called first: it builds the instance, which opens the file and one editor that every setter
 * reuses. Each setter puts one key and commits at once. Each getter reads straight from the file
 * and falls back to a fixed default when the key has never been written.
 */
package com.synotor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.synotor.app.Constants;

public class MyPreferences {

	/**
	 * Both the preferences handle and its editor are static, so every caller shares them; the
	 * constructor is the only place that sets them.
	 */
	private static SharedPreferences m_SharedPreferences;
	private static SharedPreferences.Editor editor;
	private static MyPreferences myPreferences;
	/**
	 * The name of the preferences file, opened in MODE_PRIVATE so other apps can't read it.
	 */
	private static final String PRE_FILE = "save_pre_info";

	private static String SHARED_CLIENT_ID = "shared_client_id";
	private static String SHARED_USERNAME = "username";
	private static String SHARED_NICKNAME = "nickname";
	private static String SHARED_AUTO_UPLOAD_EVENT = "auto_upload_event";
	private static String SHARED_SHAKE_DOOR = "shared_shake_door";
	private static String SHARED_SHAKE_BUTTON_STATE = "shared_shake_button_state";
	private static String LAST_DEVICE_NAME = "last_device_name";
	private static String SHARED_COMPLETE_LOGIN = "shared_complete_login";

	private static String AUTO_DISTANCE = "auto_distance";
	private static String SHAKE_DISTANCE = "shake_distance";
	private static String AUTO_OPEN_TIME = "auto_open_time";

	private static String SHARED_SETTING_REST_TIME = "rest_time_state";
	private static String SHARED_SETTING_REST_TIME_START = "rest_time_start";
	private static String SHARED_SETTING_REST_TIME_END = "rest_time_end";
	private static String SHARED_SETTING_SERVER_URL = "server_url";

	private MyPreferences(Context ctx) {
		MyLog.Assert(ctx != null);
		m_SharedPreferences = ctx.getSharedPreferences(PRE_FILE,
				Context.MODE_PRIVATE);
		// A single editor is created here and reused by every setter; because each setter commits
		// right after its put, edits from separate calls are not batched together.
		editor = m_SharedPreferences.edit();
	}

	public static MyPreferences getPreferences(Context ctx) {
		MyLog.Assert(ctx != null);

		// Once the first call has built the instance, m_SharedPreferences stays non-null, so later
		// calls return that same instance and ignore the ctx they pass.
		if (m_SharedPreferences == null)
			myPreferences = new MyPreferences(ctx);
		return myPreferences;
	}

	/* 软锁客户端类ID */
	public void setClientId(String id) {
		editor.putString(SHARED_CLIENT_ID, id);
		// commit writes synchronously before returning; this setter drops its success flag.
		editor.commit();
	}

	public String getLastDevName(){
		 // Gives null until setLastDevName has stored a name.
		 return m_SharedPreferences.getString(LAST_DEVICE_NAME, null);
	}
	public void setLastDevName(String last_dev_name) {
		editor.putString(LAST_DEVICE_NAME, last_dev_name);
		editor.commit();
	}

	public String getClientId() {
		return m_SharedPreferences.getString(SHARED_CLIENT_ID, null);
	}

	public void setCompleteLogin(boolean login) {
		editor.putBoolean(SHARED_COMPLETE_LOGIN, login);
		editor.commit();
	}

	/* 蓝牙开门距离，负数 */
	public boolean setAutoDistance(int distance) {
		editor.putInt(AUTO_DISTANCE, distance);
		// Returns commit's result: true when the value reached storage, false when the write
		// failed.
		return editor.commit();
	}

	public int getAutoDistance() {
		// The stored value is meant to be negative; with nothing stored yet, this returns -75.
		return m_SharedPreferences.getInt(AUTO_DISTANCE, -75);

	}

	/* 摇一摇距离 */
	public boolean setShakeDistance(int distance) {
		editor.putInt(SHAKE_DISTANCE, distance);
		return editor.commit();
	}

	/* 自动开锁时间 */
	public boolean setAutoOpenTime(int openTime) {
		editor.putInt(AUTO_OPEN_TIME, openTime);

		return editor.commit();
	}

	public int getAutoOpenTime() {
		// With nothing stored yet, this returns 5.
		return m_SharedPreferences.getInt(AUTO_OPEN_TIME, 5);
	}

	/* 摇一摇距离 */
	public int getShakeDistance() {
		// Uses the same default, -75, as getAutoDistance, but under its own key, so the two
		// settings change independently.
		return m_SharedPreferences.getInt(SHAKE_DISTANCE, -75);
	}

	public boolean getCompleteLogin() {
		// Stays false until setCompleteLogin(true) has been committed.
		return m_SharedPreferences.getBoolean(SHARED_COMPLETE_LOGIN, false);
	}

	/* 用户名 */
	public void setUserName(String username) {
		editor.putString(SHARED_USERNAME, username);
		editor.commit();
	}

	public String getUserName() {
		return m_SharedPreferences.getString(SHARED_USERNAME, null);
	}

	/* 昵称 */
	public void setNickName(String nickname) {
		editor.putString(SHARED_NICKNAME, nickname);
		editor.commit();
	}

	public String getNickName() {
		return m_SharedPreferences.getString(SHARED_NICKNAME, null);
	}

	public void setUploadOpenEvent(int auto) {
		editor.putInt(SHARED_AUTO_UPLOAD_EVENT, auto);
		editor.commit();
	}

	public int getUploadOpenEvent() {
		// The flag is stored as an int, and 0 is returned when it was never set.
		return m_SharedPreferences.getInt(SHARED_AUTO_UPLOAD_EVENT, 0);
	}

	/* 手机摇动开门 */
	public String getShakeDoor() {
		// Gives null until setShakeDoor has stored a value.
		return m_SharedPreferences.getString(SHARED_SHAKE_DOOR, null);
	}

	public void setShakeDoor(String door) {
		editor.putString(SHARED_SHAKE_DOOR, door);
		editor.commit();
	}

	/* 摇一摇按钮状态 */
	public void setShakeButtonState(boolean state) {
		editor.putBoolean(SHARED_SHAKE_BUTTON_STATE, state);
		editor.commit();
	}

	public Boolean getShakeButtonState() {
		// getBoolean returns a primitive that is boxed into Boolean, so the result is never null
		// and is false by default.
		return m_SharedPreferences.getBoolean(SHARED_SHAKE_BUTTON_STATE, false);
	}

	/* 设置项 */
	/* 休息时间开关 */
	public void setRestTime(boolean state) {
		editor.putBoolean(SHARED_SETTING_REST_TIME, state);
		editor.commit();
	}

	public Boolean getRestTime() {
		// The rest-time switch defaults to off; the start and end times below are kept separately
		// as strings and return null until set.
		return m_SharedPreferences.getBoolean(SHARED_SETTING_REST_TIME, false);
	}

	/* 休息时间起始时间 */
	public void setRestTimeStart(String time) {
		editor.putString(SHARED_SETTING_REST_TIME_START, time);
		editor.commit();
	}

	public String getRestTimeStart() {
		return m_SharedPreferences.getString(SHARED_SETTING_REST_TIME_START,
				null);
	}

	/* 休息时间结束时间 */
	public void setRestTimeEnd(String time) {
		editor.putString(SHARED_SETTING_REST_TIME_END, time);
		editor.commit();
	}

	public String getRestTimeEnd() {
		return m_SharedPreferences.getString(SHARED_SETTING_REST_TIME_END,
				null);
	}

	/* 服务器地址 */
	public void setServerUrl(String url) {
		// The URL must be non-null. Until a URL has been stored the getter gives Constants.SERVER_URL.
		MyLog.Assert(url != null);
		editor.putString(SHARED_SETTING_SERVER_URL, url);
		editor.commit();
	}

	public String getServerUrl() {
		return m_SharedPreferences.getString(SHARED_SETTING_SERVER_URL, Constants.SERVER_URL);
	}
}
