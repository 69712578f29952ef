package com.synotor.app.activity;

import android.app.Activity;

public class EmailForgivePwdActivity extends Activity {
}
