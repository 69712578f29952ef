/*
 * Shows a lock's info screen and lets the user open the visitor-password screen only after
 * re-entering the signed-in account's password. onActivityCreated calls init once the view exists,
 * then wires the send row to show the password dialog. The dialog's confirm and cancel buttons
 * both go to this fragment's onClick, which either pushes the visitor screen onto the back stack
 * or shows a toast.
 */
package com.synotor.app.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.MyApplication;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.UserDom;
import com.sydelix.mobile.R;

/**
 * Lock info screen; the "send" row opens a password dialog and, when the entry is the logged-in
 * account's password, swaps in LockVisitorPassword with this fragment's own arguments.
 */
public class DeviceInfo extends Fragment implements View.OnClickListener{
	LinearLayout bt_lock_info_send;
	LinearLayout bt_lock_info_about_lock;
	private TextView title;
	private Dialog pwdDialog;
    private EditText et_visitor_login;
    private Button bt_visitor_login_ensure;
    private Button bt_visitor_login_cancel;
	/**
	 * Must run after onCreateView, because getView() is null until the layout is inflated; the
	 * title view is looked up in the host activity, not in this fragment's layout.
	 */
	private void init() {
		bt_lock_info_send = (LinearLayout) getView().findViewById(R.id.lock_info_send);
		bt_lock_info_about_lock = (LinearLayout) getView().findViewById(R.id.lock_info_about_lock);
		title = (TextView) getActivity().findViewById(R.id.ib_frag_title);
		
		//input psw dialog
		pwdDialog = new Dialog(getActivity(), R.style.MyDialog);
		pwdDialog.setContentView(R.layout.dialog_input_pwd);
		Window dialogWindow = pwdDialog.getWindow();
		WindowManager m = getActivity().getWindowManager();
		Display display = m.getDefaultDisplay(); // 获取屏幕宽、高用  
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值  
		// Takes 30% of the display height and 80% of its width, truncated to int: a 1080x1920
		// display gives a height of 576 and a width of 864.
		p.height = (int) (display.getHeight() * 0.3); 
		p.width = (int) (display.getWidth() * 0.8); // 宽度设置为屏幕的0.8
		et_visitor_login = (EditText)pwdDialog.findViewById(R.id.et_visitor_login);
		bt_visitor_login_ensure = (Button)pwdDialog.findViewById(R.id.bt_visitor_login_ensure);
		bt_visitor_login_cancel = (Button)pwdDialog.findViewById(R.id.bt_visitor_login_cancel);
		// Both dialog buttons share this fragment as listener, and onClick tells them apart by
		// view id.
		bt_visitor_login_ensure.setOnClickListener(this);
		bt_visitor_login_cancel.setOnClickListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lock_info, container ,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		bt_lock_info_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送访客密码
				pwdDialog.show();
			}
		});

		bt_lock_info_about_lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关于门
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_visitor_login_ensure:
			// The visitor screen receives the same Bundle that was passed to this fragment, so
			// whatever that Bundle carries reaches the next screen.
			LockVisitorPassword visitorPwd = new LockVisitorPassword();
			visitorPwd.setArguments(getArguments());
			String password = et_visitor_login.getText().toString().trim();
			// Dismissed before the check so the dialog closes on both the right and the wrong
			// path.
			pwdDialog.dismiss();
			// Looks up the stored record for the current user name. A missing record (null) leads
			// to the wrong-password toast, and so does any mismatch. The typed text is trimmed
			// first, so " abc " matches a stored "abc".
			UserDom user = new UserData(MyApplication.getInstance()).getUser(MyApplication.getInstance().getUserName());
			if(user != null && password.equals(user.getPassWord())){
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				title.setText(R.string.mn_tv_lock_visitor_pwd);
				// Hiding rather than replacing keeps this fragment and its views alive, and the
				// back-stack entry lets Back undo the hide and the add together.
				transaction.hide(DeviceInfo.this).add(R.id.main_content,visitorPwd);
				transaction.addToBackStack("dev_info");
				transaction.commit();
			}else{
				Toast.makeText(MyApplication.getInstance(), R.string.password_wrong, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_visitor_login_cancel:
			pwdDialog.dismiss();
			break;
		}
	}

}
