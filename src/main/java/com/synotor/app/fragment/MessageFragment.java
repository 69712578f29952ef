/*
 * Shows the messages exchanged with one sender in a list. onActivityCreated reads the "sender"
 * argument and, when it is present, backs the list with a MessageAdapter built for the logged-in
 * user and that sender; without it the fragment only logs and the list stays empty.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.synotor.app.MyApplication;
import com.synotor.app.adapter.MessageAdapter;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

public class MessageFragment extends Fragment {
    /** 此fragment中的ListView，用于显示消息 **/
    ListView msgList;
    /** 此ListView的适配器 **/
    MessageAdapter adapter;
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_msglist, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments must be non-null here; a missing "sender" key yields null and takes the
		// logging branch.
		String sender = getArguments().getString("sender");
		
		/** 初始化组件 **/
    	msgList = (ListView)
    			getView().findViewById(R.id.frag_msg_list);
    	
    	if(sender == null){  // 出错提示
    		MyLog.debug("no msg");
    	}else{
    		adapter = new MessageAdapter(getActivity(),
        			MyApplication.getInstance().getUserName(), sender);
    		msgList.setAdapter(adapter);
    	}
		
	}
}
