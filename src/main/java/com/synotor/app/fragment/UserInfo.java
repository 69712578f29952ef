/*
 * Shows the current user name and nickname from MyApplication and opens the password page from its
 * row. As with the settings rows, the click updates the shared title bar, hides this page and adds
 * the password page to the main content container. The back-stack entry is named "user_info", so
 * Back returns here.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotor.app.MyApplication;
import com.synotor.app.task.ModifyPwd;
import com.synotor.utils.ContentUtils;
import com.sydelix.mobile.R;

public class UserInfo extends Fragment {

	private LinearLayout headImageLayout;
	private ImageButton mBack;
	private TextView mTxtTitle;
	private ImageButton mMsg;
	private LinearLayout ll_setting_modify_pwd;
	TextView tv_username;
	TextView tv_nickname;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_info, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tv_nickname = (TextView) getView().findViewById(R.id.userinfo_tv_nickname);
		tv_username = (TextView) getView().findViewById(R.id.userinfo_tv_username);
		tv_username.setText(MyApplication.getInstance().getUserName());
		tv_nickname.setText(MyApplication.getInstance().getNickName());
		mTxtTitle = (TextView) getActivity().findViewById(R.id.ib_frag_title);
		mBack = (ImageButton) getActivity().findViewById(R.id.ib_frag_back_img);
		// Here the message control is looked up by its image-button id, while the settings page
		// hides the message layout id instead.
		mMsg = (ImageButton) getActivity().findViewById(R.id.ib_frag_msg_img);
		headImageLayout = (LinearLayout) getActivity().findViewById(R.id.user_info_portrait);
		// When that ContentUtils check holds, the portrait row is hidden, just as the settings
		// page hides its portrait under the same check.
		if(ContentUtils.isNordson())
		{
			headImageLayout.setVisibility(View.GONE);
		}
		
		ll_setting_modify_pwd = (LinearLayout) getView().findViewById(R.id.setting_modify_pwd);
		
		
		ll_setting_modify_pwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ModifyPwd modifyPwd = new ModifyPwd();

				mTxtTitle.setText(R.string.setting_modify_pwd);
				mBack.setVisibility(View.VISIBLE);
				mMsg.setVisibility(View.GONE);
				getActivity().findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				// Hiding rather than replacing keeps this page's views in place for when Back pops
				// the entry.
				fragmentTransaction.hide(UserInfo.this).add(R.id.main_content, modifyPwd);
				fragmentTransaction.addToBackStack("user_info");
				fragmentTransaction.commit();
			}
		});
	}
	

}
