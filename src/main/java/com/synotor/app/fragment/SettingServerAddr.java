package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.MyApplication;
import com.sydelix.mobile.R;

/**
 * Shows and saves the server address setting, which every request starts with. The back controls
 * declared below are never bound to views.
 */
public class SettingServerAddr extends Fragment {

	ImageButton backImg;
	TextView backTxt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_server_addr, container, false);
        return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final EditText addressEdt = (EditText) getView().findViewById(R.id.set_ip_address_edt);
		final EditText portEdt = (EditText) getView().findViewById(R.id.set_port_edt);
		// The setting is one URL, "<address>:<port>"; its last colon divides the two fields.
		String url = MyApplication.getInstance().getServerUrl();
		addressEdt.setText(url.substring(0, url.lastIndexOf(':')));
		portEdt.setText(url.substring(url.lastIndexOf(':') + 1));
		getView().findViewById(R.id.setting_btn_save_addr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.getInstance().setServerUrl(addressEdt.getText().toString().trim() + ":"
						+ portEdt.getText().toString().trim());
				Toast.makeText(getActivity(), R.string.save_succeed, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
