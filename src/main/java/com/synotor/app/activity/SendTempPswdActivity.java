/*
 * Lets the user issue a time-limited door password or QR code for one locally stored device and
 * send it to a phone number, an email address or the current account. initView looks the device up
 * from the intent's serial and MAC and shows or hides sections based on its function map, the
 * overseas-edition flag and Wi-Fi support; initEvent then reads those visibilities. click
 * validates the receiver, dates and usage count and hands off to getTempPassword, which posts a
 * JSON command on a worker thread. Date pickers and the contact picker report back through
 * onActivityResult into the same text fields that click validates. The fields count,
 * shareStartTime and shareEndTime are filled during a send and read later by share.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.MyDatePicker;
import com.synotor.app.services.TimerMsgConstants;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;
import com.sydelix.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in view fields looked up once in initView; the progress dialog field is
 * shared by click, onActivityResult and the worker thread in getTempPassword.
 */
public class SendTempPswdActivity extends Activity {

	/**
	 * Values sent as pwd_type: 1 when the device has the temporary numeric password function, 2
	 * otherwise.
	 */
	public static final int NUMBER_PWD_REQ = 1;
	public static final int QRCODE_PWD_REQ = 2;

	/**
	 * Used both as request codes for the date picker and as the DATE extra value telling it which
	 * end of the range is being picked; onActivityResult switches on the returned result code with
	 * these same values.
	 */
	public static final int ACTIVITY_RESULT_START = 3;
	public static final int ACTIVITY_RESULT_END = 4;
	/**
	 * Request code for the system contact picker, checked first in onActivityResult.
	 */
	private static final int REQUEST_CONTACT = 1;

	/**
	 * Extra key used both ways: sent to the picker with ACTIVITY_RESULT_START or
	 * ACTIVITY_RESULT_END, and read back as the chosen date string.
	 */
	public static final String DATE = "com.synotor.app.fragment.LockSendKeyActivity.DATE";
	public static final String START_DATE = "com.synotor.app.fragment.LockSendKeyActivity.START_DATE";
	public static final String END_DATE = "com.synotor.app.fragment.LockSendKeyActivity.END_DATE";

	private Activity context = null;
	private EditText phone_edit = null;
	private EditText phonePrefix = null;
	private TextView textView = null;
	private EditText code_edit = null;
	private Button get_code = null;
	private Button send_pswd = null;
	private String phoneNo = null;

	private TextView mTextTitle = null;

	private DeviceDom mDevice = null;
	private LinearLayout mSendPwdLayout = null;
	private LinearLayout mShareLayout = null;
	private LinearLayout mUsageCountLayout = null;
	private LinearLayout mStartLayout = null;

	private LinearLayout mPasswordTip = null;
	private LinearLayout mPhonePrefixLayout = null;

	private TextView mStartTimeTv = null;
	private EditText mUsageCountEdt = null;
	private ImageView mQrCodeImage = null;

	/**
	 * Both are formatted as "MM-dd HH:mm" in getTempPassword and stay null until a send parses the
	 * dates; share appends them to its text.
	 */
	private String shareStartTime = null;
	private String shareEndTime = null;

	private ImageButton mWeChatBtn = null;
	private ImageButton mQQBtn = null;

	private Button mContactBtn = null;
	/**
	 * Stays null when no device matched in initView, so every lookup checks for null first.
	 */
	private Map<String, String> devFuncMap;

	/**
	 * -1 means no usage limit is sent. It is set only when the usage-count row is visible and the
	 * entry parses to 0..60 inclusive; for example "5" sends use_count 5, while "61" resets it to
	 * -1 and aborts the send.
	 */
	private int count = -1;
	/**
	 * Index of the number picked in showSingleChoiceDialog, reset to 0 each time the dialog opens.
	 */
	private int selectIndex;

	/* 保存电话联系人的Array */
	private List<String> phoneNumberArray = new ArrayList<String>();

