/*
 * Feeds the device list with the current user's stored devices, each wrapped in a SortDev whose
 * scanned flag starts false. sortList moves a scanned device to the end of the scanned group,
 * ahead of every unscanned one. Tapping a row first checks Bluetooth, then branches on the
 * device's enable code: 1 shows an out-of-time toast, 2 offers deletion, and any other value
 * either retypes lock devices or sends an open request through the static onTouchListener. The
 * static pressed flag blocks a second open until the callback or setButton clears it. The callback
 * logs the result through the static UploadRecordUtil, so setTouchListener and setUploadUtil must
 * be called before an open.
 */
package com.synotor.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.DeviceInfoActivity;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.DevListFragment;
import com.synotor.app.task.MyHttpClient;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;
import com.synotor.utils.UploadRecordUtil;
import com.sydelix.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter {
	private static final boolean SCANED = true;
	private static final boolean SCANED_NULL = false;

	private static String currentOpenDevSn;
	private Activity act;
	private DevListFragment fragment;
	private LayoutInflater mInflator;
	/**
	 * Static, so shared by every adapter instance; set true before an open request and cleared on
	 * the UI thread by the callback or by setButton.
	 */
	public static boolean pressed = false;
	/**
	 * Order is all scanned devices first, then unscanned; sortList replaces this list object
	 * rather than editing it.
	 */
	public ArrayList<SortDev> devList = new ArrayList<SortDev>();
	private static onTouchListener mListener;
	private static UploadRecordUtil uploadUtil;
	private DeviceData deviceData;
	private static final int REQUEST_ENABLE_BT = 1;
	BluetoothManager manager;
	BluetoothAdapter mAdapter;
	public static UploadRecordUtil getUploadUtil() {
		return uploadUtil;
	}

	public static void setUploadUtil(UploadRecordUtil uploadUtil) {
		DeviceListAdapter.uploadUtil = uploadUtil;
	}

	public DeviceListAdapter(Activity activity, DevListFragment devFragment) {
		MyLog.Assert(activity != null);
		MyLog.Assert(devFragment != null);
		act = activity;
		fragment = devFragment;
		mInflator = LayoutInflater.from(activity);
		manager = (BluetoothManager) activity
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter returns null on hardware without Bluetooth; the click handler checks for null
		// before use.
		mAdapter = manager.getAdapter();
		//检索保存好的devicelist
		deviceData = new DeviceData(MyApplication.getInstance());
		//获取当前登录用户名
		String username = MyApplication.getInstance().getUserName();
		//从用户数据库获取该用户所拥有的设备
		ArrayList<DeviceDom> devSnList =  deviceData.getDeviceList(username);
		// A null or empty stored list leaves devList empty, so the list shows no rows.
		if (devSnList != null && !devSnList.isEmpty()) {
			for (DeviceDom device : devSnList) {
				SortDev sortDev = new SortDev(device, SCANED_NULL);
				devList.add(sortDev);
			}
		}
	}

	// 将扫描到的设备标为已扫描并重新排序
	public void sortList(DeviceDom device) {
		// 只有扫描到之后才进行如下操作
		if (device == null || device.getDevSn() == null) {
			// No change for a null device or serial, or when there are no rows to reorder.
			return;
		} else {
			if ((devList == null) || (devList.isEmpty())) {
				return;
			}
		}
		// The scanned entry wraps the passed DeviceDom, not the stored one, and is added even if
		// its serial was not in the list. Example: [A scanned, B, C]; scanning C gives [A, C, B];
		// scanning A next gives [C, A, B].
		SortDev scanDoor = new SortDev(device, SCANED);
		ArrayList<SortDev> temp_list = new ArrayList<SortDev>();
		//把其他已扫描的设备添加到tempList中
		for (SortDev door : devList) {
			if (door.scaned && !door.device.getDevSn().equals(device.getDevSn())) {
				temp_list.add(door);
			}
		}
		//扫描这个插入到tempList中
		temp_list.add(scanDoor);
		//把其余未扫描到的设备放入到tempList中
		for (SortDev door : devList) {
			if (!door.device.getDevSn().equals(device.getDevSn()) && !door.scaned) {
				temp_list.add(door);
			}
		}
		// A new list object, so references taken from devList earlier do not see the new order.
		devList = new ArrayList<SortDev>(temp_list);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devList.size();
	}

	@Override
	public Object getItem(int pos) {
		return devList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is only the position, which changes after sortList, so it does not identify a
		// device.
		return pos;
	}

	private SortDev getDev(int pos) {
		return devList.get(pos);
	}

	/**
	 * Picks the icon from privilege and scanned state; any privilege other than super or admin
	 * uses the default pair.
	 */
	private int getResId(SortDev dev_sort) {
		int id = ContentUtils.getNotScandImg();
		switch (dev_sort.device.getPrivilege()) {
		case DeviceDom.DEV_PRIVILEGE_SUPER:
			if (dev_sort.scaned) {
				id = ContentUtils.getSuperAdminScandImg();
			} else {
				id = ContentUtils.getSuperAdminNotScandImg();
			}
			break;

		case DeviceDom.DEV_PRIVILEGE_ADMIN:
			if (dev_sort.scaned) {
				id = ContentUtils.getAdminScandImg();
			} else {
				id = ContentUtils.getAdminNotScandImg();
			}
			break;

		default:
			if (dev_sort.scaned) {
				id = ContentUtils.getScandImg();
			} else {
				id = ContentUtils.getNotScandImg();
			}
			break;
		}
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String dev_sn;
		final SortDev dev_sort;
		final ViewHolder holder;
		final int dev_type;
		final String dev_name;
		// Reuses a recycled row and its cached views when possible; a new row is inflated and
		// tagged with a holder.
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.item_frag_locklist, null);
			holder = new ViewHolder();
			holder.devName = (TextView) convertView .findViewById(R.id.frag_lock_info);
			holder.item = (LinearLayout) convertView.findViewById(R.id.frag_item);
			holder.image = (ImageView) convertView.findViewById(R.id.frag_img_lock);
			holder.devInfoImage = (ImageView) convertView.findViewById(R.id.frag_img_lock_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// These finals are captured by the listeners below; the listeners are replaced on every
		// bind, so they always act on this position's device.
		dev_sort = getDev(position);
		dev_type = dev_sort.device.getDevType();
		dev_sn = dev_sort.device.getDevSn();
		dev_name =  dev_sort.device.getDevName();
		holder.devName.setText(dev_name);
		//设置设备名字的样式
		if ((getResId(dev_sort) == R.drawable.open_blue) || dev_sort.scaned) {
			int highlightcolor = MyApplication.getInstance().getResources().getColor(R.color.main_highlight_textcolor);
			holder.devName.setTextColor(highlightcolor);
		} else {
			int maintextcolor = MyApplication.getInstance().getResources().getColor(R.color.main_textcolor);
			holder.devName.setTextColor(maintextcolor);
		}
		holder.image.setImageResource(getResId(dev_sort));

		//设备item的点击响应事件
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When Bluetooth is off or absent, the system enable prompt opens; its result
				// reaches act with request code 1.
				if (mAdapter != null && mAdapter.isEnabled()) {
					fragment.getScanList(false);
					MyLog.debug("touch:" + dev_sort.device.toString());
					//若是不在一个可用时间内，则直接提示
					if (dev_sort.device.getEnable() == 1) {
						Toast.makeText(act, R.string.unreach_the_useful_time, Toast.LENGTH_SHORT).show();
					} else if (dev_sort.device.getEnable() == 2) {
						//删除dev_sn所指向的设备
						//是否确定删除对话框
						AlertDialog.Builder deletMsgDialog = new AlertDialog.Builder(act);
						deletMsgDialog.setTitle(R.string.remind);
						deletMsgDialog.setMessage(R.string.out_of_limit_date);
						deletMsgDialog.setPositiveButton(R.string.lock_info_input_ensure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								String userName = MyApplication.getInstance().getUserName();
								// Removes the device from storage and from the visible list, then
								// refreshes.
								deviceData.deleteDevice(userName, dev_sort.device);
								devList.remove(dev_sort);
								DeviceListAdapter.this.notifyDataSetChanged();
								dialog.dismiss();
							}
						});
						deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
						deletMsgDialog.create().show();
					} else {
						MyLog.debug("open:" + dev_type);
						if (dev_type == DeviceDom.DEV_TYPE_LOCK)
						{
							// For a lock-type device, every stored device of the user with this
							// serial is re-saved as an access controller; this tap sends no open
							// request.
							ArrayList<DeviceDom> deviceList = deviceData.getDeviceList(MyApplication.getInstance().getUserName(),dev_sn);
							for (DeviceDom dev : deviceList) {
								dev.setDevType(DeviceDom.DEV_TYPE_ACCESS_CONTROLLER);
								deviceData.saveDevice(dev);
							}
						} else {
							MyLog.debug("open:" + dev_type);
							//这个按钮被按下
							if (!pressed) {
								//执行开门
								MyLog.debug("open:" + dev_type);
								// 接收打开门锁返回的错误码							
								LibInterface.ManagerCallback openCallback = new LibInterface.ManagerCallback() {
									@Override
									public void setResult(final int result,Bundle bundle) {
										// Handling is posted to the UI thread because it changes
										// pressed and shows toasts; pressed is cleared first so a
										// later tap can open again.
										act.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												pressed = false;
												// The record is created for this MAC before the
												// outcome is known; on failure setOpRet is not
												// called, so the record keeps whatever result
												// setRecord left.
												getUploadUtil().setRecord(dev_sort.device.getDevMac());
												if (result == Constants.RESULT_CALLBACK_SUCCESS) {// 流程进行
													if (dev_type == DeviceDom.DEV_TYPE_READER|| dev_type == DeviceDom.DEV_TYPE_QRCODE_DEVICE) {
														ToastUtil.showToast(MyApplication.getInstance(),R.string.operation_success);
													} else {
														Constants.tips(result);
													}
													// 开门记录标记为0，表示成功开门
													getUploadUtil().setOpRet(0);
												} else {// 流程出错
													Constants.tips(result);
													// A user-not-registered result sends a delete to the
													// server; the local copy is left untouched here.
													if (result == Constants.RESULT_CALLBACK_ERROR_USER_NOT_REG) {
														//若返回结果为6，则从后台删除此设备
														deleteDevice(dev_sort.device.getDevSn());
													}
												}
												//保存开门记录
												getUploadUtil().saveRecord();
											}
										});
									}
								};
								// Set before the request is sent, so a second tap while opening
								// shows the opening toast instead.
								pressed = true;
								Intent intent = new Intent();
								String mac = dev_sort.device.getDevMac();
								if (mac == null) {
									MyLog.debug("open mac null");
									ToastUtil.showToast(MyApplication.getInstance(), R.string.open_failed);
								} else {
									intent.putExtra(DeviceDom.DEVICE_SN, dev_sn);
									intent.putExtra(DeviceDom.DEVICE_MAC,mac);
									// Requires a listener registered through setTouchListener; the
									// intent carries only the serial and MAC extras.
									mListener.onTouch(intent, openCallback);
								}
							} else {
								//如果这个按钮处于被按下的状态的话，弹出提示
								ToastUtil.showToast(MyApplication.getInstance(),R.string.opening);
							}
						}
					}
				} else {
					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					act.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				}
			}
		});

		holder.devInfoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, DeviceInfoActivity.class);
				intent.putExtra(DeviceDom.DEVICE_SN, dev_sn);
				intent.putExtra(DeviceDom.DEVICE_MAC, dev_sort.device
						.getDevMac());
				intent.putExtra(DeviceDom.DEVICE_TYPE, dev_type);
				// The info screen gets serial, MAC and type; its result returns to act under
				// MAIN_ACTIVITY_REQ_CODE.
				act.startActivityForResult(intent, MainActivity.MAIN_ACTIVITY_REQ_CODE);
			}
		});

		return convertView;
	}

	public static void setTouchListener(onTouchListener listener) {
		mListener = listener;
	}

	public static void setButton() {
		// Lets callers clear the pressed flag without a callback result.
		pressed = false;
	}

	/**
	 * Pairs a device with its scanned flag; the flag sets both the icon and the position in
	 * sortList.
	 */
	public class SortDev {
		DeviceDom device = null;
		boolean scaned = false;

		public SortDev(DeviceDom device, boolean scaned) {
			this.device = device;
			this.scaned = scaned;
		}
	}

	public interface onTouchListener {
		/**
		 * Implementations receive the serial and MAC extras and report the outcome through the
		 * callback's setResult.
		 */
		public void onTouch(Intent intent, LibInterface.ManagerCallback result);
	}

	class ViewHolder {
		TextView devName;
		LinearLayout item;
		ImageView image;
		ImageView devInfoImage;
	}

	// 从后台删除设备
	private void deleteDevice(final String dev_sn) {
		// Posts the delete on a new thread so no network work runs on the UI thread; a JSON error
		// is only printed, and the response is not read.
		Thread deletebackup_th = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				String client_id = MyApplication.getInstance().getClientId();
				String userName = MyApplication.getInstance().getUserName();
				try {
					json.put("client_id", client_id);
					json.put("resource", "key");
					json.put("operation", "DELETE");
					JSONArray data = getDelData(userName, dev_sn);
					json.put("data", data);
					// The target is the application's server URL followed by COMMANDS_URL.
					String del_url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
					MyHttpClient.connectPost(del_url, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		deletebackup_th.start();
	}

	protected JSONArray getDelData(String userName, String dev_sn)
			throws JSONException {
		// Builds a one-element array: [{"comm_id":1,"dev_sn":dev_sn,"receiver":userName}].
		JSONObject json = new JSONObject();
		JSONArray data = new JSONArray();
		json.put("comm_id", 1);
		json.put("dev_sn", dev_sn);
		json.put("receiver", userName);
		data.put(json);
		return data;
	}
}
