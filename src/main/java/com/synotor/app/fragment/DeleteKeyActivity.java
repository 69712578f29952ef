/*
 * Shows the key-sending records for one lock, chosen by the DEVICE_SN and DEVICE_MAC extras of the
 * starting intent. A worker thread posts a key GET command for that serial number to the server
 * while a spinner is shown. A successful reply replaces the records stored locally for the lock's
 * MAC with the parsed ones and lists them; a missing or failed reply lists the records already
 * stored for that MAC. Every adapter is set on the UI thread through runOnUiThread.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.SendKeyAdapter;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SendKeyData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SendKeyRecordDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteKeyActivity extends Activity{
	private ListView listview;
	private ImageButton mBack;
	private ImageButton mScan ;
	private TextView mTitle;
	ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_sendkey_list);	
		// initView must run first: the thread and the back-button listener below use listview and
		// mBack, which it looks up.
		initView();
		dialog = new ProgressDialog(this);
		dialog.setMessage(MyApplication.getInstance().getResources()
				.getString(R.string.download_send_key_record));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		final Intent intent = getIntent();
		
		
		Thread send_record_th = new Thread(new Runnable() {	//从服务器获取发送钥匙记录
			
			@Override
			public void run() {
				
		        String request_url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
		        JSONObject json = new JSONObject();
		        
    			String client_id = MyApplication.getInstance().getClientId();
    			String username = MyApplication.getInstance().getUserName();
    			String dev_sn = intent.getStringExtra(DeviceDom.DEVICE_SN);
    			String dev_mac = intent.getStringExtra(DeviceDom.DEVICE_MAC);
    			DeviceData deviceData = new DeviceData(MyApplication.getInstance());
    			final DeviceDom device = deviceData.getDevice(username, dev_sn, dev_mac);
    			
    	        try {    	        	
    				json.put("client_id", client_id);
    				json.put("resource", "key");
    				json.put("operation", "GET");
    				json.put("dev_sn", dev_sn);
    				// connectPost runs on this worker thread and a null result counts as no reply;
    				// the spinner is dismissed once it returns, whatever the reply holds.
    				JSONObject record_ret = MyHttpClient.connectPost(request_url, json);
    				dialog.dismiss();
    				if (record_ret != null) {
    					MyLog.debug(record_ret.toString());
    					if (!record_ret.isNull("ret")) {
    						int ret = record_ret.getInt("ret");
    						if (ret == Constants.RET_SUCCESS && device != null) {
    							if (!record_ret.isNull("data")) {
    								JSONArray data_record = record_ret.getJSONArray("data");
    								
									// Parsing also rewrites the local records, so it runs here on
									// the worker thread; only the finished list is handed to the
									// UI thread.
									final ArrayList<SendKeyRecordDom> recordList = getSendKeyRecordList(data_record, device);
									
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											SendKeyAdapter adapter = new SendKeyAdapter(DeleteKeyActivity.this, recordList);
											listview.setAdapter(adapter);
										}
									});
								}
								// Returns on ret 0 even without "data", so only a missing reply, a
								// missing ret, a non-zero ret or a device not stored falls back to the
								// local records.
								return;
    						}
    					}
    				}
    				/*若网络数据不存在，从本地调数据*/
    				MyLog.debug("saveList  network"+dev_mac);
    				setRecordListAdapter(dev_mac);
    			} catch (JSONException e) {
    				MyLog.debug("json error");
    			}
    	        
			}
		});
		
		send_record_th.start();
		
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeleteKeyActivity.this.finish();
			}
		});
	}
	
	
	/**
	 * Shows the records stored for the current user and this MAC, which may have been saved by an
	 * earlier successful fetch; the database read runs inside the UI-thread Runnable.
	 */
	private void setRecordListAdapter(final String dev_mac) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				SendKeyData recordData = new SendKeyData(MyApplication.getInstance());
    			String username = MyApplication.getInstance().getUserName();
    			ArrayList<SendKeyRecordDom> recordList = recordData.getSendKeyRecordList(username, dev_mac);
    			SendKeyAdapter adapter = new SendKeyAdapter(DeleteKeyActivity.this, recordList);
    			listview.setAdapter(adapter);
			}
		});
	}
	
	/**
	 * Converts each server record to a SendKeyRecordDom and saves it. device must be non-null: its
	 * MAC tags every record and selects the stored records cleared first, so after a full run the
	 * stored set for this lock matches the reply, and an empty array leaves none.
	 */
	private ArrayList<SendKeyRecordDom> getSendKeyRecordList(JSONArray data_recordList, DeviceDom device) throws JSONException{
		ArrayList<SendKeyRecordDom> record_list = new ArrayList<SendKeyRecordDom>();
		SendKeyData recordData = new SendKeyData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();
		recordData.clearAllData(username, device.getDevMac());
		for (int i = 0; i < data_recordList.length(); i++) {
			String description;
			String limit_time;
			String send_time;
			String receiver;


			JSONObject data_record = data_recordList.getJSONObject(i);
			SendKeyRecordDom record = new SendKeyRecordDom();
			// optString yields an empty string for a missing key, so a record without remark,
			// dates or receiver gets empty fields.
			description = data_record.optString("remark");
			
			String start_date = data_record.optString("start_date");
			String end_date = data_record.optString("end_date");
			limit_time = "";
			// Both dates are needed; for example 20200101000000 and 20200131235959 become
			// "2020/01/01 00:00:00-" and "2020/01/31 23:59:59" on the next line. With either one
			// missing, limit_time stays empty.
			if (start_date != null && !start_date.isEmpty() && end_date != null && !end_date.isEmpty()){
				// The two dates are shown on two lines.
				limit_time = getLocaleTime(start_date) + "-\n"
						+ getLocaleTime(end_date);
			}
			
			send_time = data_record.optString("create_date");
			if (send_time != null && !send_time.isEmpty()) {	//若服务器时间不为空
				// 8 hours (28800 seconds) are added to the parsed create_date; for example
				// 20200101120000 is shown as 2020/01/01 20:00:00. An unparsable value is shown as it is.
				SimpleDateFormat sdf_server = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				try {
					send_time = sdf_server.format(new Date(sdf_server.parse(send_time).getTime() + 28800 * 1000L));
				} catch (ParseException e) {
					MyLog.debug("error date format");
				}
				send_time = getLocaleTime(send_time);
			}
			
			receiver = data_record.optString("receiver");
			record.setDevMac(device.getDevMac());
			record.setLimitTime(limit_time);
			record.setReceiver(receiver);
			record.setSendTime(send_time);
			record.setDescription(description);
			// The sender of every record is the logged-in user.
			record.setSender(username);
            			
			record_list.add(record);
			recordData.saveData(record);		//保存钥匙记录
		}
		return record_list;
	}
	
	/**
	 * Rewrites a yyyyMMddHHmmss string as yyyy/MM/dd HH:mm:ss, for example 20200102030405 to
	 * 2020/01/02 03:04:05; a string that does not parse is returned unchanged.
	 */
	private	String getLocaleTime(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat sdf_server = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		try {
			Date date_server = sdf_server.parse(date);
			date = sdf.format(date_server);    				
		} catch (ParseException e) {
			MyLog.debug("error date format");
		}
		return date;
	}
	
	/**
	 * Sets the shared title bar for this screen: back button shown, scan button hidden and the
	 * delete-key title.
	 */
	private void initView(){
		mBack=(ImageButton) findViewById(R.id.ib_frag_back_img);
		mTitle=(TextView) findViewById(R.id.ib_frag_title);
		mScan=(ImageButton) findViewById(R.id.ib_activity_scan_add);
		listview = (ListView) findViewById(R.id.sendkey_list);
		mBack.setVisibility(View.VISIBLE);		
		mTitle.setText(R.string.mn_ly_lock_delete_title);
		mScan.setVisibility(View.INVISIBLE);

	}
}
