/*
 * Runs the app's main screen: three bottom tabs swap a fresh fragment into main_content, and the
 * top toolbar is reset per tab and per named back-stack entry. onCreate builds views, then
 * handlers, asks for Bluetooth, shows tab 1 and sends a user who is not logged in to
 * LoginActivity. Each onStart binds BluetoothLeService, registers the message and device-change
 * receivers and may start the auto and shake services; onStop undoes the binding and receivers.
 * Doors open through LibDevModel.controlDevice on two paths: a device-list tap via the static
 * DeviceListAdapter listener, and a QR scan via onActivityResult, compareUser and open. The static
 * mainContext lets other code reach this screen or close it through closeMain.
 */
package com.synotor.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.DeviceListAdapter;
import com.synotor.app.codescan.MipcaActivityCapture;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.database.UsersCardData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.domain.UsersCardDom;
import com.synotor.app.fragment.DevListFragment;
import com.synotor.app.fragment.OnceOpenFragment;
import com.synotor.app.fragment.SettingFragment;
import com.synotor.app.fragment.VideoList;
import com.synotor.app.services.AutoOpenService;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.services.ShakeOpenService;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.app.task.MyHttpClient;
import com.synotor.app.view.BadgeView;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.PopupUtil;
import com.synotor.utils.UploadRecordUtil;
import com.sydelix.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 界面程序 ，包括三个tab页面的切换， 
 * 设备列表的展示，搜索 扫描二维码，蓝牙，
 */
public class MainActivity extends Activity implements View.OnClickListener {
	// 添加设备界面的请求码
	public final static int MAIN_ACTIVITY_REQ_CODE =0;

	// 三个选择卡
	private LinearLayout mTabLocklist;
	private LinearLayout mTabMsg;
	private LinearLayout mTabSetting;

	// 分别是 选择卡的图标，标题值
	private ImageButton mImgLocklist;
	private ImageButton mImgMsg;
	private ImageButton mImgSetting;

	private TextView mTxtLocklist;
	private TextView mTxtMsg;
	private TextView mTxtSetting;
	// 顶部 工具栏图标
	private TextView mTxtTitle;
	private ImageButton mImgFind;
	private ImageButton mBack;
	private LinearLayout mMsg;

	private ImageButton mMsgImageBtn;

	private ImageView mbadge;
	/**
	 * Holds the record for the scan-open attempt in progress; open replaces it before each
	 * controlDevice call, and its callback reads this field when the result arrives.
	 */
	private UploadRecordUtil util;

	// 每个fragment
	private Fragment mFrLockList;
	private Fragment mFrOnceOpen;
	private Fragment mFrSetting;

	/**
	 * Static, so it is shared by every instance; it is null until onServiceConnected succeeds, and
	 * again after a failed initialize or a disconnect.
	 */
	private static BluetoothLeService mLeService;
	/**
	 * Margin passed to the device-update badge each time devReceiver builds one.
	 */
	private int BADGE_MARGIN = 20;

	/**
	 * True while a scan-started open waits for its result; open sets it and clears it in the
	 * callback or on an immediate error, and onActivityResult refuses new scans while it is set.
	 */
	private boolean pressed = false;
	private long exitTime = 0;// 记录Back键上一次按下的时间

	private int REQUEST_ENABLE_BT = 1;
	/**
	 * Name of the door in the current scan-open, kept in a field so the success toast and
	 * setLastDevName in the callback can use it.
	 */
	private String openDevName = null;

	PopupWindow popup = null; // 右上角的弹出

	/**
	 * Set in onCreate and never cleared, so getMainContext and closeMain reach the latest created
	 * instance.
	 */
	private static Activity mainContext;// 当前Activity的Context

	private static final int SCANNIN_GREQUEST_CODE = 6;// 二维码请求码
	public static final int RESULT_ERROR = 0;// 二维码错误码
	public static final int ACTIVITY_BACK = 7;// 二维码返回码
	public static final int MSG_UPDATE = 0;
	private static BadgeView msgBadgeView = null;
	private static BadgeView devBadgeView = null;// 用于提醒更新的标示

