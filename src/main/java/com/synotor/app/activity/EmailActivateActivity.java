/*
 * Shows an email activation hint screen whose submit button opens the login screen and closes this
 * one.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

public class EmailActivateActivity extends Activity
{
    private TextView textView = null;
    private Button   activateBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_email_atcivate);
        MyLog.debug("come success");
        textView = (TextView)findViewById(R.id.email_hint);
        activateBtn = (Button)findViewById(R.id.bt_register_submit);
    }

    /**
     * Dispatches on the clicked view's id, and only the submit button id does anything; a click
     * from any other view falls through the switch with no effect.
     */
    public void click(View v)
    {
        switch (v.getId())
        {
            case R.id.bt_register_submit:
                Intent toLoginIntent = new Intent(EmailActivateActivity.this, LoginActivity.class);
                MyLog.debug("leave success");
                startActivity(toLoginIntent);
                // Finishing after starting the login screen removes this screen from the back
                // stack, so pressing back from login does not return here.
                finish();
                break;
        }
    }
}
