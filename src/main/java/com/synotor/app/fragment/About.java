/*
 * Runs the About screen and its version check. Tapping the about entry or the suggestion entry
 * hides this fragment, adds AboutDoormaster or AboutSuggest into main_content and records the step
 * on the back stack under "about", while updating the activity's shared title bar. Tapping the
 * update entry registers a listener on UpdateManager and then asks the server for its version. The
 * listener either fills the update dialog and posts message 0 to the static handler, which shows
 * the dialog, or shows an up-to-date toast. init must run before any listener is wired, since it
 * creates the dialog, its buttons and the manager.
 */
package com.synotor.app.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.MyApplication;
import com.synotor.app.task.UpdateManager;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

public class About extends Fragment {
	LinearLayout ll_about_doormaster;
	private Button btn_update_ensure,btn_update_cancel;
	private static Dialog updateDialog;
	private TextView mTxtAbout,mTxtTitle;
	private TextView tv_update_content;
	private ImageButton mBack;
	private UpdateManager manager;
	private TextView tv_update;
	//显示更新对话框
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is sent only after tv_update_content has been filled, so show() displays
			// the new text.
			if (msg.what == 0) {
				updateDialog.show();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_about, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init assigns every view, the dialog and the manager used by the listeners below, so it
		// has to come first.
		this.init();
		ll_about_doormaster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutDoormaster aboutDoormaster = new AboutDoormaster();
				// Title for the pushed page: the app-specific about text, or a fixed string for
				// the KTZ build.
				if(!ContentUtils.isKTZApp()){
					mTxtTitle.setText(ContentUtils.getIdAboutText());
				}else{
					mTxtTitle.setText(R.string.about_mobile_access);
				}
				mBack.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the bottom bar's space in the layout; the
				// suggestion page below leaves the bar as it is.
				getActivity().findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// hide rather than replace keeps this fragment alive, so popping the "about" entry
				// shows it again with its state.
				transaction.hide(About.this).add(R.id.main_content, aboutDoormaster);
				transaction.addToBackStack("about");
				transaction.commit();
			}
		});

		getView().findViewById(R.id.about_introduce1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTxtTitle.setText(R.string.about_suggest);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.hide(About.this).add(R.id.main_content, new AboutSuggest());
				transaction.addToBackStack("about");
				transaction.commit();
			}
		});

		btn_update_ensure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Dismiss first, then start the download through the manager built in init.
				updateDialog.dismiss();
				manager.downloadApp();
			}
		});
		btn_update_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				updateDialog.dismiss();
			}
		});
		//检测更新
		tv_update.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Registered before getVerOnServer so the listener is in place when the server's
				// version arrives.
				UpdateManager.setVerionListener(new UpdateManager.onVersionListener() {
					
					@Override
					public void setgetVersion(int VerOnServer) {
						MyLog.debug("VerOnServer: " + VerOnServer);
						// The user may have left this screen before the reply came.
						if (getActivity() == null) return;
						int currentVer =  manager.getVersionCode(getActivity().getApplicationContext()); 
						// Only a strictly higher server code offers the update; equal codes, e.g.
						// 12 on both sides, give the up-to-date toast.
						if(VerOnServer > currentVer){
							String name = manager.getNameOnServer();
							if (name != null) {
								// The text reads test_the_latest_version, the server's version
								// name, then please_updtate; the else branch leaves out the name
								// when the server gave none.
								tv_update_content.setText(getResources().getString(R.string.test_the_latest_version)+name+getResources().getString(R.string.please_updtate));
								mHandler.sendEmptyMessage(0);
							} else {
								tv_update_content.setText(getResources().getString(R.string.test_the_latest_version)+getResources().getString(R.string.please_updtate));
								mHandler.sendEmptyMessage(0);
							}
						}else{
							// Uses the application context, so the toast does not depend on this
							// fragment's activity.
							Toast.makeText(MyApplication.getInstance(), R.string.update_is_new, Toast.LENGTH_SHORT).show();
						}
					}
				});
				manager.getVerOnServer();
			}
			
		});
	}
	public void init() {
		mTxtTitle = (TextView) getActivity().findViewById(R.id.ib_frag_title);
		mTxtAbout = (TextView) getActivity().findViewById(R.id.tv_about_doormaster);
		mBack = (ImageButton) getActivity().findViewById(R.id.ib_frag_back_img);
		ll_about_doormaster = (LinearLayout) getView().findViewById(R.id.about_doormaster);
		tv_update = (TextView) getActivity().findViewById(R.id.about_update);
		// When isTagApp(0) is true the update entry is hidden, so its listener can never fire.
		if(ContentUtils.isTagApp(0)){
			tv_update.setVisibility(View.GONE);
		}
		if(!ContentUtils.isKTZApp()){
			mTxtAbout.setText(ContentUtils.getIdAboutText());
		}
		else{
		mTxtAbout.setText(ContentUtils.getIdAboutText());
		}
		//下载dialog
		updateDialog = new Dialog(getActivity(),  R.style.MyDialog);
		updateDialog.setContentView(R.layout.dialog_update);
		Window dialogWindow = updateDialog.getWindow();
		WindowManager m = getActivity().getWindowManager();
		Display display = m.getDefaultDisplay();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// Dialog size comes from the default display: on a 1080x1920 screen the width is 864 and
		// the height 576, that is 80% and 30% truncated by the int cast.
		p.height = (int) (display.getHeight() * 0.3); 
		p.width = (int) (display.getWidth() * 0.8); 
		dialogWindow.setAttributes(p);
		btn_update_ensure = (Button) updateDialog.findViewById(R.id.btn_update_ensure);
		btn_update_cancel = (Button) updateDialog.findViewById(R.id.btn_update_cancel);
		tv_update_content = (TextView) updateDialog.findViewById(R.id.update_content);
		// Built last and reused for the local version code, the server's version name and the
		// download.
		manager = new UpdateManager(getActivity());
		
	}
}
