/*
 * Joins a live audio and video session for the device ID passed in the launching intent, and shows
 * the stream in a surface added to a layout. The user can stop and restart the session, take a
 * snapshot and start a LAN scan. onCreate initializes the live object, creates the window,
 * registers a screen on/off receiver and starts video and audio. LiveStop undoes this setup.
 * Screen-off events reach the live object through a handler 15 seconds later, so a short
 * screen-off leaves its net mode unchanged. The static TextViews are shared by outString and the
 * event listener.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotor.app.lib.pgLibJNINode;
import com.synotor.app.live.pgLibLive;
import com.sydelix.mobile.R;

public class VideoRender extends Activity {
	/**
	 * Peer and file of the pending file request that btnRefuse rejects when m_bNeedCallback is
	 * set.
	 */
	private String m_sReplysPeer = "";

	private String m_sReplysFile = "";

	/**
	 * m_bNeedCallback makes btnRefuse reject the pending request instead of cancelling;
	 * m_bIsReplying makes the stop button run btnRefuse first.
	 */
	private boolean m_bNeedCallback = false;
	private boolean m_bIsReplying = false;

	String m_sDevID = "";

	pgLibLive m_Live = new pgLibLive();

	LinearLayout m_View = null;

	SurfaceView m_Wnd = null;

	public static TextView m_sDebug;

	public static TextView m_sTransferInfo;

	public static TextView m_sStatusInfo;

	private Button m_btnCamera;

	private Button m_btnScan;

	private Button m_btnStop;

	private ImageButton m_btnBack;

	/**
	 * True while a session runs; the stop button stops the session when it is true, restarts it
	 * when it is false, and flips it each time.
	 */
	boolean isFirst = true;

	/**
	 * Latest screen state from the receiver; the handler checks it again, so a queued message is
	 * ignored if the screen state has changed since it was sent.
	 */
	private boolean m_bScreenON = true;

	private TextView m_textView;

	/**
	 * Message 0 is sent at screen-on and message 2 arrives 15 s after screen-off. The delayed
	 * message is not removed on screen-on, so if the screen goes off and then on within 15 s,
	 * message 2 finds m_bScreenON true and leaves mode 0 in place.
	 */
	private Handler m_hander = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (m_bScreenON) {
					m_Live.ServerNetMode(0);
				}
			} else if (msg.what == 2) {
				if (!m_bScreenON) {
					m_Live.ServerNetMode(2);
				}
			}
		}
	};

	/**
	 * The text is cleared once it holds more than 600 characters, so the view holds about 600
	 * characters plus one message. Must run on the UI thread after onCreate has set m_sDebug.
	 */
	public static void outString(String str) {
		if (m_sDebug.getText().length() > 600) {
			m_sDebug.setText("");
		}

		m_sDebug.setText(m_sDebug.getText() + "  " + str);
	}

	/**
	 * Set by dearFileRequest when a transfer is accepted and cleared on reject or stop; the stop
	 * button reads it to decide whether to refuse first.
	 */
	private boolean m_bTransfering = false;

	public void setTransfering(boolean _bTransfering) {
		m_bTransfering = _bTransfering;
	}

	public boolean getTransfering() {
		return m_bTransfering;
	}

	/**
	 * A single receiver is registered under both filters, so the one unregisterReceiver call in
	 * ReceiveUnregister removes both.
	 */
	private void ReceiveRegister() {

		IntentFilter intentFilterScnOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
		IntentFilter intentFilterScnOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(m_BroadcastReceiver, intentFilterScnOn);
		registerReceiver(m_BroadcastReceiver, intentFilterScnOff);
	}

	private void ReceiveUnregister() {
		unregisterReceiver(m_BroadcastReceiver);
	}

	private BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String sAct = intent.getAction();

			if (sAct.equals(Intent.ACTION_SCREEN_ON)) {
				m_bScreenON = true;
				m_hander.sendEmptyMessage(0);

			} else if (sAct.equals(Intent.ACTION_SCREEN_OFF)) {
				m_bScreenON = false;
				// The delay is 15 * 1000 = 15000 ms.
				m_hander.sendEmptyMessageDelayed(2, 15 * 1000);
			}

		}
	};

	/**
	 * Initializes the JNI node only to test whether the plugin is present and cleans it at once;
	 * if initialization fails it shows an alert and returns false.
	 */
	private boolean CheckPlugin() {
		if (pgLibJNINode.Initialize(this)) {
			pgLibJNINode.Clean();

			return true;
		} else {
			Alert("Error", "Please install 'pgPlugin.apk' peergine middle ware!");
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_render);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 设备ID
		m_textView = (TextView) findViewById(R.id.textViewDevID);
		m_sTransferInfo = (TextView) findViewById(R.id.TransferInfo);
		m_sStatusInfo = (TextView) findViewById(R.id.StatusInfo);
		// 控制

		m_btnStop = (Button) findViewById(R.id.btnStop);
		m_btnStop.setOnClickListener(m_OnClink);

		m_btnCamera = (Button) findViewById(R.id.btnCamera);
		m_btnCamera.setOnClickListener(m_OnClink);

		m_btnScan = (Button) findViewById(R.id.btnScan);
		m_btnScan.setOnClickListener(m_OnClink);

		m_sDebug = (TextView) findViewById(R.id.debug);

		m_btnBack = (ImageButton) findViewById(R.id.ib_video_back);
		m_btnBack.setOnClickListener(m_OnClink);

		// The listener, window, receiver and session are set up only when Initialize returns true.
		// Otherwise m_Wnd stays null, and onDestroy and LiveStop read that as not initialized.
		if (m_Live.Initialize(0, "ANDROID_DEMO", "1234", "connect.peergine.com:7781", "", 3, "(MaxStream){0}", this)) {
			m_Live.SetEventListener(m_OnEvent);

			m_Wnd = m_Live.WndCreate(0, 0, 320, 240);

			m_View = (LinearLayout) findViewById(R.id.layoutVideo);
			m_View.addView(m_Wnd);
			m_Wnd.setVisibility(View.VISIBLE);
			ReceiveRegister();

			Intent intent = getIntent();
			// The "dev_id" extra is the peer passed to Start, and the stop button reads it again
			// on restart.
			String dev_id = intent.getStringExtra("dev_id");

			m_textView.setText(dev_id);

			m_Live.Start(dev_id);

			Log.e("dev_id", dev_id);

			m_Live.VideoStart();
			m_Live.AudioStart();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The receiver is registered together with the window, only when Initialize succeeded.
		if (m_Wnd != null) {
			ReceiveUnregister();
		}

		LiveStop();
	}

	private pgLibLive.OnEventListener m_OnEvent = new pgLibLive.OnEventListener() {
		public void event(final String sAct, final String sData, String sPeer) {
			// These events get no handling beyond the log line at the end.
			if (sAct.equals("VideoStatus") || sAct.equals("Notify") || sAct.equals("RenderJoin")
				|| sAct.equals("RenderLeave") || sAct.equals("Message") || sAct.equals("Login")
				|| sAct.equals("Logout") || sAct.equals("Connect") || sAct.equals("Disconnect")) {
			} else if (sAct.equals("Offline")) {
				Log.d("pgLiveRender", "Offline");

			} else if (sAct.equals("LanScanResult")) {
				Log.d("pgLiveRender", sData);

				m_sTransferInfo.setText(sData);

			} else if (sAct.equals("ForwardAllocReply")) {
				Log.d("pgLiveRender", "ForwardAllocReply: " + sData);
			} else if (sAct.equals("ForwardFreeReply")) {
				Log.d("pgLiveRender", "ForwardFreeReply: " + sData);
			} else if (sAct.equals("FileAccept")) {

			} else if (sAct.equals("VideoCamera")) {
				// For VideoCamera, sData carries the path the picture was saved to.
				Alert("Camera", "The picture is save to: " + sData);
			}

			// Every event is logged, whether handled or not.
			Log.d("pgLiveRender", "OnEvent: " + "Act=" + sAct + ", " + "Data=" + sData + ", "
					+ "Render=" + sPeer);
		}
	};

	private DialogInterface.OnClickListener m_DlgClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface _dialog, int _which) {
			// Only the positive button acts: it stops the session and then kills the whole
			// process.
			if (_which == DialogInterface.BUTTON_POSITIVE) {
				LiveStop();

				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	};

	@Override
	public boolean onKeyUp(int _KeyCode, KeyEvent _Event) {
		// A back key release with no repeat is consumed by returning true and is not passed to
		// super, so leaving goes through the ib_video_back button.
		if ((_KeyCode == KeyEvent.KEYCODE_BACK) && (_Event.getRepeatCount() == 0)) {
			Log.d("pgLiveCapture", "onKeyDown, KEYCODE_BACK");

			return true;
		}

		return super.onKeyUp(_KeyCode, _Event);
	}

	public void Alert(String _sTitle, String _sMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(_sTitle);
		builder.setMessage(_sMsg);
		// The null listener makes OK only dismiss the dialog.
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	private void LiveStop() {
		// The m_Wnd check makes a second call do nothing. The order is: stop the session, detach
		// and destroy the window, then Clean.
		if (m_Wnd != null) {
			m_Live.Stop();

			m_View.removeView(m_Wnd);
			m_Live.WndDestroy();

			m_View = null;
			m_Wnd = null;

			m_Live.Clean();
		}
	}

	/**
	 * 拒绝
	 */
	private void btnRefuse() {

		// With no callback pending, the current transfer is cancelled. Otherwise the pending peer
		// is rejected, and the flag is cleared and the text updated only when the result is 0.
		if (!m_bNeedCallback) { // 取消
			m_Live.FileCancel("");
		} else { // 拒绝
			int iErr = m_Live.FileReject(m_sReplysPeer);

			if (iErr != 0) {
				Log.d("error", "FileRequest" + " defeated " + "IErr = " + iErr);
			} else {
				m_bNeedCallback = false;
				dearFileRequest(m_sReplysPeer, m_sReplysFile, 1);
			}
		}
	}

	/**
	 * Action 1 means reject and clears the transfer flag; any other value marks a transfer as
	 * running. Both paths clear the pending-reply flags and write a status text ending in the peer
	 * path.
	 */
	private void dearFileRequest(String _sPeer, String _sPeerPath, int _iAction) {
		m_bNeedCallback = false;
		m_bIsReplying = false;

		if (_iAction != 1) { // !拒绝
			m_bNeedCallback = false;
			setTransfering(true);
			String str = new String("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd:" + _sPeerPath + "...");
			m_sTransferInfo.setText(str);
		} else { // 拒绝
			setTransfering(false);
			String str = new String("\ufffd\ufffd\ufffd\u073e\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd:" + _sPeerPath + "...");
			m_sTransferInfo.setText(str);
		}

	}

	/*
	 * 点击请求，断开连接等BUTTON类是监听
	 */
	private View.OnClickListener m_OnClink = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnStop:
				if (isFirst) {
					// A pending transfer or reply is refused before the session stops. The window
					// is kept, so a restart reuses it.
					if (getTransfering() || m_bIsReplying) {
						m_bIsReplying = false;
						setTransfering(false);
						btnRefuse();
					}
					m_Live.AudioStop();
					m_Live.VideoStop();
					m_Live.Stop();

					m_btnStop.setText("通话");
					m_btnStop.setBackgroundColor(Color.parseColor("#7AD237"));
					isFirst = false;
				} else {

					Intent intent = getIntent();
					String dev_id = intent.getStringExtra("dev_id");

					m_textView.setText(dev_id);

					m_Live.Start(dev_id);

					Log.e("dev_id", dev_id);

					m_Live.VideoStart();
					m_Live.AudioStart();
					m_btnStop.setText(R.string.video_btnStop);
					m_btnStop.setBackgroundColor(Color.parseColor("#E95660"));
					isFirst = true;
				}

				break;

			case R.id.btnCamera:

				// Fixed path; the VideoCamera event reports where the picture was saved.
				m_Live.VideoCamera("/sdcard/Download/liverender.jpg");

				break;

			case R.id.btnScan:

				// Results arrive as LanScanResult events and are shown in m_sTransferInfo.
				m_Live.LanScanStart();

				break;

			case R.id.ib_video_back:
				finish();
				break;
			default:
				break;

			}
		}

	};

	/**
	 * Parses "k=v&k=v" data and returns the first match, or "" if the key is absent. For example,
	 * ("a=1&b=2", "b") gives "2". A value containing '=' is cut at its first '='; a key with no
	 * value gives "".
	 */
	public String getcontent(String sData, String key) {
		String value = new String();
		String temp = new String();
		String[] keyValue = sData.split("&");
		for (int i = 0; i < keyValue.length; i++) {
			temp = keyValue[i];
			// A pair with no '=' splits into one element, and so does "b=" because split drops
			// trailing empty strings, so keys[1] is read only when length > 1.
			String[] keys = temp.split("=");
			if (keys[0].equals(key)) {
				value = keys.length > 1 ? keys[1] : "";
				break;
			}
		}
		return value;
	}

}
