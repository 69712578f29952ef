/*
 * Generates an eight-digit visitor password for a door device from a chosen future year, month,
 * day and hour. init fills four number pickers with the current time and records it. The button
 * handler rejects choices not later than that recorded hour, looks up the device by the "doorMac"
 * argument and the current user, and derives a key from its stored password. getHours turns the
 * choice into hours since a fixed reference instant, and key_password_encode mixes that count with
 * the key into the digits shown in tv_visitor_pwd.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.task.CRC_16;
import com.synotor.app.task.XXtea;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LockVisitorPassword extends Fragment {
	private TextView tv_visitor_pwd;
	private Button bt_visitor_getpwd;
	/**
	 * Current date and hour, captured once in init; the click check compares against these rather
	 * than the time of the click, with monthOfYear 1-based like the month picker.
	 */
	private int year;
	private int monthOfYear;
	private int dayOfMonth;
	private int hours;
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private NumberPicker dayPicker;
	private NumberPicker hoursPicker;
	protected int visitor_pwd;

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.manage_lock_visitor, 
				container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		bt_visitor_getpwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// the chosen time must be later than the current hour
				if(yearPicker.getValue() < year 
						|| (yearPicker.getValue() == year
						&& monthPicker.getValue() < monthOfYear)
						|| (yearPicker.getValue() == year
						&& monthPicker.getValue() == monthOfYear
						&& dayPicker.getValue() < dayOfMonth)
						|| (yearPicker.getValue() == year
						&& monthPicker.getValue() == monthOfYear
						&& dayPicker.getValue() == dayOfMonth
						&& hoursPicker.getValue() <= hours)
						)
				{
					Toast.makeText(getActivity(), R.string.error_time_format, Toast.LENGTH_SHORT).show();
					return;
				}
				
				DeviceData deviceData = new DeviceData(MyApplication.getInstance());
				String username = MyApplication.getInstance().getUserName();
				// Needs an argument bundle holding the door's MAC under "doorMac"; the device is
				// looked up for the logged-in user only.
				String dev_mac = getArguments().getString("doorMac");
				DeviceDom device = deviceData.getDeviceByMac(username, 
						dev_mac);
				if (device == null) {
					Toast.makeText(getActivity(), R.string.sn_not_exist, Toast.LENGTH_SHORT).show();
					return;
				}
				String commkey_str = device.getDevPassword();
				byte[] key = XXtea.getKey(commkey_str);
				XXtea.ntohl(key, key.length);
				// Zero comes back both when strict parsing rejects the date, such as day 31 in a
				// 30-day month, and when the choice equals the reference instant; both are
				// refused.
				int limit_hours = getHours();
				if (limit_hours == 0) {	// a day the chosen month does not have
					Toast.makeText(getActivity(), R.string.error_time_format, Toast.LENGTH_SHORT).show();
					return;
				}
				visitor_pwd = key_password_encode(limit_hours, key);
				String visitor_pwd_str = Integer.toString(visitor_pwd);
				// Pads to eight digits because the int drops leading zeros: 1234567 becomes
				// "01234567".
				int len = visitor_pwd_str.length();
				if(8 - len > 0 ){
					for(int i = 0 ; i < 8 - len; i++){
						visitor_pwd_str = "0" + visitor_pwd_str;
					}
				}
				MyLog.debug("年月日时" + "年" 
					+ format(yearPicker.getValue()) + "月" 
							+ format(monthPicker.getValue())
							+ "日" + format(dayPicker.getValue())
							+ "时" + format(hoursPicker.getValue())
						);
				tv_visitor_pwd.setText(visitor_pwd_str);
			}
		});
		
	}

	// hours elapsed between 2015-11-09 00:00:00 and the chosen time
	protected int getHours() {
		
		int ret = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		// Strict parsing makes impossible dates throw instead of rolling over, which leaves the
		// difference at zero.
		df.setLenient(false);
		Date sys_date = null;
		Date set_date = null;
		long days = 0;
		try {
			String limit_date =
					format(yearPicker.getValue())+"-"
							+ format(monthPicker.getValue())
								+ "-" + format(dayPicker.getValue())
									+ " " + format(hoursPicker.getValue())
											+ ":" +  "00"
											+ ":" +  "00";
			sys_date = df.parse("2015-11-09 00:00:00");
			set_date = df.parse(limit_date);
			days = set_date.getTime() - sys_date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Integer division truncates the milliseconds to whole hours before the long is narrowed
		// to int.
		days = days / (60 * 60 * 1000) ;
		if(days != 0)
			ret = (int) days;
		return ret;
	}

	@SuppressWarnings("deprecation")
	private void init(){
		
		tv_visitor_pwd = (TextView) 
				getView().findViewById(R.id.tv_visitor_pwd);
		bt_visitor_getpwd = (Button) 
				getView().findViewById(R.id.bt_visitor_getpwd);
		
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		monthOfYear = c.get(Calendar.MONTH) + 1;
		dayOfMonth  = c.get(Calendar.DAY_OF_MONTH);
		hours = c.get(Calendar.HOUR_OF_DAY);
		
		yearPicker = (NumberPicker) getView().findViewById(R.id.np_year);
		monthPicker = (NumberPicker) getView().findViewById(R.id.np_month);
		dayPicker = (NumberPicker) getView().findViewById(R.id.np_day);
		hoursPicker = (NumberPicker)getView().findViewById(R.id.np_hours);
		
		yearPicker.setMaxValue(2115);  
		yearPicker.setMinValue(year);  
		yearPicker.setValue(year);  
		monthPicker.setMaxValue(12); 
		monthPicker.setMinValue(1);  
		monthPicker.setValue(monthOfYear);  
		// Every month allows days 1 to 31 here; impossible dates are caught later when getHours
		// fails to parse them.
		dayPicker.setMaxValue(31);   
		dayPicker.setMinValue(1);  
		dayPicker.setValue(dayOfMonth);  
		hoursPicker.setMaxValue(23);
		hoursPicker.setMinValue(0);
		hoursPicker.setValue(hours);
	}
	
	/**
	 * Left-pads values below ten with a zero, e.g. 7 becomes "07", so the parts fit the yyyy-MM-dd
	 * HH pattern.
	 */
	public String format(int x)
	{
		String s=String.valueOf(x);
		if(x<10)
			{s="0" + s;}
		return s;
	}
	
	static private char[][] key_en_table =  
	{												
			{0,4,9,3,6,2,5,8,1,7},
			{9,7,4,0,3,6,5,8,1,2},
			{1,8,7,9,2,6,4,5,3,0},
			{4,2,7,0,6,5,9,3,1,8},
			{7,0,1,8,2,6,4,3,5,9},
			{4,6,2,7,1,9,0,5,8,3},
			{6,4,9,0,2,1,3,5,7,8},
			{2,9,0,4,7,1,8,6,3,5}
	};	
	 /**
	  * Turns an hour count into up to eight digits: six substituted digits of the count followed
	  * by the CRC-derived value nTmp.
	  */
	 public static int key_password_encode(int val, byte[] key)  
	    {  
	        int i, nTmp;  
	        char[] tmp = new char[6];
	          
	        // Caps input at six decimal digits, so every count above 999999 encodes like 999999.
	        if(val > 999999){
	        	val =  999999;
	        }
	  
	        System.out.println(val & 0x0000FFFF);
	        // Only the low 16 bits feed the CRC, so 70000 hours and 4464 hours give the same nTmp;
	        // the remainder by 100 keeps its last two decimal digits.
	        nTmp =CRC_16.getCRC(key,  (val  & 0x0000FFFF)) % 100;  
	        System.out.println(nTmp);
	        System.out.println(val);
	        // substitute each of the six decimal digits through the table row picked by the CRC
	        for (i = 0; i < 6;i++)  
	        {  
	            // Digits are taken least significant first, and each position uses its own table
	            // row, shifted by nTmp.
	            tmp[i]= key_en_table[(i+nTmp)%8][(val ) %10];
	            val/=10;   
	      
	        }  
	        
	        int sum4 = 0; 
            int sub =0;
            int temp = 1;
            // Rebuilds a decimal number with tmp[0] in the ones place, keeping positions: tmp
            // {3,1,4,1,5,9} gives 951413.
            for( i =0;i <6; i++){
            	sub = tmp[i];
            	sub = sub * temp;
            	sum4 += sub;
            	temp  = temp * 10;
            }
            
            // Appends nTmp as two trailing digits: 951413 with nTmp 7 becomes 95141307.
            sum4  = sum4 * 100 + nTmp % 100;
	        
	        return sum4;  
	    } 
}
