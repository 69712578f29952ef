/*
 * Edits three settings held by MyApplication: the auto-open distance, the shake-open distance and
 * the auto-open time. The seek bars show the stored distances through a mapping based on
 * minProgress. The save button writes all three values back and shows one toast for the overall
 * result. Moving a seek bar changes nothing until save is pressed.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.MyApplication;
import com.synotor.app.database.UserData;
import com.sydelix.mobile.R;

public class OpenDistanceActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	private ImageButton mBack = null;

	private SeekBar auto_open_sk = null;
	private SeekBar shake_open_sk = null;
	private TextView mTxtTitle;
	private Button saveBtn;
	private EditText mOpenTimeEdt;
	private ImageButton mImgFind;

	private String username;
	private UserData userData;

	/**
	 * Distance and progress convert through progress = minProgress - distance, and the same
	 * formula reverses it. A stored distance of -70 becomes progress 20, and progress 20 saves
	 * back as -70. A stored distance above -50 would give a negative progress, which SeekBar
	 * clamps to 0.
	 */
	private int minProgress = -50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_distance);
		initView();
		initEvent();
	}

	private void initView() {
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mBack.setVisibility(View.VISIBLE);

		mImgFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mImgFind.setVisibility(View.INVISIBLE);

		mTxtTitle = (TextView) findViewById(R.id.ib_frag_title);
		mTxtTitle.setText(getResources().getString(R.string.frag_setting_open_distance));

		mOpenTimeEdt = (EditText) findViewById(R.id.opendistance_open_time_edt);

		// Shows the current auto-open time as plain decimal text.
		mOpenTimeEdt.setText("" + MyApplication.getInstance().getAutoOpenTime());
		mOpenTimeEdt.setFocusable(true);
		mOpenTimeEdt.setFocusableInTouchMode(true);
		mOpenTimeEdt.requestFocus();

		saveBtn = (Button) findViewById(R.id.save_data_btn);

		auto_open_sk = (SeekBar) findViewById(R.id.auto_distance);
		auto_open_sk.setOnSeekBarChangeListener(this);

		shake_open_sk = (SeekBar) findViewById(R.id.shake_distance);
		shake_open_sk.setOnSeekBarChangeListener(this);

		auto_open_sk.setProgress(minProgress - MyApplication.getInstance().getAutoDistance());
		shake_open_sk.setProgress(minProgress - MyApplication.getInstance().getShakeDistance());
	}

	private void initEvent() {

		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OpenDistanceActivity.this.finish();
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// onClick already runs on the UI thread, so runOnUiThread executes this Runnable
				// immediately rather than posting it.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Reverses the mapping. With minProgress -50, a bar at 30 saves -80 and a
						// bar at 0 saves -50.
						boolean aotoRet = MyApplication.getInstance().setAutoDistance(minProgress - auto_open_sk.getProgress());
						boolean shakeRet = MyApplication.getInstance().setShakeDistance(minProgress - shake_open_sk.getProgress());
						
						boolean timeRet = true;
						// A null or empty field skips the time update, so timeRet stays true.
						if (mOpenTimeEdt.getText() != null && mOpenTimeEdt.getText().length() > 0) {
							// A non-numeric or too large entry keeps the old time and reports a failed
							// save; an empty field keeps the old time.
							try {
								MyApplication.getInstance().setAutoOpenTime(Integer.parseInt(mOpenTimeEdt.getText().toString()));
							} catch (NumberFormatException e) {
								timeRet = false;
							}
						}
						// The toast reports the two distance saves and whether the open time could be
						// read.
						if (aotoRet && shakeRet && timeRet) {
							Toast.makeText(MyApplication.getInstance(), R.string.save_succeed, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MyApplication.getInstance(), R.string.save_fail, Toast.LENGTH_SHORT).show();
						}

					}
				});
			}
		});
	}

	/**
	 * These three callbacks are empty. The bars are read only when save is pressed.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void finish() {
		super.finish();
	}
}
