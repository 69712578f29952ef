package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sydelix.mobile.R;

/**
 * Only inflates its layout. The back controls declared below are never bound to views.
 */
public class SettingServerAddr extends Fragment {

	ImageButton backImg;
	TextView backTxt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_server_addr, container, false);
        return view;
    }
}
