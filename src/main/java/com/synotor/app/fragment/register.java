/*
 * Screen for choosing phone or email registration. click dispatches on the view ID: the back view
 * finishes the activity, and the two buttons start RegisterActivity or MailRegisterActivity.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.synotor.app.activity.MailRegisterActivity;
import com.synotor.app.activity.RegisterActivity;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

public class register extends Activity {
	private ImageView registerBack;
	private Button phoneRegister, mailRegeister;

	@Override
	public void onCreate(Bundle SavedInstanceState) {
		super.onCreate(SavedInstanceState);
		setContentView(R.layout.activity_regisger);
		registerBack = (ImageView) findViewById(R.id.register_back_main);
		phoneRegister = (Button) findViewById(R.id.phone_register);
		// When ContentUtils.isKTZApp() returns true, the phone button is hidden and only mail
		// registration is offered.
		if (ContentUtils.isKTZApp()) {
			phoneRegister.setVisibility(View.GONE);
		}
		mailRegeister = (Button) findViewById(R.id.mail_register);
	}

	/**
	 * No listeners are set in onCreate; this public void method taking a View has the form that
	 * layout onClick attributes require. IDs not listed do nothing.
	 */
	public void click(View view) {
		Intent intent;
		switch (view.getId()) {
			case R.id.register_back_main:
				MyLog.debug("register_back");
				finish();
				break;
			case R.id.phone_register:
				MyLog.debug("phone_register");
				intent = new Intent(this, RegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.mail_register:
				intent = new Intent(this, MailRegisterActivity.class);
				startActivity(intent);
				break;
		}

	}
}
