/*
 * Checks where SplashActivity sends the app on start: to login when no client id is stored, and to
 * the main screen when a login has left a client id and user name. A third test writes a version 9
 * database by hand, with a stored login and the two old tables, and expects the start to upgrade
 * it and then open login.
 */
package com.synotor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.activity.LoginActivity;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends CloudTest {

	@Test
	public void withNoClientIdTheStartOpensLogin() throws Exception {
		AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		// The splash starts the next screen after a delay, so the test waits up to 5 seconds for
		// it.
		Intent next = AppRunner.nextStarted(5000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withAStoredClientIdTheStartOpensMain() throws Exception {
		// As a login leaves them.
		MyApplication.getInstance().setClientId("client1");
		MyApplication.getInstance().setUserName("13800000001");
		AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		Intent next = AppRunner.nextStarted(5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aVersion9DatabaseIsUpgradedAndTheStartOpensLogin() throws Exception {
		// As version 9 leaves a phone: a stored login and the two tables its upgrade copies.
		MyApplication.getInstance().setClientId("client1");
		MyApplication.getInstance().setUserName("13800000001");
		// Built with raw SQL in the old layout, one row in each table, so that opening it at a
		// newer version runs the app's upgrade.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("doormaster.db", 0, null);
		old.execSQL("create table user_info(client_id TEXT, cardno TEXT, MD5 INTEGER, username TEXT, nickname TEXT, password TEXT, shake_button INTEGER)");
		old.execSQL("insert into user_info values('client1', '1001', 0, '13800000001', 'Neo', '123456', 1)");
		old.execSQL("create table sendkey_record(sender TEXT, dev_mac TEXT, receiver TEXT, limit_time TEXT, send_time TEXT)");
		old.execSQL("insert into sendkey_record values('13800000001', 'AA:BB:CC:DD:EE:01', '13800000002', '2024-01-31', '2024-01-01')");
		// Setting version 9 is what makes the app see this database as old and upgrade it.
		old.setVersion(9);
		old.close();
		AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		Intent next = AppRunner.nextStarted(5000);
		// Even with a stored client id, the start opens login after this upgrade.
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
