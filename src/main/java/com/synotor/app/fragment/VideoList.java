/*
 * Shows the logged-in user's intercom devices in a ListView through IntercomDeviceAdapter, and the
 * back button closes the screen. The list is loaded once in onCreate, so devices added or removed
 * later appear only when the screen is created again.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.synotor.app.MyApplication;
import com.synotor.app.adapter.IntercomDeviceAdapter;
import com.synotor.app.database.IntercomDeviceData;
import com.synotor.app.domain.IntercomDeviceDom;
import com.sydelix.mobile.R;

import java.util.ArrayList;

/**
 * Lists the current user's intercom devices; tapping a device's number starts a video call
 * (VideoRender).
 */
public class VideoList extends Activity {

	private ListView videoList;
	private ImageButton backImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videolist);

		backImg = (ImageButton) findViewById(R.id.img_video_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// with no intercom device the list stays empty
		IntercomDeviceData intercomData = new IntercomDeviceData(MyApplication.getInstance());
		ArrayList<IntercomDeviceDom> devList = intercomData.getDeviceList(MyApplication.getInstance().getUserName());
		// A null result is replaced with an empty list, so the adapter always gets a list and the
		// screen shows an empty view.
		if (devList == null) {
			devList = new ArrayList<IntercomDeviceDom>();
		}
		videoList = (ListView) findViewById(R.id.video_list);
		// The adapter gets this activity as its context along with the list it will show.
		videoList.setAdapter(new IntercomDeviceAdapter(this, devList));
	}
}
