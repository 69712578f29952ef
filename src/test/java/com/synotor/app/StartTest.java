package com.synotor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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
}