	/**
	 * Read once when the activity object is constructed, not on each use.
	 */
	final String username = MyApplication.getInstance().getUserName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp_pswd);
		context = this;
		// initView must run first because initEvent decides from the visibilities initView sets
		// whether to attach its listener.
		initView();
		initEvent();
	}

	/**
	 * Builds the layout for three cases: a QR-code device, a Wi-Fi QR-code device that also needs
	 * a start time and usage count, and a plain password device. If no device matches, nothing is
	 * hidden and devFuncMap stays null.
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		phone_edit = (EditText) findViewById(R.id.phone_edit);
		phonePrefix = (EditText) findViewById(R.id.phone_prefix_edit);
		send_pswd = (Button) findViewById(R.id.send_temp_psd);
		textView = (TextView) findViewById(R.id.effective_date);
		dialog = new ProgressDialog(this);
		mTextTitle = (TextView) findViewById(R.id.tv_temp_pwd_title);
		mSendPwdLayout = (LinearLayout) findViewById(R.id.ly_temp_pwd);

		mUsageCountLayout = (LinearLayout) findViewById(R.id.frequency_ly_end);
		mStartLayout = (LinearLayout) findViewById(R.id.time_ly_start);

		mPasswordTip = (LinearLayout) findViewById(R.id.password_tip);
		mPhonePrefixLayout = (LinearLayout) findViewById(R.id.phone_prefix_layout);

		mStartTimeTv = (TextView) findViewById(R.id.effective_start);
		mUsageCountEdt = (EditText) findViewById(R.id.effective_frequency_edt);
		mContactBtn = (Button) findViewById(R.id.get_contact_btn);

		mShareLayout = (LinearLayout) findViewById(R.id.qrcode_layout);
		mQrCodeImage = (ImageView) findViewById(R.id.show_qrcode_image);
		mWeChatBtn = (ImageButton) findViewById(R.id.wechat_share);
		mQQBtn = (ImageButton) findViewById(R.id.qq_share);

		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String dev_sn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);
		String dev_mac = getIntent().getStringExtra(DeviceDom.DEVICE_MAC);

		// Three-argument lookup by user, serial and MAC; getTempPassword later repeats the lookup
		// with only user and serial.
		mDevice = deviceData.getDevice(username, dev_sn, dev_mac);
		if (mDevice != null) {
			devFuncMap = DeviceDom.getDevFuncMap(mDevice.getFunction());
			// Domestic QR-code devices hide the whole receiver section, so click sends to the
			// user's own account; overseas QR-code devices keep the receiver section and hide only
			// the tip.
			if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)) {
				mTextTitle.setText(R.string.activity_device_send_qrcode);
				if (ContentUtils.overseasEdition) {
					// 海外版隐藏发送按钮下面的提示。
					mPasswordTip.setVisibility(View.GONE);
				} else {
					// 屏蔽发送密码这一块
					mSendPwdLayout.setVisibility(View.GONE);
				}
				// Showing these rows also makes click require a start time and a usage count,
				// since it checks the usage row's visibility.
				if (mDevice.getSupportWifi() == 1) {
					// 显示使用次数和开始时间
					mUsageCountLayout.setVisibility(View.VISIBLE);
					mStartLayout.setVisibility(View.VISIBLE);
				}
			} else {
				// 如果不是海外版隐藏前缀输入框
				if (!ContentUtils.overseasEdition) {
					mPhonePrefixLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The watcher is attached only when both the receiver section and the prefix field start
	 * visible, so domestic builds never toggle the prefix.
	 */
	private void initEvent() {
		// 如果没有输入phone前缀框，就不设特殊事件。
		if (mSendPwdLayout.getVisibility() == View.GONE || mPhonePrefixLayout.getVisibility() == View.GONE) {
			return;
		}
		phone_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 如果是邮箱，隐藏地区码。
				String phonenum = phone_edit.getText().toString().trim();
				if (phonenum.indexOf("@") != -1) {
					mPhonePrefixLayout.setVisibility(View.GONE);
				} else {
					if (mPhonePrefixLayout.getVisibility() == View.GONE) {
						mPhonePrefixLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Dispatches taps by view id from the layout's click handlers; each send validation failure
	 * dismisses the progress dialog and breaks out before any network call.
	 */
	public void click(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.get_contact_btn:
			startContact();
			break;
		// Both date cases show the progress dialog before launching the picker; onActivityResult
		// dismisses it when any non-contact result returns.
		case R.id.effective_start:
			dialog.setTitle(getResources().getString(R.string.tmp_pswd_wait));
			dialog.setMessage(getResources().getString(R.string.tmp_pswd_loading));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.show();
			intent = new Intent(this, MyDatePicker.class);
			Bundle startBundle = new Bundle();
			startBundle.putInt(DATE, ACTIVITY_RESULT_START);
			intent.putExtras(startBundle);
			intent.putExtra("from", 2);
			startActivityForResult(intent, ACTIVITY_RESULT_START);
			break;
		case R.id.effective_date:
			dialog.setTitle(getResources().getString(R.string.tmp_pswd_wait));
			dialog.setMessage(getResources().getString(R.string.tmp_pswd_loading));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.show();
			intent = new Intent(this, MyDatePicker.class);
			Bundle bundle = new Bundle();
			bundle.putInt(DATE, ACTIVITY_RESULT_END);
			intent.putExtras(bundle);
			intent.putExtra("from", 2);
			startActivityForResult(intent, ACTIVITY_RESULT_END);
			break;
		case R.id.send_temp_psd:
			dialog.setTitle(getResources().getString(R.string.tmp_pswd_wait));
			dialog.setMessage(getResources().getString(R.string.tmp_pswd_loading));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.show();

			// Without a device record there is no permission to issue passwords, so the send stops
			// here.
			if (mDevice == null) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.no_permitted, Toast.LENGTH_SHORT).show();
					}
				});
				dialog.dismiss();
				break;
			}

			String phone = null;
			// 处理发送者的手机号码， 分隔开，去掉空格，有前缀就添加。
			if (devFuncMap == null || !devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)
					|| (ContentUtils.overseasEdition)) {
				// Splitting on "(" drops the " (name)" suffix that getPhoneContacts and the choice
				// dialog append, and the replace removes spaces; "138 0000 0000 (Name)" becomes
				// "13800000000".
				String[] tmp = phone_edit.getText().toString().split("\\(");
				if (tmp != null) {
					phone = tmp[0].replace(" ", "");

					// 海外版本需要添加国别前缀。
					if (ContentUtils.overseasEdition && mPhonePrefixLayout.getVisibility() != View.GONE) {
						if (phonePrefix.getText().length() == 0) {
							phone = "+86" + phone;
						} else {
							phone = "+" + phonePrefix.getText().toString().trim() + phone;
						}
					}
				}
				if (phone == null || phone.length() == 0) {
					// 收信人为空。
					Toast.makeText(getApplicationContext(), R.string.tmp_pswd_receiver_null, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
				}
			} else {
				phone = MyApplication.getInstance().getUserName();
			}

			// The end date is always required, even when the start-date row is hidden.
			if (textView == null || textView.getText().length() == 0) {
				Toast.makeText(this, R.string.tmp_pswd_limit_date, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			}

			String clientId = MyApplication.getInstance().getClientId();
			String devSn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);
			// 验证使用次数
			if (mUsageCountEdt != null && mUsageCountLayout != null && mUsageCountLayout.getVisibility() == View.VISIBLE) {
				// 检查开始时间
				if (mStartTimeTv == null || mStartTimeTv.getText().length() == 0) {
					Toast.makeText(this, R.string.tmp_pswd_limit_start, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
				}
				if (mUsageCountEdt.getText().toString().length() <= 0) {
					ToastUtil.showToast(this, R.string.tmp_pswd_limit_count_format);
					dialog.dismiss();
					break;
				}
				try {
					count = Integer.parseInt(mUsageCountEdt.getText().toString().trim());
				} catch (NumberFormatException nfe) {
					ToastUtil.showToast(this, R.string.tmp_pswd_limit_count_format);
					dialog.dismiss();
					break;
				}
				// Out-of-range values reset count to -1 so a later send from another path does not
				// reuse the rejected value.
				if (count < 0 || count > 60) {
					count = -1;
					ToastUtil.showToast(this, R.string.tmp_pswd_limit_count_format);
					dialog.dismiss();
					break;
				}
			}

			// 获取临时密码
			getTempPassword(clientId, devSn, phone);
			break;
		case R.id.wechat_share:
			share("Wechat");
			break;
		case R.id.qq_share:
			share("QQ");
			break;
		default:
			break;
		}
	}

	/**
	 * The share text uses the device name, the usage count and the formatted start and end times.
	 * The image path matches the file written after a successful QR-code send, and the share
	 * buttons live in the layout shown only then. A platform name of "QQ" gets a title and title
	 * URL, and any other name gets a plain URL.
	 */
	private void share(String platform) {
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();

		if (platform.equals("QQ")) {
			oks.setTitle("QRCode");
			oks.setTitleUrl("http://www.vendor.example");
		} else {
			oks.setUrl("http://www.vendor.example");
		}
		// 设置文本
		StringBuilder shareContent = new StringBuilder();
		shareContent.append(getResources().getString(R.string.tmp_pswd_device)).append(mDevice.getDevName())
				.append("  ");
		shareContent.append(getResources().getString(R.string.tmp_pswd_use_count)).append(count).append(" ")
				.append(shareStartTime).append("~").append(shareEndTime);
		oks.setText(shareContent.toString());
		// 设置本地该图片的绝对路径
		oks.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/doormasterQRPhoto/"
				+ "qrPhoto.png");

		// Just before sending, the callback blanks the text, title and title URL in the final
		// share parameters.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				paramsToShare.setText(null);
				paramsToShare.setTitle(null);
				paramsToShare.setTitleUrl(null);
			}
		});
		oks.setPlatform(platform);
		oks.show(MyApplication.getInstance());
	}

	/**
	 * The picked contact URI comes back to onActivityResult under REQUEST_CONTACT.
	 */
	private void startContact() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, REQUEST_CONTACT);
	}

	/**
	 * Matches exactly 11 digits starting with 13, 15, 17 or 18; "13812345678" matches, while
	 * "16812345678" and "1381234567" do not.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 获取临时密码
	 */
	private void getTempPassword(final String clientId, final String devSn, final String phone) {
		Thread getTempPwd_th = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("client_id", clientId);
					json.put("resource", "password");
					json.put("operation", "POST");
					JSONObject data = new JSONObject();
					data.put("dev_sn", devSn);
					data.put("receiver", phone);
					// 设备密码固定123456

					data.put("verifynum", "123456");
					String username = MyApplication.getInstance().getUserName();
					DeviceData deviceData = new DeviceData(MyApplication.getInstance());
					// Re-checks that the device still exists for this user before building the
					// rest of the request.
					DeviceDom device = deviceData.getDevice(username, devSn);
					if (device == null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.no_permitted, Toast.LENGTH_SHORT)
										.show();
							}
						});
						dialog.dismiss();
					} else {
						// 根据设备功能设置密码类型
						if (devFuncMap != null && devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_PWD)) {
							data.put("pwd_type", NUMBER_PWD_REQ);
						} else {
							data.put("pwd_type", QRCODE_PWD_REQ);
						}
						// 当前系统语言
						String language = Locale.getDefault().getLanguage();
						data.put("language", language);
						// -1 from click means no use_count key is sent at all.
						if (count >= 0 && count <= 60) {
							data.put("use_count", count);
						}
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						SimpleDateFormat sdf_send = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
						SimpleDateFormat sdf_send_share = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
						// start_date is optional and sent only when the start field has text;
						// shareStartTime is left unchanged otherwise.
						if (mStartTimeTv != null && mStartTimeTv.getText() != null && mStartTimeTv.getText().length() > 0) {
							String startTime = mStartTimeTv.getText().toString().trim();
							Date date_start = sdf.parse(startTime);
							String start_date_send = sdf_send.format(date_start);
							// xx-xx xx:xx
							shareStartTime = sdf_send_share.format(date_start);
							data.put("start_date", start_date_send);
						}
						String endTime = textView.getText().toString().trim();
						Date date_end = sdf.parse(endTime);
						String end_date_send = sdf_send.format(date_end);
						shareEndTime = sdf_send_share.format(date_end);
						data.put("end_date", end_date_send);
						json.put("data", data);
						String url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
						Log.d("json", "json:" + data.toString());
						JSONObject tempPwd_ret = MyHttpClient.connectPost(url, json);
						dialog.dismiss();
						// A null reply or one without "ret" counts as no response from the server.
						if (tempPwd_ret != null && !tempPwd_ret.isNull("ret")) {
							int ret = tempPwd_ret.getInt("ret");
							Log.e("tempPwd_ret", "tempPwd_ret:" + ret);
							if (ret == Constants.RET_SUCCESS && !tempPwd_ret.isNull("pwd")) {
								// 临时密码，和二维码字符串。
								tempPwd_ret.getString("pwd");
								final String qrcode;
								// A success reply may lack a QR code; the UI part then shows only
								// the toast.
								if (tempPwd_ret.isNull("qrcode")) {
									qrcode = null;
								} else {
									qrcode = tempPwd_ret.getString("qrcode");
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(SendTempPswdActivity.this, R.string.tmp_pswd_send_success,
												Toast.LENGTH_SHORT).show();
										// The QR string is Base64 image data: it is decoded to a
										// bitmap for display, re-encoded as PNG, and written to
										// external storage, but only when that storage is mounted,
										// so share can attach it.
										if (devFuncMap != null
												&& devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)
												&& qrcode != null) {
											mShareLayout.setVisibility(View.VISIBLE);
											String code = qrcode.trim();
											byte[] data = Base64.decode(code, Base64.DEFAULT);
											Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
											mQrCodeImage.setImageBitmap(bitmap);
											ByteArrayOutputStream stream = new ByteArrayOutputStream();
											bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
											byte[] byteArray = stream.toByteArray();
											if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
												File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()
														+ "/doormasterQRPhoto");
												// If a plain file occupies the directory path, it is
												// deleted before the directory is created.
												if (!dir.isFile()) {
													dir.mkdir();
												} else {
													dir.delete();
													dir.mkdir();
												}
												File file = new File(dir, "qrPhoto.png");
												try (FileOutputStream fos = new FileOutputStream(file)) {
													fos.write(byteArray, 0, byteArray.length);
													fos.flush();
												} catch (FileNotFoundException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
									}
								});

							} else {
								// 提示错误
								Looper.prepare();
								Toast.makeText(SendTempPswdActivity.this, "ret" + ret, Toast.LENGTH_SHORT).show();
								Looper.myLooper().quitSafely();
								Looper.loop();
							}
						} else {
							ToastUtil.showToast(SendTempPswdActivity.this, R.string.server_not_react);
						}
					}
				} catch (JSONException ex) {
					Log.e("jsonObject error", "jsonObject error");
					ex.printStackTrace();
					dialog.dismiss();
					ToastUtil.showToast(SendTempPswdActivity.this, R.string.server_error);
				} catch (Exception e) {
					e.printStackTrace();
					dialog.dismiss();
					ToastUtil.showToast(SendTempPswdActivity.this, getString(R.string.unknown_error) + e.getMessage());
				}

			}
		});
		getTempPwd_th.start();
	}

	/**
	 * Contact results fill the receiver field. Every other result first dismisses the progress
	 * dialog shown by click, then uses the result code to pick which date field receives the DATE
	 * string.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.Assert(data != null);

		// 电话本联系人返回电话号码。
		if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
			// 这里没有处理外国号码加+号问题。
			if (data != null) {
				String contactName = getPhoneContacts(data);
				// An empty string means the contact had several numbers, or none, and the choice
				// dialog fills the field later, so the field is left untouched here.
				if (contactName != null && contactName.length() > 0) {
					phone_edit.setText(contactName);
				}
			}
		} else {
			dialog.dismiss();
			// TODO 应该对确认进行判断。
			switch (resultCode) {
			case ACTIVITY_RESULT_START:
				String start_date = data.getStringExtra(DATE);
				mStartTimeTv.setText(start_date);
				break;
			case ACTIVITY_RESULT_END:
				String end_date = data.getStringExtra(DATE);
				textView.setText(end_date);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the picked contact's name and _ID, then queries its phone rows by contact id. With
	 * several numbers, it fills phoneNumberArray with "number (name)" entries, opens the choice
	 * dialog and returns "". With one number, it returns that number with its suffix. With no
	 * rows, no name or an empty cursor, it returns "".
	 */
	private String getPhoneContacts(Intent data) {
		String usernumber = "";
		// 创建内容解析者
		ContentResolver contentResolver = getContentResolver();
		Uri contactData = data.getData();
		// 查询就是输入URI等参数,然后返回一个Cursor对象
		Cursor cursor = managedQuery(contactData, null, null, null, null);
		if (cursor.getCount() == 0) {
			usernumber = "";
		} else {
			cursor.moveToFirst();
			String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			if (displayName != null) {
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
				if (phone != null) {
					// 遍历结果集,取出我们想要的字段
					if (phone.getCount() > 1) {
						phoneNumberArray.clear();
						while (phone.moveToNext()) {
							// 取出号码
							usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							if (usernumber != null) {
								usernumber += " (" + displayName + ")";// 手机号！
								phoneNumberArray.add(usernumber);
							}
						}
						// 多个号码 选择一个 弹出并返回电话号码
						phone.close();
						showSingleChoiceDialog();
						return "";
					} else if (phone.getCount() > 0) {
						while (phone.moveToNext()) {
							// 取出号码
							usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

							usernumber += " (" + displayName + ")";// 手机号！
						}
					}
					phone.close();
				}
			}
		}

		return usernumber;
	}

	/**
	 * The dialog items are the "number (name)" strings from getPhoneContacts; confirming copies
	 * the chosen one into the receiver field, whose suffix click strips again.
	 */
	private void showSingleChoiceDialog() {
		final String[] items = phoneNumberArray.toArray(new String[phoneNumberArray.size()]);
		// 设置默认选中的项
		selectIndex = 0;
		AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(SendTempPswdActivity.this);
		singleChoiceDialog.setTitle(getResources().getString(R.string.tmp_pswd_select_phone));
		// 第二个参数是默认选项，此处设置为0
		singleChoiceDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectIndex = which;
			}
		});
		singleChoiceDialog.setPositiveButton(getResources().getString(R.string.ensure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (selectIndex != -1) {
							phone_edit.setText(items[selectIndex]);
						}
					}
				});
		singleChoiceDialog.show();

	}

	/**
	 * Countdown shared through static fields, so all callers see one timer and one
	 * remaining-seconds value.
	 */
	public static class TimerUtil {

		/**
		 * 计时器
		 */
		private static Timer timer = null;

		/**
		 * 计时秒（2分钟）
		 */
		public static int time = 120;

		/**
		 * 启动计时器
		 * 
		 * @param handler
		 */
		public static void startTimer(final Handler handler) {
			// Ticks every 1000 ms with no initial delay; the first tick sends 119. At 0 it resets
			// time to 120, sends message 0 and cancels itself, so each start runs about two
			// minutes.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					time--;
					if (time == 0) {
						time = 120;
						handler.sendEmptyMessage(0);
						timer.cancel();
					} else {
						handler.sendEmptyMessage(time);
					}
				}
			}, 0, 1000);
		}

		/**
		 * 停止计时器
		 */
		public void stopTimer() {
			// Resetting time here lets the next startTimer count a full 120 seconds again.
			if (timer != null) {
				time = 120;
				timer.cancel();
				timer = null;
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 重置获取验证码按钮
				get_code.setText(R.string.activity_device_get_code);
				get_code.setEnabled(true);
				break;
			default:
				get_code.setText("剩余" + msg.what + "秒");
				break;
			}
		}
	};

	/**
	 * Created in initView and reused for every progress display; it is dismissed on each failure
	 * path, in onActivityResult and by the worker thread.
	 */
	ProgressDialog dialog;
}
