/*
 * Activity listing the current user's stored open records: onCreate loads them once from
 * OpenRecordData, shows them through RecordAdapter, and finishes when the back button is tapped.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.synotor.app.MyApplication;
import com.synotor.app.adapter.RecordAdapter;
import com.synotor.app.database.OpenRecordData;
import com.synotor.app.domain.RecordDom;
import com.sydelix.mobile.R;

import java.util.ArrayList;

public class OpenRecordActivity extends Activity{
	private ListView listview;
	private ImageButton mBack;
	private TextView mTitle;
	private ImageButton mScan;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_recordlist);  
        initView();
        String username = MyApplication.getInstance().getUserName();
        OpenRecordData rd=new OpenRecordData(MyApplication.getInstance());
        ArrayList<RecordDom> recordList=rd.getRecordList(username);
        RecordAdapter adapter=new RecordAdapter(this,recordList);
        listview.setAdapter(adapter);
        mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			
			public void onClick(View v) {
				finish();
			}
		});
    }
	/**
	 * Sets up the shared title bar: back shown, title set to the open-record string, and the scan
	 * button hidden with INVISIBLE, so it still takes its space.
	 */
	private void initView(){
		mBack=(ImageButton)findViewById(R.id.ib_frag_back_img);
		mTitle=(TextView)findViewById(R.id.ib_frag_title);
		mScan=(ImageButton)findViewById(R.id.ib_activity_scan_add);
		listview=(ListView)findViewById(R.id.record_list);	
		
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.frag_setting_open_record);
		mScan.setVisibility(View.INVISIBLE);
	}
    
}
