/*
 * Loads the current user's stored device named by the intent's serial and MAC, and lets the user
 * switch shake-to-open on or off and pick an opening distance on a wheel from 60 to 75. Each
 * choice is written back onto the device record. Wheel index i always means distance i + 60.
 * Switching off stores 100, which lies outside the wheel range, so on the next visit
 * setWeelRssiView shows the switch off and the wheel at 60. If no device matches, a toast is shown
 * and the screen closes.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.sydelix.mobile.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SetShakeRssiActivity extends Activity{
   
    private ImageButton mBtBack, mIvAdd;
    private TextView mTvTitle;
    private Switch mSwSetOn;
    private WheelView mRssiSelector;
    private Button mBtEnsure;
    
    /**
     * Last distance picked or saved: set by wheel moves, by the confirm button and to 100 when
     * switched off.
     */
    private int mRssiValue;
    private DeviceDom device;
   
    /**
     * Inclusive wheel bounds: NumericWheelAdapter receives both, giving 16 items.
     */
    private static final int maxRssiValue = 75;
    private static final int minRssiValue = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_device_set_rssi);
		String username = MyApplication.getInstance().getUserName();
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String dev_sn=getIntent().getStringExtra(DeviceDom.DEVICE_SN);
		String dev_mac=getIntent().getStringExtra(DeviceDom.DEVICE_MAC);
		// Null when no stored record matches; everything in the else branch dereferences device,
		// so it must only run when a record was found.
		device = deviceData.getDevice(username, dev_sn, dev_mac);
		if (device==null) {
			Toast.makeText(SetShakeRssiActivity.this, R.string.device_has_been_delete,Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			initView();
			// The adapter is set before setWeelRssiView so the wheel has items when it is
			// positioned.
			mRssiSelector.setViewAdapter(new NumericWheelAdapter(this, minRssiValue, maxRssiValue));
			// Runs before the switch listener is attached, so its setChecked call does not trigger
			// a save of 100 on open.
			setWeelRssiView();
			// 关闭时将距离设为范围外的值
			mSwSetOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if (isChecked) {
						mBtEnsure.setVisibility(View.VISIBLE);
					} else {
						// 100 is outside 60..75, so the next setWeelRssiView reads it as disabled.
						mRssiValue = 100;
						setDevRssi(mRssiValue);
						mBtEnsure.setVisibility(View.GONE);
					}
				}
			});
			
			mBtEnsure.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Reads the wheel position directly rather than mRssiValue; for example item 5
					// gives 65.
					mRssiValue = mRssiSelector.getCurrentItem() + minRssiValue;
					setDevRssi(mRssiValue);
					Toast.makeText(SetShakeRssiActivity.this,
							getResources().getString(R.string.setting_distance_success),
							Toast.LENGTH_LONG).show();				
				}
				
			});
		 }
    }

/**
 * Binds the title bar and the three controls; must run before anything touches mSwSetOn,
 * mRssiSelector or mBtEnsure, which stay null until then.
 */
private void initView() {
    	mBtBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
        mTvTitle = (TextView) findViewById(R.id.ib_frag_title);
        mIvAdd = (ImageButton)findViewById(R.id.ib_activity_scan_add);
        mIvAdd.setVisibility(View.INVISIBLE);
        mTvTitle.setText(R.string.activity_device_set_rssi);
        
        mBtBack.setVisibility(View.VISIBLE);
        mBtBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SetShakeRssiActivity.this.finish();
            }
        });
        
        mSwSetOn = (Switch)findViewById(R.id.lock_info_shake_open);
        mRssiSelector = (WheelView)findViewById(R.id.set_rssi);
        mBtEnsure = (Button)findViewById(R.id.bt_set_rssi_ensure);

        mRssiSelector.setVisibleItems(3);
    }
    
    
    private void setWeelRssiView(){
    	int defaultRssiValue = device.getOpenDistance();
    	// A stored value outside 60..75, such as 100 after switching off, means disabled: the
    	// wheel goes to 60 and confirm is hidden. A stored 70 selects item 10 with the switch on.
    	if (defaultRssiValue<minRssiValue||defaultRssiValue>maxRssiValue) {
    		defaultRssiValue = minRssiValue;
    		mSwSetOn.setChecked(false);
    		mBtEnsure.setVisibility(View.GONE);
		} else {
			mSwSetOn.setChecked(true);
			mBtEnsure.setVisibility(View.VISIBLE);
		}
    	mRssiSelector.setCurrentItem(defaultRssiValue-minRssiValue);
    	mRssiSelector.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Keeps mRssiValue in step with the wheel; the confirm button recomputes it
				// anyway.
				mRssiValue = newValue + minRssiValue;				
			}
		});
    }
    //设置设备距离值
    private void setDevRssi(int dev_rssi){
    	// Updates the in-memory device first, then persists the whole record through a new
    	// DeviceData.
    	DeviceData deviceData = new DeviceData(MyApplication.getInstance());
    	device.setOpenDistance(dev_rssi);
    	deviceData.saveDevice(device);
    }
}