	// 蓝牙服务连接
	private ServiceConnection conn = new ServiceConnection() {
		@SuppressLint("ShowToast")
		public void onServiceConnected(ComponentName className, IBinder service) {
			mLeService = ((BluetoothLeService.LocalBinder) service)
					.getService(MainActivity.this);
			MyLog.debug("mLeService: "
					+ (mLeService == null ? "null" : String.valueOf(mLeService)));
			if (!mLeService.initialize()) {
				Log.e("mLeService initial", "Unable to initialize Bluetooth");
				mLeService = null;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mLeService = null;
		}

	};

	/**
	 * Order matters: initView must fill the view fields before initEvent attaches listeners to
	 * them, and scanBle may launch the enable-Bluetooth request before tab 1 is shown.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inteligoo_activity_main);
		mainContext = this;
		initView();
		initEvent();
		scanBle();
		setSelect(1);

		/**
		 * 接受到消息后，点击notification，进入app，同时进行消息界面
		 */
		if (getIntent() != null) {
			NotificationManager mNotifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the notification with id 1, so opening the app from that notification removes
			// it.
			mNotifiManager.cancel(1);
			// A user who has not finished logging in gets background processes killed, moves to
			// LoginActivity, this screen finishes, and TimerMsgReceiver is scheduled with its END
			// action.
			if (!MyApplication.getInstance().getCompleteLogin()) {
				// 未完成登录，回到登录界面
				ActivityManager activityManager = (ActivityManager) mainContext
						.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager
						.killBackgroundProcesses(mainContext.getPackageName());
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
				TimerMsgReceiver.scheduleAlarms(MyApplication.getInstance(),
						"com.synotor.activity.TimerMsgReceiver.END");
			} else if (getIntent().hasExtra(
					"com.synotor.activity.TimerMsgReceiver.NOTIFICATION_MSG")) {
				// Reached only for a logged-in user when the intent carries the
				// notification-message extra; tab 1 is selected again.
				setSelect(1);
			}
		}
	}

	/**
	 * Looks up every view used elsewhere, so it must run before initEvent and before any setSelect
	 * call that touches the toolbar.
	 */
	private void initView() {
		// 选择卡初始化
		mTabLocklist = (LinearLayout) findViewById(R.id.layout_lock_list);
		mTabMsg = (LinearLayout) findViewById(R.id.layout_msg);
		mTabSetting = (LinearLayout) findViewById(R.id.layout_setting);

		// 图标
		mImgLocklist = (ImageButton) findViewById(R.id.img_lock_list);
		mImgMsg = (ImageButton) findViewById(R.id.img_msg);
		mImgSetting = (ImageButton) findViewById(R.id.img_setting);

		// 文本
		mTxtLocklist = (TextView) findViewById(R.id.txt_lock_list);
		mTxtMsg = (TextView) findViewById(R.id.txt_msg);
		mTxtSetting = (TextView) findViewById(R.id.txt_setting);

		// 标题条相关的资源
		mTxtTitle = (TextView) findViewById(R.id.ib_frag_title);
		mImgFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);//屏幕右上角的添加或扫描按钮
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mMsg = (LinearLayout) findViewById(R.id.ib_frag_msg_layout);

		// 新消息提示消息，小点
		mMsgImageBtn = (ImageButton) findViewById(R.id.ib_frag_msg_img);// 消息按钮的图片
		mbadge = (ImageView) findViewById(R.id.ib_frag_msg_badge);// 这个是小点的标志

