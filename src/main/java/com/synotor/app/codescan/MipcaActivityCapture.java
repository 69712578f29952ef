package com.synotor.app.codescan;

import android.app.Activity;

public class MipcaActivityCapture extends Activity {
}
