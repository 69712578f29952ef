/*
 * Application subclass that keeps itself in a static field so any class can reach the app context
 * and the shared MyPreferences; its getters and setters forward to those preferences. onCreate
 * sets the static instance and preferences first, then installs the crash handler, registers an
 * activity lifecycle listener and initializes ShareSDK. The listener counts started activities in
 * the static count. It starts ShakeOpenService when the first activity starts and stops it when
 * the last one stops, in both cases only if the stored user's shake setting in UserData is on.
 */
package com.synotor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.sharesdk.framework.ShareSDK;

import com.synotor.app.database.UserData;
import com.synotor.app.services.ShakeOpenService;
import com.synotor.utils.CrashHandler;
import com.synotor.utils.MyLog;
import com.synotor.utils.MyPreferences;

public class MyApplication extends Application {

	// 使用单例模式来做
	private static MyApplication instance;
	/**
	 * Same object as instance, held as a Context for MyPreferences.
	 */
	private static Context applicationContext;

	/**
	 * Null until onCreate runs, so every accessor below throws NullPointerException if it is
	 * called earlier.
	 */
	public static MyPreferences mPreferences;

	// 用来设置打开或者关闭当前APP
	public static int count = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// These are set before anything else so that getInstance() works for the rest of onCreate
		// and for any code those calls reach.
		applicationContext = this;
		instance = this;

		// Must be created before the lifecycle listener is registered, because its callbacks call
		// getUserName, which reads mPreferences.
		mPreferences = MyPreferences.getPreferences(applicationContext);

		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());

		createApplicationLifeCallback();

		ShareSDK.initSDK(this);

	}

	/****
	 * 应用生命周期监听
	 ***/
	private void createApplicationLifeCallback () {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped (Activity activity) {
				// count is decremented before the check, so it reaches 0 only when the last
				// started activity stops. When one activity opens another, the new one starts
				// before the old one stops, so count stays above 0 and the service keeps running.
				count--;
				if (count == 0) {

					UserData dao = new UserData(MyApplication.this);
					String userName = MyApplication.getInstance().getUserName();
					// With no stored user name, the shake setting is not looked up and the service
					// is left alone.
					if (userName != null) {
						// The shake setting is read again here rather than remembered from the
						// start, so the service is stopped only if the setting is on at this
						// moment.
						if (dao.getShakeButton(userName)) {
							Intent mShakeService = new Intent(MyApplication.this,
									ShakeOpenService.class);
							stopService(mShakeService);

						}
					}
				}

			}

			@Override
			public void onActivityStarted (Activity activity) {
				// Checked before the increment, so the service starts only on the 0 to 1
				// transition. For example, starting A (0 to 1) starts it, starting B on top (1 to
				// 2) does not, and it stops once both A and B have stopped.
				if (count == 0) {
					UserData dao = new UserData(MyApplication.this);
					String userName = MyApplication.getInstance().getUserName();
					if (userName != null) {
						if (dao.getShakeButton(userName)) {
							Intent mShakeService = new Intent(MyApplication.this,
									ShakeOpenService.class);
							startService(mShakeService);

						}
					}

				}
				count++;
			}

			@Override
			public void onActivitySaveInstanceState (Activity activity,
			                                         Bundle outState) {

			}

			@Override
			public void onActivityResumed (Activity activity) {
			}

			@Override
			public void onActivityPaused (Activity activity) {
			}

			@Override
			public void onActivityDestroyed (Activity activity) {
			}

			@Override
			public void onActivityCreated (Activity activity,
			                               Bundle savedInstanceState) {
			}
		});
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static MyApplication getInstance () {
		return instance;
	}

	public void setClientId (String clientId) {
		mPreferences.setClientId(clientId);
	}

	public String getClientId () {
		return mPreferences.getClientId();
	}

	public String getLastDevName () {
		return mPreferences.getLastDevName();
	}

	/**
	 * Returns whatever MyPreferences reports for the write, as the other boolean setters here also
	 * do.
	 */
	public boolean setAutoDistance (int auto_distance) {
		return mPreferences.setAutoDistance(auto_distance);
	}

	public int getAutoDistance () {
		return mPreferences.getAutoDistance();
	}

	public boolean setShakeDistance (int shake_distance) {
		return mPreferences.setShakeDistance(shake_distance);
	}

	public int getShakeDistance () {
		return mPreferences.getShakeDistance();
	}

	public boolean setAutoOpenTime (int auto_open_time) {
		return mPreferences.setAutoOpenTime(auto_open_time);
	}

	public int getAutoOpenTime () {
		return mPreferences.getAutoOpenTime();
	}

	public void setLastDevName (String last_dev_name) {
		mPreferences.setLastDevName(last_dev_name);
	}

	public void setCompleteLogin (boolean complete_login) {
		mPreferences.setCompleteLogin(complete_login);
	}

	public boolean getCompleteLogin () {
		return mPreferences.getCompleteLogin();
	}

	public void setUserName (String userName) {
		mPreferences.setUserName(userName);
	}

	public String getUserName () {
		return mPreferences.getUserName();
	}

	public void setNickName (String userNickName) {
		// Both assertions run before the value is stored; the second calls length(), so it relies
		// on the first having rejected null.
		MyLog.Assert(userNickName != null);
		MyLog.Assert(userNickName.length() != 0);
		mPreferences.setNickName(userNickName);
	}

	public String getNickName () {
		return mPreferences.getNickName();
	}

	public void setUploadOpenEvent (int is_upload) {
		mPreferences.setUploadOpenEvent(is_upload);
	}

	public int getUploadOpenEvent () {
		return mPreferences.getUploadOpenEvent();
	}

	public void setRestTime (boolean rest_time) {
		mPreferences.setRestTime(rest_time);
	}

	/**
	 * Declared as Boolean, so a caller that unboxes the result relies on MyPreferences not
	 * returning null.
	 */
	public Boolean getRestTime () {
		return mPreferences.getRestTime();
	}

	public void setRestTimeStart (String time) {
		mPreferences.setRestTimeStart(time);
	}

	public String getRestTimeStart () {
		return mPreferences.getRestTimeStart();
	}

	public void setRestTimeEnd (String time) {
		mPreferences.setRestTimeEnd(time);
	}

	public String getRestTimeEnd () {
		return mPreferences.getRestTimeEnd();
	}

	public void setServerUrl (String url) {
		// Same checks as setNickName: the address must be non-null and non-empty before it is
		// stored.
		MyLog.Assert(url != null);
		MyLog.Assert(url.length() != 0);
		mPreferences.setServerUrl(url);
	}

	public String getServerUrl () {
		return mPreferences.getServerUrl();
	}

}