		// 设置右上角按钮的图片
		mImgFind.setImageResource(ContentUtils.getFindImg());

	
		UserData userData = new UserData(MyApplication.getInstance());
		// The shake setting is read per user name; when it is on, ShakeOpenService starts on the
		// application context, and onStart may start it again, which only delivers another start
		// request to the running service.
		boolean ischecked = userData.getShakeButton(MyApplication.getInstance().getUserName());
		if(ischecked){
			Intent shakeservice = new Intent(getApplicationContext(),ShakeOpenService.class);
			getApplicationContext().startService(shakeservice);
		}
		
	}

	/**
	 * Both the tab layouts and their icons route to onClick, so a tap on either part of a tab
	 * switches it.
	 */
	private void initEvent() {
		// 底部的三个选择卡事件处理
		mTabLocklist.setOnClickListener(this);
		mTabMsg.setOnClickListener(this);
		mTabSetting.setOnClickListener(this);
		mImgLocklist.setOnClickListener(this);
		mImgMsg.setOnClickListener(this);
		mImgSetting.setOnClickListener(this);
		// 右上角
		mBack.setOnClickListener(new View.OnClickListener() {// 在展开更详细的列表之后会显示返回键。
			public void onClick(View v) {
				dealWithFragment();
			}
		});

		// 消息
		mMsgImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mbadge.setVisibility(View.GONE);
				Intent intent = new Intent(MainActivity.this,
						MessageActivity.class);
				startActivity(intent);
			}
		});
		// 点击设备列表中开门的处理
		DeviceListAdapter.setTouchListener(new DeviceListAdapter.onTouchListener() {
			@Override
			public void onTouch(Intent intent, LibInterface.ManagerCallback callback) {
				MyLog.Assert(intent != null);
				MyLog.Assert(callback != null);
				
				DeviceData deviceData = new DeviceData(MyApplication.getInstance());// 获得设备列表对象
				String username = MyApplication.getInstance().getUserName();// 获得用户名
				String dev_mac = intent.getStringExtra(DeviceDom.DEVICE_MAC);// 获得点击的锁的mac信息
				String dev_sn = intent.getStringExtra(DeviceDom.DEVICE_SN);// 获得点击的锁的SN信息

				// Lookup uses user name, SN and MAC together; a device removed meanwhile returns
				// null and only the deleted toast is shown.
				DeviceDom device = deviceData.getDevice(username, dev_sn,
						dev_mac);

				// A fresh record util is handed to the adapter for each tap, so the adapter's
				// callback records into this attempt.
				UploadRecordUtil util = new UploadRecordUtil();
				DeviceListAdapter.setUploadUtil(util);

				if (device == null) {
					Toast.makeText(MainActivity.this,
							R.string.device_has_been_delete, Toast.LENGTH_SHORT)
							.show();// 设备已经被删除
				} else {
					LibDevModel libDev = getLibDev(device);
					// The adapter has set DeviceListAdapter.pressed before this call, so a scan result
					// arriving meanwhile is rejected with the "in operation" toast; its open callback
					// clears it.
					// Type 1 devices need a card number: with no company database name a fixed
					// placeholder card number is sent, otherwise the user's card for that company,
					// which may be null if none is stored.
					if (libDev.devType == DeviceDom.DEV_TYPE_READER) {
						UsersCardDom usersCardDom = null;// 设置空的userCartDom
						String cardno_dev = null;// 用户卡号
						UsersCardData usersCardData = new UsersCardData(
								MyApplication.getInstance());
						if (device.getDbname_company() == null) {
							libDev.cardno = "123456";
						} else {
							usersCardDom = usersCardData.getUsersCardDom(
									username, device.getDbname_company());
							if (usersCardDom != null) {
								cardno_dev = usersCardDom.getCardno();
							}
							libDev.cardno = cardno_dev;
						}
					}
					// A nonzero return means the SDK rejected the request at once, so the result
					// is passed straight to the adapter's callback, which then handles it like a
					// failed open.
					int ret = LibDevModel.controlDevice(
							MyApplication.getInstance(),
							0, libDev, null, callback);
					if (ret != 0) {
						callback.setResult(ret, null);
					}
				}
			}

		});

		// Builds the popup again on every tap and stores it in popup, which click later dismisses.
		mImgFind.setOnClickListener(new View.OnClickListener() {
			@Override
			// 加号的点击事件的处理，主要是添加悬浮框
			public void onClick(View v) {
				popup = PopupUtil.getPopup(MainActivity.this);// 获得悬浮框的对象，并把数据写入
				PopupUtil.setEnable(true);// 将布局设置可以点击
				popup.showAsDropDown(v, 0, 0);

			}
		});
	}

	/**
	 * Runs for items inside the popup, so popup must already have been set by the find button's
	 * handler; the popup is dismissed before any navigation starts.
	 */
	public void click(View v) {
		popup.dismiss();
		switch (v.getId()) {
		case R.id.add_dev:// 添加设备（手工输入和蓝牙扫描列表）
			Intent intent = new Intent(this, AddListActivity.class);// 跳转到设备列表界面
			MyLog.debug("coming addlistactivity");
			// The request code brings the result back to onActivityResult, where a cancel or
			// RESULT_FIRST_USER rebuilds the device list.
			startActivityForResult(intent, MAIN_ACTIVITY_REQ_CODE);
			break;
		case R.id.scan_dev:// 对设备开门的扫描处理
			Intent intent1 = new Intent(this, MipcaActivityCapture.class);// 跳转到扫描设备界面
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The scan result comes back under SCANNIN_GREQUEST_CODE and drives compareUser.
			startActivityForResult(intent1, SCANNIN_GREQUEST_CODE);
			break;
		case R.id.video_dev:
			Intent intent2 = new Intent(this, VideoList.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Called from every onStart and paired with unbindService in onStop; BIND_AUTO_CREATE creates
	 * the service if it is not running.
	 */
	private void initService() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);//开启蓝牙service
		bindService(gattServiceIntent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does not scan; it only checks for BLE support and, when the adapter is missing or off, asks
	 * the system to enable Bluetooth.
	 */
	@SuppressLint("NewApi")
	private void scanBle() {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getApplicationContext(),
					R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
		} else {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) { //蓝牙未开启时请求打开
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
	}

	// 这个是相当与fragment的切换 共三个，即锁列表，开门，设置列表
	@SuppressLint("ShowToast")
	private void setSelect(int i) {
		// Each call builds a new fragment instance, so returning to a tab reloads it;
		// commitAllowingStateLoss lets the switch happen after state is saved, and an
		// IllegalStateException is caught and printed.
		try {
			FragmentManager mFragmentManager = getFragmentManager();// 获取碎片管理器
			FragmentTransaction transaction = mFragmentManager
					.beginTransaction();// 碎片事物
			removeFagment(transaction);// 移除上一个fragment
			switch (i) {
			// 获取底部栏点击对应事件的显示
			case 0:
				// Opening the device list hides the update badge that devReceiver added to the
				// list icon.
				if (devBadgeView != null) {
					devBadgeView.hide();
				}
				mFrLockList = new DevListFragment();// 设备列表
				transaction.replace(R.id.main_content, mFrLockList)
						.commitAllowingStateLoss();
				// 改变顶部栏文本
				resetImgText(0);
				break;

			case 1:

				mFrOnceOpen = new OnceOpenFragment();
				transaction.replace(R.id.main_content, mFrOnceOpen)
						.commitAllowingStateLoss();
				// 改变顶部栏文本
				resetImgText(1);
				break;

			case 2:
				mFrSetting = new SettingFragment();
				transaction.replace(R.id.main_content, mFrSetting)
						.commitAllowingStateLoss();
				// 改变顶部栏文本
				resetImgText(2);
				break;

			// Any other index leaves the transaction uncommitted, so neither the removals nor the
			// title change take effect.
			default:
				break;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	// 这些fragment一直是在一个activity里面只是view发生了些许的改变
	// 所以只要remove掉原先的fragment并且改成现在这个fragment即可变化了。
	private void removeFagment(FragmentTransaction transaction) {
		// Only queues removals in the given transaction; they apply when setSelect commits it
		// together with the replace.
		if (mFrLockList != null) {
			transaction.remove(mFrLockList);
		}

		if (mFrSetting != null) {
			transaction.remove(mFrSetting);
		}
	}

	// 底部栏的点击事件，主要是切换fragment
	@Override
	public void onClick(View v) {
		// Tab areas and tab icons map in pairs to the indexes 0, 1 and 2 that setSelect accepts.
		switch (v.getId()) {
		case R.id.layout_lock_list:
			setSelect(0);
			break;

		case R.id.img_lock_list:
			setSelect(0);
			break;

		case R.id.layout_msg:
			setSelect(1);
			break;

		case R.id.img_msg:
			setSelect(1);
			break;

		case R.id.layout_setting:
			setSelect(2);
			break;

		case R.id.img_setting:
			setSelect(2);
			break;
		default:
			break;
		}

	}

	// 改变选择后的底部三个被选中的颜色，图片和上面的标题
	private void resetImgText(int n) {// 这个n就是setselect传递过来的值，改变顶部栏的颜色
		// The selected tab gets its highlight icon and text colour #1998D5, the other two get
		// normal icons and #828282; tab 1 hides the whole top bar main_top, while tabs 0 and 2
		// show it with their own title.
		switch (n) {
		// 锁列表
		case 0:
			mImgLocklist.setImageResource(ContentUtils
					.getLockListHighLightImg());
			mImgMsg.setImageResource(ContentUtils.getOnceOpenBarImage());
			mImgSetting.setImageResource(ContentUtils.getSettingBarImage());

			this.findViewById(R.id.main_top).setVisibility(View.VISIBLE);
			mTxtLocklist.setTextColor(Color.parseColor("#1998D5"));
			mTxtMsg.setTextColor(Color.parseColor("#828282"));
			mTxtSetting.setTextColor(Color.parseColor("#828282"));
			// Only the device list tab shows the add/scan button; tabs 1 and 2 hide it.
			mImgFind.setVisibility(View.VISIBLE);

			mTxtTitle.setVisibility(View.VISIBLE);
			mTxtTitle.setText(R.string.lockname);
			mBack.setVisibility(View.GONE);
			mMsg.setVisibility(View.VISIBLE);


			break;

		// 消息
		case 1:
			mImgLocklist.setImageResource(ContentUtils.getLockListNormalImg());
			mImgMsg.setImageResource(ContentUtils
					.getOnceOpenHighlightBarImage());
			mImgSetting.setImageResource(ContentUtils.getSettingBarImage());

			this.findViewById(R.id.main_top).setVisibility(View.INVISIBLE);
			mTxtLocklist.setTextColor(Color.parseColor("#828282"));
			mTxtMsg.setTextColor(Color.parseColor("#1998D5"));
			mTxtSetting.setTextColor(Color.parseColor("#828282"));
			mImgFind.setVisibility(View.INVISIBLE);

			mTxtTitle.setVisibility(View.INVISIBLE);
			mBack.setVisibility(View.GONE);
			mMsg.setVisibility(View.VISIBLE);
			break;

		// 设置
		case 2:
			mImgLocklist.setImageResource(ContentUtils.getLockListNormalImg());
			mImgMsg.setImageResource(ContentUtils.getOnceOpenBarImage());
			mImgSetting
					.setImageResource(ContentUtils.getSettingHighlightBarImage());
			
			this.findViewById(R.id.main_top).setVisibility(View.VISIBLE);
			mTxtLocklist.setTextColor(Color.parseColor("#828282"));
			mTxtMsg.setTextColor(Color.parseColor("#828282"));
			mTxtSetting.setTextColor(Color.parseColor("#1998D5"));
			mImgFind.setVisibility(View.INVISIBLE);

			mTxtTitle.setVisibility(View.VISIBLE);
			mTxtTitle.setText(R.string.setting);
			mBack.setVisibility(View.GONE);
			mMsg.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	/**
	 * Only a back press going down is consumed; any other key or action goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//使用back按键不退出程序，而是在消息队列中隐藏
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// With named screens on the back stack one level is undone; with none the task moves
			// to the background, so the activity stays alive instead of finishing.
			if (this.getFragmentManager().getBackStackEntryCount() > 0) {
				dealWithFragment();
			} else {
				moveTaskToBack(true);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
//初始界面的二级界面（比如设备信息，电梯或者门禁等等关于返回和消息栏的内容）
	private void dealWithFragment() {
		// Each entry's name is checked in stack order and each match writes the same toolbar
		// views, so the last matching entry decides the header; for a stack of dev_list then
		// dev_info the header ends with the lock-info title, back button shown and bottom bar
		// hidden.
		for (int i = 0; i < this.getFragmentManager().getBackStackEntryCount(); i++) {
			if (this.getFragmentManager().getBackStackEntryAt(i) != null) {
				String s = this.getFragmentManager().getBackStackEntryAt(i).getName();
				if ((s != null) && s.equals("dev_list")) {
					mTxtTitle.setText(R.string.lockname);
					mBack.setVisibility(View.GONE);
					mMsg.setVisibility(View.VISIBLE);//消息栏
					mImgFind.setVisibility(View.VISIBLE);
					this.findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
				}
				if ((s != null) && s.equals("dev_info")) {
					mTxtTitle.setText(R.string.frag_lock_info);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}

				if ((s != null) && s.equals("send_key")) {
					mTxtTitle.setText(R.string.lock_info_send);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}
				if ((s != null) && s.equals("about_dev")) {
					mTxtTitle.setText(R.string.lock_info_about_lock);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}

				// Unlike the other names, this one leaves mMsg unchanged and hides the back button
				// with INVISIBLE rather than GONE.
				if ((s != null) && s.equals("contacts")) {
					mTxtTitle.setText(R.string.msg);
					mBack.setVisibility(View.INVISIBLE);
					mImgFind.setVisibility(View.INVISIBLE);
					this.findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
				}
				if ((s != null) && s.equals("set")) {
					mTxtTitle.setText(R.string.setting);
					mBack.setVisibility(View.GONE);
					mMsg.setVisibility(View.VISIBLE);
					mImgFind.setVisibility(View.INVISIBLE);
					this.findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
				}

				if ((s != null) && s.equals("user_info")) {
					mTxtTitle.setText(R.string.frag_setting_user_content);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}
				if ((s != null) && s.equals("backup_lock")) {
					mTxtTitle.setText(R.string.setting_back_up_lock);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}

				if ((s != null) && s.equals("about")) {
					mTxtTitle.setText(R.string.frag_setting_about);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}
				if ((s != null) && s.equals("about_suggest")) {
					mTxtTitle.setText(R.string.about_suggest);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}
				if ((s != null) && s.equals("about_doormaster")) {
					mTxtTitle.setText(ContentUtils.getAboutText());
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}
				if ((s != null) && s.equals("setting_url")) {
					mTxtTitle.setText(R.string.setting_server_addr);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}
				if ((s != null) && s.equals("modify_pwd")) {
					mTxtTitle.setText(R.string.setting_modify_pwd);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}
				if ((s != null) && s.equals("setting_time")) {
					mTxtTitle.setText(R.string.setting_rest_time);
					mBack.setVisibility(View.VISIBLE);
					mMsg.setVisibility(View.GONE);
					mImgFind.setVisibility(View.INVISIBLE);
					
					this.findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				}
			}
		}

		// The pop happens after the header is set, so the header is chosen from the entries
		// present before this level is removed.
		this.getFragmentManager().popBackStack();
	}

	/**
	 * Returns the latest instance created; other code uses it as the context for UI-thread work
	 * and for closeMain.
	 */
	public static Activity getMainContext() {
		return mainContext;
	}

	/**
	 * Logs the user out: client id and login flag are cleared first, so they reset even when no
	 * main screen exists; with one, the END alarm is scheduled, background processes are killed
	 * and the screen finishes.
	 */
	public static void closeMain() {
		
		MyApplication.getInstance().setClientId(null);
		MyApplication.getInstance().setCompleteLogin(false);
		if (mainContext != null) {
			ActivityManager activityManager = (ActivityManager) mainContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			TimerMsgReceiver.scheduleAlarms(MyApplication.getInstance(), "com.synotor.activity.TimerMsgReceiver.END");
			activityManager.killBackgroundProcesses(mainContext
					.getPackageName());
			mainContext.finish();
		}
	}

	/**
	 * Everything set up here must be undone in onStop, since each start binds the service and
	 * registers both receivers again.
	 */
	@Override
	protected void onStart() {
		initService();

		// 创建消息并且设置广播过滤器
		IntentFilter msgFilter = new IntentFilter(
				"com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra");
		registerReceiver(msgReceiver, msgFilter);

		// 创建设备更新并且设置广播过滤器
		IntentFilter devFilter = new IntentFilter(
				"com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA");
		registerReceiver(devReceiver, devFilter);

		
		//对自动开门和摇一摇进行开门操作。
		UserData userData = new UserData(MainActivity.mainContext);
		String username = MyApplication.getInstance().getUserName();
		// Auto-open and shake settings are read for the current user name and each turns on only
		// its own service; a setting that is off stops nothing here.
		if(userData.getAutoButton(username)){//打开了自动开的按钮
			Intent autoservice = new Intent(this,AutoOpenService.class);
			startService(autoservice);
		}
		if(userData.getShakeButton(username)){
			Intent shakeservice = new Intent(this,ShakeOpenService.class);
			startService(shakeservice);
		}
		
		
		super.onStart();

	}

	// 用于显示消息的未读状态
	private final BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		// Shows the dot on the message button; the message button's click hides it again.
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (s.equalsIgnoreCase("com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra")) {
				mbadge.setVisibility(View.VISIBLE);
			}
		}
	};

	// 用于显示设备更新的状态
	private final BroadcastReceiver devReceiver = new BroadcastReceiver() {
		// Each broadcast hides the previous badge before creating a new one on the device-list
		// icon, so only the latest badge stays visible.
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (s.equalsIgnoreCase("com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA")) {
				View v = MainActivity.this.findViewById(R.id.img_lock_list);
				if (devBadgeView != null) {
					devBadgeView.hide();
				}
				devBadgeView = new BadgeView(MainActivity.this, v);
				devBadgeView.setBadgePosition(4);
				devBadgeView.setBadgeMargin(BADGE_MARGIN);
				devBadgeView.show();
			}
		}
	};
	
	@Override
	protected void onStop() {
		// Unregistering a receiver that was not registered throws, so these calls rely on the
		// matching registrations in onStart.
		unregisterReceiver(devReceiver);//取消广播注册，目前两个广播收听
		unregisterReceiver(msgReceiver);

		// The service is closed while still bound, then unbound, so the next onStart gets a new
		// connection.
		if (mLeService != null)
			mLeService.close();
		unbindService(conn);
		super.onStop();
	}

	/**
	 * Add-device results with cancel or RESULT_FIRST_USER reload tab 0; RESULT_OK from that screen
	 * changes nothing. Scan results open a door unless an open is already running.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MAIN_ACTIVITY_REQ_CODE) {
			switch (resultCode) {
			case RESULT_CANCELED:
				setSelect(0);
				break;
			case RESULT_FIRST_USER:
				setSelect(0);
				break;
			}
		}
		if (requestCode == SCANNIN_GREQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Both this screen's scan-open flag and the adapter's list-tap flag block a new
				// scan, so only one open runs at a time.
				if (pressed == true || DeviceListAdapter.pressed) {
					Toast.makeText(MyApplication.getInstance(),
							R.string.in_operation, Toast.LENGTH_SHORT).show();
				} else {
					Bundle bundle = data.getExtras();
					// The first three characters of the scan result are dropped and the rest is
					// used as the device SN; a shorter result gives an empty SN, which no device has.
					String result = bundle.getString("result");
					// For example a result "XYZ0012" gives SN "0012", and a two-character result
					// gives "".
					String devSn = result.length() < 3 ? "" : result.substring(3);
					MyLog.debug(devSn);
					compareUser(devSn);
				}
			} else if (resultCode != ACTIVITY_BACK) {
				Toast.makeText(this, R.string.open_failed, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * Only a null list counts as not owned and shows the permission toast; any other list reaches
	 * open, where a missing device ends the attempt without a message.
	 */
	public void compareUser(String devSn) {
		MyLog.debug("len"+devSn);
		try {
			// 判断这台机器是不是用户所拥有的
			MyLog.debug("coming compareUser");
			String username = MyApplication.getInstance().getUserName();
			DeviceData deviceData = new DeviceData(MyApplication.getInstance());
			ArrayList<DeviceDom> device = deviceData.getDeviceList(username,
					devSn);
			if (device != null) {
				open(devSn);
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.user_premission, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null SN only triggers the assertion and nothing else runs.
	 */
	private void open(String devSn) {

		if (devSn == null) {
			MyLog.Assert(devSn != null);
		} else {
			MyLog.debug("coming open");

			final DeviceData deviceData = new DeviceData(
					MyApplication.getInstance());
			String username = MyApplication.getInstance().getUserName();

			// Looks up by user name and SN only, unlike the list-tap path, which also matches the
			// MAC.
			final DeviceDom device = deviceData.getDevice(username, devSn);
			if (device != null) {
				MyLog.debug("coming open device" + device.toString());
				
				openDevName = device.getDevName();// 获得当前开的门的名字

				UserData userData = new UserData(MyApplication.getInstance());
				UserDom user = userData.getUser(username);
				Bundle bundle = new Bundle();
				bundle.putString(UserDom.USER_IDENTITY, user.getIdentity());
				bundle.putString(DeviceDom.DEVICE_SN, devSn);// 设备的SN号
				bundle.putString(DeviceDom.DEVICE_MAC, device.getDevMac());
				bundle.putInt(DeviceDom.DEV_FROM, DeviceDom.DEV_FROM_DISTRIBUTE);
				MyLog.debug("DEV_FROM1");

				// The phone recorded on the device is used when it is non-empty, otherwise the
				// user's identity.
				if (device.getDevResPhone() != null
						&& device.getDevResPhone().length() > 0) {
					bundle.putString(DeviceDom.DEV_FROM_PHONE,
							device.getDevResPhone());
							MyLog.debug("DEV_FROM_PHONE"+device.getDevResPhone());
				} else {
					bundle.putString(DeviceDom.DEV_FROM_PHONE,
							user.getIdentity());
				}
				bundle.putString(DeviceDom.DEVICE_KEY, device.getDevPassword());

				LibInterface.ManagerCallback openCallback = new LibInterface.ManagerCallback() {
					@Override
					public void setResult(final int result, Bundle intent) {
						// The result is handled on the UI thread of mainContext, so the toasts,
						// the flag reset and the record updates happen there.
						MainActivity.getMainContext().runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										util.setRecord(device.getDevMac());
										if (result == Constants.RESULT_CALLBACK_SUCCESS) {
											
											// Reader and QR-code devices get the generic success
											// toast, other types the door name plus the
											// open-success text.
											if(device.getDevType() == DeviceDom.DEV_TYPE_READER || device.getDevType() == DeviceDom.DEV_TYPE_QRCODE_DEVICE){
												Toast.makeText(MyApplication.getInstance(),
														R.string.operation_success,
														Toast.LENGTH_SHORT)
														.show();												
											}else{
												String showRet = openDevName
														+ " "
														+ MyApplication
																.getInstance()
																.getResources()
																.getString(
																		R.string.open_success);
												Toast.makeText(MyApplication.getInstance(),
														showRet,
														Toast.LENGTH_SHORT)
														.show();												
											}
											// 设置最后一次开门的门名。
											MyApplication.getInstance().setLastDevName(openDevName);
											util.setOpRet(0);
										} else {
											Constants.tips(result);
											// When the server reports the user as not registered,
											// the device key is also deleted on the server through
											// deleteDevice.
											if (result == Constants.RESULT_CALLBACK_ERROR_USER_NOT_REG) {
												deleteDevice(device.getDevSn());
											}
										}
										// Both success and failure clear the busy flag and save
										// the record, so a new scan is accepted afterwards.
										pressed = false;
										util.saveRecord();
									}
								});

					}
				};
				// Set before controlDevice so that a callback arriving at once already finds this
				// attempt's record object.
				util = new UploadRecordUtil();
				pressed = true;

				LibDevModel libDev = getLibDev(device);
				// Same card number rule as the list-tap path.
				if (libDev.devType == DeviceDom.DEV_TYPE_READER) {
					UsersCardDom usersCardDom = null;// 设置空的userCartDom
					String cardno_dev = null;// 用户卡号
					UsersCardData usersCardData = new UsersCardData(
							MyApplication.getInstance());
					if (device.getDbname_company() == null) {
						libDev.cardno = "123456";
					} else {
						usersCardDom = usersCardData.getUsersCardDom(username,
								device.getDbname_company());
						if (usersCardDom != null) {
							cardno_dev = usersCardDom.getCardno();
						}
						libDev.cardno = cardno_dev;
					}
				}

				int ret = LibDevModel.controlDevice(
						MyApplication.getInstance(), 0,
						libDev, null, openCallback);
				// An immediate error never reaches the callback, so the tip is shown and the busy
				// flag cleared here; no record is saved for it.
				if (ret != 0) {
					Constants.tips(ret);
					pressed = false;
				}
			}
		}
	}

	/**
	 * The request runs on a new thread because Android refuses network calls on the main thread;
	 * the response is not read.
	 */
	private void deleteDevice(String dev_sn) {
		Thread deletebackup_th = new Thread(new Runnable() {
			public void run() {
				JSONObject json = new JSONObject();
				String client_id = MyApplication.getInstance().getClientId();
				String username = MyApplication.getInstance().getUserName();
				try {
					json.put("client_id", client_id);
					json.put("resource", "key");
					json.put("operation", "DELETE");
					JSONArray data = getDelData(username, dev_sn);
					json.put("data", data);
					// The request goes to the server URL stored in MyApplication plus
					// COMMANDS_URL, with a body holding client_id, resource "key", operation
					// "DELETE" and the array from getDelData.
					String del_url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
					MyHttpClient.connectPost(del_url, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		deletebackup_th.start();

	}

	/**
	 * Returns a one-element array, for example [{"comm_id":1,"dev_sn":"0012","receiver":"alice"}]
	 * for SN "0012" and user "alice".
	 */
	protected JSONArray getDelData(String username, String dev_sn)
			throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray data = new JSONArray();

		json.put("comm_id", 1);
		json.put("dev_sn", dev_sn);
		json.put("receiver", username);

		data.put(json);

		return data;
	}

	/**
	 * Copies ten fields from the stored device into a new SDK model; cardno is not set here, so
	 * callers fill it for reader devices before controlDevice.
	 */
	public static LibDevModel getLibDev(DeviceDom dev) {
		LibDevModel device = new LibDevModel();
		device.devSn = dev.getDevSn();
		device.devMac = dev.getDevMac();
		device.devType = dev.getDevType();
		device.eKey = dev.getEkey();
		device.endDate = dev.getEndDate();
		device.openType = dev.getOpenType();
		device.privilege = dev.getPrivilege();
		device.startDate = dev.getStartDate();
		device.useCount = dev.getUseCount();
		device.verified = dev.getVerified();
		return device;
	}

}
