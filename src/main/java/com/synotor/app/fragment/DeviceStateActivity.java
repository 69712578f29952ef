/*
 * Fetches the status of every device from the server and lists it. onCreate binds the header views
 * and then starts the request. A background thread POSTs a JSON command and hands the reply to the
 * UI thread, where it becomes a DeviceStateAdapter on the list or a toast. A spinner dialog covers
 * the wait and is dismissed as soon as the POST returns.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.DeviceStateAdapter;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateActivity extends Activity {
	private ImageButton mBack;
	private TextView mTitle;
	private ImageButton mScan;
	private ListView listview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_device_statelist);
		
		initView();
		
		setDeviceState();
		
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	/**
	 * Shows the spinner on the calling UI thread before starting the worker, because Android does
	 * not allow network calls on the main thread.
	 */
	private void setDeviceState() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(MyApplication.getInstance().
				getResources().getString(R.string.acquiring_device_state));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		
		Thread devState_th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String client_id = MyApplication.getInstance().getClientId();
				// The request body is {client_id, resource:"status", operation:"GET",
				// get_all:"true", data:[]}; get_all is sent as the string "true", not as a
				// boolean.
				JSONObject state_json = new JSONObject();
				try {
					state_json.put("client_id", client_id);
					state_json.put("resource", "status");
					state_json.put("operation", "GET");
					state_json.put("get_all", "true");
					JSONArray data = new JSONArray();
					state_json.put("data", data);
					String url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
					final JSONObject state_ret = MyHttpClient.connectPost(url, state_json);
					dialog.dismiss();
					// Views and toasts may only be touched on the UI thread, so the reply is
					// handled there; state_ret is final so that this inner Runnable can read it.
					DeviceStateActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								// There are three outcomes. When ret equals RET_SUCCESS and data
								// is present, the list is filled. NETWORD_SHUTDOWN asks the user
								// to check the network. Anything else, including a null reply, a
								// missing ret or a success without data, shows the
								// nothing-acquired toast.
								if(state_ret != null && !state_ret.isNull("ret")){
									MyLog.debug("deivce_state_ret:"+state_ret.toString());
									int ret = state_ret.getInt("ret");
									if(ret == Constants.RET_SUCCESS && !state_ret.isNull("data")){
										JSONArray data = state_ret.getJSONArray("data");
										ArrayList<JSONObject> stateList = getStateList(data);
										DeviceStateAdapter adapter = new DeviceStateAdapter(
												DeviceStateActivity.this, stateList);
										listview.setAdapter(adapter);
										
									}else if(ret == Constants.NETWORD_SHUTDOWN){
										Toast.makeText(DeviceStateActivity.this,
												R.string.check_network, Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(DeviceStateActivity.this, 
												R.string.acquired_nothing_state, Toast.LENGTH_SHORT).show();
									}
								}else{
									Toast.makeText(DeviceStateActivity.this, 
											R.string.acquired_nothing_state, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		devState_th.start();
		
	}

	/**
	 * Copies each element of the array into a list in order. An empty array yields an empty list,
	 * and an element that is not an object throws JSONException, which the caller catches.
	 */
	private ArrayList<JSONObject> getStateList(JSONArray data)
			throws JSONException {

		ArrayList<JSONObject> stateList = new ArrayList<JSONObject>();
		for(int i=0; i<data.length(); i++){
			JSONObject state = data.getJSONObject(i);
			stateList.add(state);
		}
		return stateList;
	}

	private void initView() {
		mBack = (ImageButton)findViewById(R.id.ib_frag_back_img);
		mTitle = (TextView) findViewById(R.id.ib_frag_title);
		mScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		listview = (ListView) findViewById(R.id.device_state_list);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.frag_setting_device_state);
		// INVISIBLE hides the scan button but keeps its space in the header layout.
		mScan.setVisibility(View.INVISIBLE);
	}
}
