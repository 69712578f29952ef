/*
 * Lets the user choose phone or email password recovery and opens the matching activity, or closes
 * the screen.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.synotor.app.activity.EmailForgivePwdActivity;
import com.synotor.app.activity.ForgivePwdActivity;
import com.synotor.utils.ContentUtils;
import com.sydelix.mobile.R;

public class ForgetPassword extends Activity {
	
	private Button phoneRegister;
	private Button mailRegeister;
	private ImageView registerBack;
	public void onCreate(Bundle SavedInstanceState){
		super.onCreate(SavedInstanceState);
		setContentView(R.layout.activity_forget_password);
		registerBack = (ImageView)findViewById(R.id.forget_pswd_back);
		phoneRegister = (Button)findViewById(R.id.phone_user);
		if(ContentUtils.isKTZApp()){
			phoneRegister.setVisibility(View.GONE);  //ktz app: hide phone option
		}
		mailRegeister = (Button)findViewById(R.id.mail_user);
	}
	/**
	 * Public, with a single View parameter, which is the signature an XML android:onClick
	 * attribute calls. The ids forget_pswd_back, phone_user and mail_user finish this screen or
	 * start the matching activity; any other id does nothing.
	 */
	public void click (View view){
		switch (view.getId()) {
		case R.id.forget_pswd_back:
			this.finish();
			break;
		case R.id.phone_user:
			Intent intent = new Intent(this,ForgivePwdActivity.class);
			startActivity(intent);
			break;
		case R.id.mail_user:
			Intent intent1 = new Intent(this,EmailForgivePwdActivity.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}
}
