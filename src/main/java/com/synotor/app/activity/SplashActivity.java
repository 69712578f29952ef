/*
 * Shows a portrait splash image, then picks the next screen on a background thread. When
 * FunctionUtils.online is false, it saves a fixed user record, sets the client id and user name on
 * the application, and opens MainActivity. Otherwise it opens the database only to log its
 * version. It then goes to LoginActivity when no client id is stored, or schedules timer alarms
 * and goes to MainActivity. Each path finishes the splash.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ImageView;

import com.synotor.app.MyApplication;
import com.synotor.app.database.DatabaseHelper;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.UserDom;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.FunctionUtils;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

public class SplashActivity extends Activity {

	public static final String NO_CLIENT_ID = "out";
	public ImageView iv_splash;
	/**
	 * Compared against the time scheduleAlarms took; any cost under 2000 ms leads to a 1000 ms
	 * pause.
	 */
	private static final int sleepTime = 2000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 如果Activity被带到前台，说明之前已开启过，直接结束
		// 这样就可以确保这个Activity不会再重复开启了
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// Finishing inside onCreate makes Android go straight to onDestroy, so onStart and its
			// thread never run for this duplicate launch.
			finish();
		} else {
			// 如果没有开启过Activity才会设置布局等操作。
			setContentView(R.layout.inteligoo_activity_splash);

			iv_splash = (ImageView) findViewById(R.id.iv_splash);
			iv_splash.setImageResource(ContentUtils.getSplashResource());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs off the UI thread so the sleeps and the database open do not block it;
		// startActivity and finish are called from this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!FunctionUtils.online) {
					UserData ud = new UserData(MyApplication.getInstance());
					UserDom record = new UserDom();
					record.setUserName("12345678910");
					record.setClientID("123465");
					record.setNickName("test");
					record.setPassWord("123456");
					ud.saveUserData(record);
					MyApplication.getInstance().setClientId("123");
					MyApplication.getInstance().setUserName(record.getUserName());
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
					finish();
				} else {
					DatabaseHelper dbHelper = DatabaseHelper
							.getInstance(MyApplication.getInstance());
					SQLiteDatabase db = dbHelper.getReadableDatabase();
					int cu_version = db.getVersion();
					MyLog.debug("current version:" + cu_version);
					String client_id = MyApplication.getInstance().getClientId();
					// A null client id means no stored session; after a one-second pause the login
					// screen opens.
					if (client_id == null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						startActivity(new Intent(SplashActivity.this, LoginActivity.class));
						finish();
					} else {
						long start = System.currentTimeMillis();
						TimerMsgReceiver.scheduleAlarms(getApplicationContext(),
								"com.synotor.activity.TimerMsgReceiver.START");
						long costTime = System.currentTimeMillis() - start;
						// For example, scheduling that took 300 ms gives 2000 - 300 > 0, so the
						// thread sleeps 1000 ms.
						if ((sleepTime - costTime) > 0) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						startActivity(new Intent(SplashActivity.this, MainActivity.class));
						finish();
					}
				}
			}
		}).start();
	}
}
