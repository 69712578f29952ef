/*
 * Lets the user pick a rest period. Both pickers are filled from the stored start and end strings,
 * and saving writes them back through getTime and turns the rest time on in MyApplication. getTime
 * and showTime share the "HH:mm" format, so what one writes the other can read back.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import com.synotor.app.MyApplication;
import com.synotor.app.view.UISettingRestTime;
import com.sydelix.mobile.R;

import java.util.Locale;

/**
 * Screen for choosing a start and end time with two 24-hour pickers. The time listeners do
 * nothing; the confirm button stores both times as "HH:mm" and turns the rest time on.
 */
public class SettingRestTime extends Fragment {
	
	TimePicker startTimePicker,endTimePicker;
	private Button bt_setting_time;
	protected int year;
	protected int monthOfYear;
	protected int dayOfMonth;
	protected int hourOfDay;
	protected int minute;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_rest_time, container, false);
        return view; 
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);  
	    
	    startTimePicker = (TimePicker) (getView().findViewById(R.id.start_timepicker));
	    endTimePicker = (TimePicker) (getView().findViewById(R.id.end_timepicker));
	    bt_setting_time = (Button) (getView().findViewById(R.id.bt_setting_rest_time));
	    
	    UISettingRestTime.resizePicker(startTimePicker);
	    UISettingRestTime.resizePickerDivide(startTimePicker);
	    
        startTimePicker.setIs24HourView(true);
        startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			}
		});
        
        endTimePicker.setIs24HourView(true);
        // Both pickers are switched to 24-hour view before the stored times are shown, so hours
        // from 0 to 23 display as stored.
        showTime(startTimePicker, MyApplication.getInstance().getRestTimeStart());
        showTime(endTimePicker, MyApplication.getInstance().getRestTimeEnd());
        endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			}
		});
        bt_setting_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApplication.getInstance().setRestTimeStart(getTime(startTimePicker));
				MyApplication.getInstance().setRestTimeEnd(getTime(endTimePicker));
				// Every save turns the rest time on, whatever its earlier state.
				MyApplication.getInstance().setRestTime(true);
				Toast.makeText(getActivity(), R.string.save_succeed, Toast.LENGTH_SHORT).show();
			}
		});
	    
	}

	private static String getTime(TimePicker picker) {
		// Zero-padded with Locale.US so the digits stay ASCII: 7 hours 5 minutes gives "07:05",
		// which showTime can split at fixed positions.
		return String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
	}

	/** Shows a stored "HH:mm" time; with none stored the picker keeps the current time. */
	private static void showTime(TimePicker picker, String time) {
		if (time != null) {
			// The hour comes from the first two characters and the minute from index 3 onward, so
			// "07:05" gives 7 and 5. This relies on a two-digit hour with the colon at index 2.
			picker.setCurrentHour(Integer.valueOf(time.substring(0, 2)));
			picker.setCurrentMinute(Integer.valueOf(time.substring(3)));
		}
	}

}
