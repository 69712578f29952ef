package com.synotor.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.synotor.app.activity.LoginActivity;
import com.synotor.cloud.CloudServer;
import com.sydelix.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests that talk to the server replacement, started on a free port of 127.0.0.1. */
public abstract class CloudTest {

	protected CloudServer server;

	@Before
	public void startServer() throws Exception {
		server = CloudServer.start(0);
		MyApplication.getInstance().setServerUrl(server.url());
		AppRunner.bindServices();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through LoginActivity as a person would; returns the intent it starts, or null. */
	protected Intent login(String username, String password) throws Exception {
		Activity login = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.et_username)).setText(username);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		return AppRunner.nextStarted(10000);
	}
}
