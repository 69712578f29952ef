/*
 * Fragment behind a single open button: a tap picks one of the current user's stored devices and
 * asks the device SDK to open it. The tap path runs init's click listener, then onceOpen. That
 * opens a lone stored device with a known MAC straight away, or starts an SDK scan whose callback
 * matches scanned serials against devList and keeps the strongest signal. Both routes check the
 * device with enableOpen and end in open, which builds an SDK model with getLibDev and calls
 * controlDevice; its callback reports the outcome on the UI thread and saves an open record. The
 * flags ispressed and the static mScanning block overlapping attempts and are cleared on the
 * failure paths and when the callback finishes.
 */
package com.synotor.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.database.UsersCardData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.domain.UsersCardDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.task.MyHttpClient;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.sdk.ScanCallback;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;
import com.synotor.utils.UploadRecordUtil;
import com.sydelix.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class OnceOpenFragment extends Fragment {

    private ImageButton onceOpenBtn = null;
    /**
     * Set when an open attempt starts; while it is true, further taps only show the opening toast
     * instead of starting another attempt.
     */
    private boolean ispressed = false;
    /**
     * Name of the device being opened, stored by open so the SDK callback can show it and save it
     * as the last device.
     */
    private String openDevName = null;

    private static Handler mHandler = new Handler();
    private static final int SCAN_DELAY = 500;
    /**
     * Static, so it is shared by every instance of this fragment and can be reset from outside
     * through setScanState; true from a successful scan start until the scan result handling or
     * the open callback clears it.
     */
    private static boolean mScanning = false;
    private static BluetoothLeService mLeService;
    private static Map<BluetoothDevice, Integer> scanMap = new HashMap<BluetoothDevice, Integer>();
    private static List<Map.Entry<BluetoothDevice, Integer>> list = new ArrayList<Map.Entry<BluetoothDevice, Integer>>();
    private static DeviceData devData=new DeviceData(MyApplication.getInstance());
    /**
     * Current user's stored devices, loaded in init; the click listener, the scan callback's
     * serial matching and the last-device fallback all read it.
     */
    private static ArrayList<DeviceDom> devList;
    /**
     * Created fresh in open before the SDK call, so the open callback writes the MAC and result
     * into the record for that attempt and then saves it.
     */
    private UploadRecordUtil util;
    
    /**
     * Created and loaded in init and released in onDestroyView; openMusic holds the sample id
     * returned by load.
     */
    private SoundPool openSoundPool;
    private int openMusic;
    
    private TextView last_device_tv = null;
    private LinearLayout contentTop=null;
    private LinearLayout contentNull=null;
    private LinearLayout contentImageBtn=null;
    private LinearLayout contentBottom=null;
    private TextView firstTitle=null;
    private TextView secondTitle=null;
    
    private Animation clickAnimation;
    
    class PlayMusicThread extends Thread{
    		@Override
    		public void run() {
    			super.run();
    			AudioManager mAudioManager = (AudioManager) MyApplication.getInstance()
                      .getSystemService(Context.AUDIO_SERVICE);
    			// For example, a current volume of 6 with a maximum of 15 gives 0.4 for both
    			// channels.
    			int max = mAudioManager
                   .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    			int current = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
    			// play once, both channels at the current music volume
    			openSoundPool.play(openMusic,current * 1.0f / max, current * 1.0f / max, 1, 0, 1f);
    			
    		}
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_onceopen, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs the activity's views, so it runs only while attached; a NullPointerException
        // from a missing view is printed instead of ending the app.
        if(getActivity() != null){
            try {
                init();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the title and content rows from the activity and the button and label from this
     * fragment's own view, applies the alternate layout when selected, loads devList and the
     * sound, and wires the button.
     */
    public void init() {
    	
    		contentTop=(LinearLayout)getActivity().findViewById(R.id.content_top);
    		contentNull=(LinearLayout)getActivity().findViewById(R.id.content_null);
    		contentImageBtn=(LinearLayout)getActivity().findViewById(R.id.content_imageBtn);
    		contentBottom=(LinearLayout)getActivity().findViewById(R.id.content_bottom);
    		firstTitle=(TextView)getActivity().findViewById(R.id.first_title);
    		secondTitle=(TextView)getActivity().findViewById(R.id.second_title);
    		onceOpenBtn = (ImageButton) getView().findViewById(R.id.once_openBtn);
    		
        	onceOpenBtn.setImageResource(ContentUtils.getOnceOpenImage());
        	last_device_tv = (TextView) getView().findViewById(R.id.last_device_tv);
        
        	// Alternate layout: the top, spacer, button and bottom rows get weights 1, 1, 1.5 and
        	// 2, the bottom row and last-device label become visible, and both titles change.
        	if(ContentUtils.isNordson()){
                last_device_tv.setVisibility(View.VISIBLE);
                contentBottom.setVisibility(View.VISIBLE);
                contentNull.setLayoutParams(new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        		contentTop.setLayoutParams(new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                contentImageBtn.setLayoutParams(new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));
                contentBottom.setLayoutParams(new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT, 2));
                firstTitle.setText(R.string.nordson_onceopen_first_title);
                secondTitle.setText(R.string.nordson_onceopen_second_title);
                
                DisplayMetrics metric = new DisplayMetrics();
                MainActivity.getMainContext().getWindowManager().getDefaultDisplay().getMetrics(metric);
                int height = metric.heightPixels; 
            	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) onceOpenBtn.getLayoutParams();
            	// The button is made square at a quarter of the screen height; a display 1920
            	// pixels tall gives 480 by 480.
            	param.width=(height/4);
            	param.height=(height/4);
            	onceOpenBtn.setLayoutParams(param);
            	
            }
        
        
        // devList is refreshed only when a user name is set.
        devData=new DeviceData(MyApplication.getInstance());
        String username = MyApplication.getInstance().getUserName();
        if(username!=null){
        devList=devData.getDeviceList(username);
        }
        String last_dev = MyApplication.getInstance().getLastDevName();
        // With no saved last device, the label falls back to the first stored device's name, or
        // stays empty when the list is empty or not loaded.
        if (last_dev == null || last_dev.length() == 0){
        	last_dev = "";
        	if (devList != null && devList.size() > 0){
        		last_dev = devList.get(0).getDevName();
        	}
        }
        last_device_tv.setText(last_dev);
        
        // Up to 10 simultaneous streams on the system stream; the open sound is loaded right away
        // so its id exists before any tap.
        openSoundPool=new SoundPool(10, AudioManager.STREAM_SYSTEM, 1);
        openMusic=openSoundPool.load(getActivity(), R.raw.open_sound, 1);
        
        onceOpenBtn.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap while an attempt is running only shows a toast, and with no stored
						// devices the tap fails before any Bluetooth work. Otherwise ispressed is
						// set before onceOpen, so a second tap during the animation or scan is
						// refused.
						if (ispressed) {
							ToastUtil.showToast(MyApplication.getInstance(),R.string.opening);
						} else {
							if (devList == null || devList.size() == 0) {
								Toast.makeText(MyApplication.getInstance(),R.string.no_permitted,Toast.LENGTH_SHORT).show();
							} else {
								ispressed = true;
								clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.animator.onceopenanimation);
					            onceOpenBtn.startAnimation(clickAnimation);
								onceOpen();
							}

						}
					}
				});
    }// end init()

    /**
     * The sound pool goes with the view; init creates a new one when the view is rebuilt.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (openSoundPool != null) {
            openSoundPool.release();
        }
    }

    /**
     * Chooses between opening directly and scanning. Phones without Bluetooth LE stop here. When
     * the user has exactly one stored device with a MAC, enableOpen checks it and it opens without
     * a scan. With zero or several devices, no user name or a missing MAC, a scan starts instead,
     * unless one is already running, in which case the tap just ends.
     */
    private void onceOpen() {
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(MyApplication.getInstance(),
                    R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            ispressed = false;
            return;
        }else{
            DeviceData dev = new DeviceData(MyApplication.getInstance());
            String username = MyApplication.getInstance().getUserName();
            if (username != null && dev != null) {
                // The list is read from the database again here instead of from devList, so the
                // single-device shortcut sees the stored devices as they are at tap time.
                if (dev.getDeviceList(username) != null
                        && dev.getDeviceList(username).size() == 1) {
                    DeviceDom devdom = dev.getDeviceList(username).get(0);
                    final String dev_mac = devdom.getDevMac();
                    if (dev_mac != null) {
                        if (enableOpen(devdom)) {
                            open(dev_mac);
                        } else {
                            ispressed = false;
                            return;
                        }
                    } else {
                        if (!mScanning) {
                            startScan(true);
                        } else {
                            ispressed = false;
                        }
                    }
                } else {
                    if (!mScanning) {
                        startScan(true);
                    } else {
                        ispressed = false;
                    }
                }
            } else {
                if (!mScanning) {
                    startScan(true);
                } else {
                    ispressed = false;
                }
            }
        }
    }

    /**
     * With enable true, asks the SDK for a scan whose results arrive in scanCallback; with false,
     * only clears mScanning.
     */
    private void startScan(final boolean enable) {
        if (enable) {
            // mScanning is set only when the scan call returns 0. Any other return leaves the
            // fragment ready for a new attempt.
            if (LibDevModel.scanDevice(MyApplication.getInstance(),
                    false, 1, scanCallback) == 0) {
            	
            	 mScanning = true;
            } else {
                mScanning = false;
                ispressed = false;
            }
            
        } else {
            mScanning = false;
        }
    }
    
    /**
     * Parallel lists rebuilt on each scan result: index i of permitedRssiList holds the signal
     * strength of the device at index i of permitedList.
     */
    private ArrayList<DeviceDom> permitedList=new ArrayList<DeviceDom>();
    private ArrayList<Integer> permitedRssiList=new ArrayList<Integer>();
    private ScanCallback scanCallback = new ScanCallback() {
    
        @Override
        public void onScanResultAtOnce(String dev_sn, int rssi) {
        }

        // Receives scanned serial numbers with their RSSI values at matching indices, keeps those
        // matching a stored device serial and opens the strongest; an empty scan or no match ends
        // the attempt with a toast and clears both flags.
        @Override
        public void onScanResult(ArrayList<String> mScanList,
                                 ArrayList<Integer> mRssiList) {
            if(mScanList.size()==0)
            {
                showToast(R.string.no_device_was_scaned);
                ispressed = false;
                mScanning=false;
            }else{
            	int i=0;
            	int j=0;
            	permitedList.clear();
            	permitedRssiList.clear();
            	for (i = 0; i < mScanList.size(); i++) {
					// A scanned serial that matches several stored entries adds each of them, all
					// with the same RSSI.
					for (j = 0; j < devList.size(); j++) {
						if (mScanList.get(i)
								.equals(devList.get(j).getDevSn())) {
							permitedList.add(devList.get(j));
							permitedRssiList.add(mRssiList.get(i));
						}
					}
				}
            	if(permitedList.size()==0)
            	{
            		showToast(R.string.no_permitted);
            		ispressed=false;
            		mScanning=false;
            		
            	}else{
            		// pick the permitted device with the strongest signal
            		Integer max_rssi=permitedRssiList.get(0);
            		int num=0;
            		// The strict comparison keeps the earliest entry on ties. Example: RSSI values
            		// -70, -55, -80 give max_rssi -55 and num 1.
            		for(i=1;i<permitedRssiList.size();i++){
            			if(max_rssi.intValue()< permitedRssiList.get(i).intValue()){
            				max_rssi=permitedRssiList.get(i);
            				num=i;
                		}
            		}
            		final DeviceDom dev=permitedList.get(num);
            		// A device refused by enableOpen ends the attempt here; enableOpen has already
            		// shown its toast or dialog.
            		if(enableOpen(dev)){
            		final String dev_mac=dev.getDevMac();
                    open(dev_mac);
            		}else{
            			ispressed = false;
                        mScanning=false;
            		}
                    
            	}
            }
        }
    };

    /**
     * Lets other code mark the shared scan as finished so the next tap can start a new one.
     */
    public static void setScanState() {
        mScanning = false;
    }

    /**
     * Returns the map's entries ordered by value, smallest first; with RSSI values -40 and -90 the
     * -90 entry comes first.
     */
    public static List<Map.Entry<BluetoothDevice, Integer>> sort(
            Map<BluetoothDevice, Integer> map) {
        List<Map.Entry<BluetoothDevice, Integer>> list_Data = new ArrayList<Map.Entry<BluetoothDevice, Integer>>(
                map.entrySet());
        Collections.sort(
                list_Data,
                new Comparator<Map.Entry<BluetoothDevice, Integer>>() {
                    @Override
                    public int compare(
                            Map.Entry<BluetoothDevice, Integer> o1,
                            Map.Entry<BluetoothDevice, Integer> o2) {
                        return o1.getValue() - o2.getValue();
                    }
                });
        return list_Data;
    }

    /**
     * Looks up the stored device by MAC for the current user, builds the SDK model and asks
     * controlDevice to run operation 0 with openCallback. A null MAC or a device that is not found
     * ends the attempt and clears both flags without calling the SDK.
     */
    public void open(final String dev_mac) {
        if (dev_mac == null) {
            MyLog.Assert(dev_mac != null);
            Toast.makeText(MyApplication.getInstance(),
                    R.string.no_device_was_scaned, Toast.LENGTH_SHORT)
                    .show();
            ispressed = false;
            mScanning = false;
        } else {
            DeviceData mdev = new DeviceData(MyApplication.getInstance());
            String username = MyApplication.getInstance().getUserName();
            final DeviceDom device =mdev.getDeviceByMac(
                    username, dev_mac);

            if (device == null) {
                ispressed = false;
                mScanning = false;
            } else {
                UserData muser = new UserData(MyApplication.getInstance());
                UserDom user = muser.getUser(username);
                // data to open
                Bundle openData = new Bundle();
                openData.putString(DeviceDom.DEVICE_MAC, dev_mac);
                openDevName = device.getDevName();
                openData.putString(UserDom.USER_IDENTITY,
                        user.getIdentity());
                openData.putInt(DeviceDom.DEV_FROM, DeviceDom.DEV_FROM_DISTRIBUTE);
                if (device.getDevResPhone() != null
                        && device.getDevResPhone().length() > 0) {
                    openData.putString(DeviceDom.DEV_FROM_PHONE,
                            device.getDevResPhone());
                } else {
                    openData.putString(DeviceDom.DEV_FROM_PHONE,
                            user.getIdentity());
                }
                openData.putString(DeviceDom.DEVICE_KEY,
                        device.getDevPassword());
                int operation = 0;

                // Result handling is posted to the UI thread because it updates last_device_tv and
                // shows toasts.
                LibInterface.ManagerCallback openCallback = new LibInterface.ManagerCallback() {
                    @Override
                    public void setResult(final int result, Bundle retData) {
                        MainActivity.getMainContext().runOnUiThread(new Runnable() {
                            public void run() {
                                //upload openrecord
                                util.setRecord(dev_mac);
                                // Readers and QR-code devices get a generic success message, other
                                // types get the device name plus the open-success text; only on
                                // success is the name saved as the last device and shown in the
                                // label.
                                if (result == Constants.RESULT_CALLBACK_SUCCESS) {
                                    if (device.getDevType() == DeviceDom.DEV_TYPE_READER || device.getDevType() == DeviceDom.DEV_TYPE_QRCODE_DEVICE){
                                        showToast(R.string.operation_success);
                                    }else {
                                        String showRet = openDevName + " "
                                                + MyApplication.getInstance().getResources()
                                                .getString(R.string.open_success);
                                        showToast(showRet);
                                    }
                                MyApplication.getInstance().setLastDevName(openDevName);
                                last_device_tv.setText(openDevName);
                                util.setOpRet(0);
                                } else {
                                    Constants.tips(result);

                                    // When the result says the user is not registered, a delete
                                    // request for this device serial is sent to the server in the
                                    // background.
                                    if (result == Constants.RESULT_CALLBACK_ERROR_USER_NOT_REG) {
                                        String dev_sn = device.getDevSn();
                                        deleteDevice(dev_sn);
                                    }
                                }
                                // Runs for success and failure alike, so both flags are cleared
                                // and the record is saved once for each callback.
                                ispressed = false;
                                mScanning = false;
                                util.saveRecord();
                            }
                        });

                    }
                };
                // Assigned before controlDevice so the callback finds the record object for this
                // attempt.
                util = new UploadRecordUtil();
                // start open
                LibDevModel libDev = getLibDev(device);
                // Reader devices also need a card number: a fixed value when the device has no
                // company database name, otherwise the user's card for that company, which stays
                // null when no card is stored.
                if (libDev.devType == DeviceDom.DEV_TYPE_READER) {
                    String userCard = null;
                    UsersCardData usersCardData = new UsersCardData(
                            MyApplication.getInstance());
                    if (device.getDbname_company() == null) {
                        libDev.cardno = "123456";
                    } else {
                        UsersCardDom card = usersCardData
                                .getUsersCardDom(
                                        username,
                                        device.getDbname_company());
                        if (card != null) {
                            userCard = card.getCardno();
                        }
                        libDev.cardno = userCard;
                    }
                }
                int ret = LibDevModel.controlDevice(
                        MyApplication.getInstance(), operation,
                        libDev,null, openCallback);
                // A non-zero return means the request did not start; the error is shown and both
                // flags cleared here so the next tap can try again.
                if (ret != 0) {
                    Constants.tips(ret);
                    ispressed = false;
                    mScanning = false;
                }
            }
        }

    }

    /**
     * Copies the stored device's serial, MAC, type, key, validity dates, open type, privilege, use
     * count and verification flag into a new SDK model; open adds the card number for readers.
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

    /**
     * Sends the delete command on a new thread so the network call stays off the UI thread; a
     * JSONException is only printed and no result is reported back.
     */
    private void deleteDevice(final String dev_sn) {
        Thread deletebackup_th = new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject json=new JSONObject();
                String client_id = MyApplication.getInstance().getClientId();
                String username = MyApplication.getInstance().getUserName();
                try {
					json.put("client_id", client_id);
					json.put("resource", "key");
					json.put("operation", "DELETE");
					JSONArray data=getDelData(username,dev_sn);
					json.put("data", data);
					String del_url=MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
					MyHttpClient.connectPost(del_url, json);
                
                } catch (JSONException e) {
					e.printStackTrace();
                    
                }
                
            }
        });
        deletebackup_th.start();

    }
    /**
     * Builds a one-element array holding comm_id 1, the device serial and the user name as
     * receiver.
     */
    protected JSONArray getDelData(String username,String dev_sn) throws JSONException{
        JSONObject json=new JSONObject();
        JSONArray data=new JSONArray();
        json.put("comm_id", 1);
        json.put("dev_sn",dev_sn);
        json.put("receiver",username);
        data.put(json);
        return data;
    }
    /**
     * Returns true only when the device's enable value is neither 1 nor 2. Value 1 shows the
     * unreach_the_useful_time toast. Value 2 offers the out_of_limit_date dialog, whose confirm
     * button deletes the device from local storage, and returns false at once without waiting for
     * the choice.
     */
    private boolean enableOpen(final DeviceDom dev) {
        if (dev.getEnable() == 1) {
            showToast(R.string.unreach_the_useful_time);
            return false;
        }
        if (dev.getEnable() == 2) {
        	// Without the main activity no dialog can be built, and false is still returned.
        	if(MainActivity.getMainContext()!=null){
        		final AlertDialog.Builder deletMsgDialog = new AlertDialog.Builder(
                        MainActivity.getMainContext());
                deletMsgDialog.setTitle(R.string.remind);

                deletMsgDialog.setMessage(R.string.out_of_limit_date);
                deletMsgDialog.setPositiveButton(R.string.lock_info_input_ensure,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String username = MyApplication.getInstance().getUserName();
                                DeviceData devData = new DeviceData(MainActivity.getMainContext());
                                devData.deleteDevice(username, dev);
                                dialog.dismiss();
                            }
                        });

                deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                // Scan results arrive on the SDK's thread: the dialog is made on the UI thread.
                MainActivity.getMainContext().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        deletMsgDialog.create().show();
                    }
                });
        	}
            
            return false;
        }
        return true;
    }

    /**
     * Posts the toast through the main activity so callers on any thread can use it; nothing is
     * shown when no main activity context is set.
     */
    private void showToast(final int id)
    {
        if(MainActivity.getMainContext()!=null){
            MainActivity.getMainContext().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MyApplication
                            .getInstance(), id, Toast.LENGTH_SHORT).show();

                }
            });
        }
    }
    /**
     * Same as the resource version, for ready-made text such as the device name joined to the
     * success message.
     */
    private void showToast(final String content)
    {
        if(MainActivity.getMainContext()!=null){
            MainActivity.getMainContext().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MyApplication
                            .getInstance(), content, Toast.LENGTH_SHORT).show();

                }
            });
        }
    }
}
