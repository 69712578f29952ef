/*
 * Builds the settings screen inside the main activity. Once the activity exists, init binds rows
 * and switches from both the fragment view and the activity layout. It restores the shake and
 * auto-open switches from UserData for the current user name, then wires each row to its action.
 * Rows for user info, about, server address, lock backup and rest time change the shared title
 * bar, hide this fragment and add their page into the main content container on the back stack;
 * the other rows start activities. The exit button plays an animation, and when it ends exitApp
 * clears the login state, schedules the end alarm, returns to the splash screen and stops
 * whichever services the stored switches show as on.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.synotor.app.MyApplication;
import com.synotor.app.activity.OpenDistanceActivity;
import com.synotor.app.activity.SplashActivity;
import com.synotor.app.database.UserData;
import com.synotor.app.services.ShakeOpenService;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.FunctionUtils;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

/**
 * Setting 主界面.
 */
public class SettingFragment extends Fragment {

	private ImageButton mBack;
	private LinearLayout mMsg;
	private TextView mTxtTitle;
	private LinearLayout mOpenRecord;
	private LinearLayout mOpenDistance;
	private LinearLayout mSharkOpen;
	private LinearLayout mAutoOpen;
	/**
	 * 晃动开门按钮
	 */
	private Switch sw_shake_open;

	/**
	 * 自动开门按钮
	 */
	private Switch sw_auto_open;

