package com.synotor.app.fragment;

import android.app.Activity;

public class VideoList extends Activity {
}