	private LinearLayout mReadDevState;
	private UserData userData;
	private ImageView userImg;
	private TextView userTv;
	private TextView userNameTv;
	private Button exitBtn;
	private ImageView rightDetail;
	private Animation clickAnimation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// init needs getView() and the activity's views, so it runs here, once the fragment view
		// exists and is attached, rather than in onCreateView.
		init();
	}

	public void init() {
		final LinearLayout iv_frag_setting_user_content = (LinearLayout) getView().findViewById(
				R.id.frag_setting_user_info);
		final LinearLayout iv_frag_setting_about = (LinearLayout) getView().findViewById(
				R.id.frag_setting_about);

		// These lookups go through the activity, so they also find the title bar and other views
		// that live in the host layout rather than in this fragment's own view.
		mTxtTitle = (TextView) getActivity().findViewById(R.id.ib_frag_title);
		mBack = (ImageButton) getActivity().findViewById(R.id.ib_frag_back_img);
		mMsg = (LinearLayout) getActivity().findViewById(R.id.ib_frag_msg_layout);
		mOpenRecord = (LinearLayout) getActivity().findViewById(R.id.ly_frag_setting_open_record);
		mOpenDistance = (LinearLayout) getActivity().findViewById(
				R.id.ly_frag_setting_open_distance);
		mReadDevState = (LinearLayout) getActivity().findViewById(R.id.ly_read_device_state);
		userImg = (ImageView) getActivity().findViewById(R.id.frag_user_img);
		userTv = (TextView) getActivity().findViewById(R.id.frag_user_tv);
		userNameTv = (TextView) getActivity().findViewById((R.id.frag_user_name_tv));
		rightDetail = (ImageView) getActivity().findViewById(R.id.frag_right_detail);

		clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.animator.onceopenanimation);
		// Exit waits until the click animation finishes: the button press only starts the
		// animation, and onAnimationEnd is what calls exitApp.
		clickAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				exitApp(getActivity());
			}

		});
		
		// When that ContentUtils check holds, the portrait and detail arrow are hidden and the
		// text view is shown. The name row shows the nickname, falling back to the user name when
		// the nickname is null.
		if(ContentUtils.isNordson())
		{
			userImg.setVisibility(View.GONE);
			userTv.setVisibility(View.VISIBLE);
			rightDetail.setVisibility(View.GONE);
			userNameTv.setText(MyApplication.getInstance().getNickName()==null?
					MyApplication.getInstance().getUserName():MyApplication.getInstance().getNickName());
			
			LinearLayout.LayoutParams userNameTvParam = (LinearLayout.LayoutParams) userNameTv.getLayoutParams();
			LinearLayout.LayoutParams userTvParam = (LinearLayout.LayoutParams) userTv.getLayoutParams();

			// The name row takes the same height as the text view beside it; when either view has
			// no layout params, the height is left unchanged.
			if(userNameTvParam != null && userTvParam != null)
			{
				userNameTvParam.height = userTvParam.height;
				userNameTv.setLayoutParams(userNameTvParam);
			}
			
		}
		
		ContentUtils.isKTZApp();
		
		mSharkOpen = (LinearLayout) getActivity().findViewById(R.id.ly_shake_open);
		mSharkOpen.setVisibility(View.VISIBLE);
		mAutoOpen = (LinearLayout) getActivity().findViewById(R.id.ly_auto_open);
		mAutoOpen.setVisibility(View.VISIBLE);
		sw_shake_open = (Switch) getView().findViewById(R.id.lock_info_shake_open);
		sw_auto_open = (Switch) getView().findViewById(R.id.switch_auto_open);
		userData = new UserData(MyApplication.getInstance());
		Boolean isChecked = userData.getShakeButton(MyApplication.getInstance().getUserName());
		MyLog.debug("isChecked:" + (isChecked ? "true" : "false"));
		// The switches are set from storage before their listeners are attached below, so
		// restoring them starts or stops no service; only a later toggle by the user does.
		sw_shake_open.setChecked(isChecked);
		Boolean isAutoChecked = userData.getAutoButton(MyApplication.getInstance().getUserName());
		sw_auto_open.setChecked(isAutoChecked);

		exitBtn = (Button)getView().findViewById(R.id.frag_setting_exit);

		// Offline, the user-info row is removed and the exit button is made invisible, which still
		// keeps its space in the layout.
		if (!FunctionUtils.online) {
			iv_frag_setting_user_content.setVisibility(View.GONE);
			exitBtn.setVisibility(View.INVISIBLE);
		}
		iv_frag_setting_user_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfo userInfo = new UserInfo();

				mTxtTitle.setText(R.string.frag_setting_user_content);
				mBack.setVisibility(View.VISIBLE);
				mMsg.setVisibility(View.GONE);
				getActivity().findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				// The settings page is hidden, not replaced, so its views and listeners stay in
				// place while the user-info page covers it. The "set" back-stack entry lets Back
				// undo both the hide and the add.
				fragmentTransaction.hide(SettingFragment.this).add(R.id.main_content, userInfo);
				fragmentTransaction.addToBackStack("set");
				fragmentTransaction.commitAllowingStateLoss();
			}
		});

		iv_frag_setting_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				About otherSetting = new About();

				mTxtTitle.setText(R.string.frag_setting_about);
				mBack.setVisibility(View.VISIBLE);
				mMsg.setVisibility(View.GONE);
				getActivity().findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.hide(SettingFragment.this).add(R.id.main_content, otherSetting);
				fragmentTransaction.addToBackStack("set");
				fragmentTransaction.commit();
			}
		});

		sw_shake_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent shakeService = new Intent(getActivity(),
						com.synotor.app.services.ShakeOpenService.class);
				String username = MyApplication.getInstance().getUserName();
				// The switch state is saved under the current user name, then the service is
				// started or stopped through the application context rather than the activity.
				if (isChecked) {
					userData.setShakeButton(username, isChecked);

					getActivity().getApplicationContext().startService(shakeService);// 服务启动
				} else {
					userData.setShakeButton(username, isChecked);
					getActivity().getApplicationContext().stopService(shakeService);// 服务停止
				}
			}

		});

		sw_auto_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent autoService = new Intent(getActivity(),
						com.synotor.app.services.AutoOpenService.class);
				String username = MyApplication.getInstance().getUserName();
				// Follows the same pattern as the shake switch, using the auto-open service and
				// its own stored flag.
				if (isChecked) {
					userData.setAutoButton(username, isChecked);
					getActivity().getApplicationContext().startService(autoService);// 服务启动
				} else {
					userData.setAutoButton(username, isChecked);
					getActivity().getApplicationContext().stopService(autoService);// 服务停止

				}
			}

		});

		mOpenRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), OpenRecordActivity.class);
				startActivity(intent);
			}
		});

		mOpenDistance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), OpenDistanceActivity.class);
				startActivity(intent);
			}
		});
		
		mReadDevState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DeviceStateActivity.class);
				startActivity(intent);
			}
		});
		
		exitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitBtn.startAnimation(clickAnimation);
			}
		});
		
		// Each call binds one row of the fragment view to the page class it opens.
		openPage(R.id.server_addr, SettingServerAddr.class, R.string.setting_server_addr);
		openPage(R.id.frag_setting_lock_backup, BackupLock.class, R.string.setting_back_up_lock);
		openPage(R.id.bt_setting_rest_time, SettingRestTime.class, R.string.setting_rest_time);
	}

	/**
	 * The row shows the page over this one, as the user-info and about rows do; the "set" entry
	 * makes Back restore this page's title and bars.
	 */
	private void openPage(int rowId, final Class<? extends Fragment> page, final int title) {
		getView().findViewById(rowId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTxtTitle.setText(title);
				mBack.setVisibility(View.VISIBLE);
				mMsg.setVisibility(View.GONE);
				getActivity().findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				// Fragment.instantiate builds a new page from its class name on every click, so
				// each page class passed to openPage needs a public no-argument constructor.
				fragmentTransaction.hide(SettingFragment.this).add(R.id.main_content,
						Fragment.instantiate(getActivity(), page.getName()));
				fragmentTransaction.addToBackStack("set");
				fragmentTransaction.commit();
			}
		});
	}

	/**
	 * Static, so any activity can call it. It reads the user name before the login state is
	 * cleared and later uses it to look up which services the stored switches show as on.
	 */
	public static void exitApp(Activity activity) {
		UserData userData = new UserData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();

		MyApplication.getInstance().setCompleteLogin(false);
		MyApplication.getInstance().setClientId(null);

		// Schedules the timer receiver with its END action string as part of logging out.
		TimerMsgReceiver.scheduleAlarms(MyApplication.getInstance(), "com.synotor.activity.TimerMsgReceiver.END");
		Intent intent = new Intent(activity, SplashActivity.class);
		// The current activity is finished and the splash screen is started in its place.
		activity.finish();
		activity.startActivity(intent);

		// A service is stopped only when its stored switch is on. The stored values themselves are
		// kept, so the switches show the same state on the next init.
		if (userData.getShakeButton(username)) {
			Intent shakeService = new Intent(activity,
					com.synotor.app.services.ShakeOpenService.class);
			activity.getApplicationContext().stopService(shakeService);// 服务停止

		}

		if (userData.getAutoButton(username)) {
			Intent autoService = new Intent(MyApplication.getInstance(),
					com.synotor.app.services.AutoOpenService.class);
			activity.getApplicationContext().stopService(autoService);// 服务停止

		}

	}
}
