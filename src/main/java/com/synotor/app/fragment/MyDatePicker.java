/*
 * Lets the user pick a year, month, day, hour and minute on wheel widgets and returns the choice
 * to the calling screen as a "yyyy-MM-dd HH:mm:ss" string. Changes on the year and month wheels
 * rebuild the day wheel so its length fits the month. The confirm button reads which caller it
 * serves from the "from" extra, takes a result code from the extras, builds the string and passes
 * both to setResult. That method checks end times against a start or the current time before
 * replying and finishing; cancel just finishes.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.activity.SendTempPswdActivity;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class MyDatePicker extends Activity{


	TextView main_top;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_timer_picker);

        /** 初始化actionbar **/
		main_top = (TextView) findViewById(R.id.ib_frag_title);
    	main_top.setText(R.string.wheelname);
        
		// One Calendar snapshot serves both as the initial selection and as the base year that
		// wheel indexes are added to.
		final Calendar calendar = Calendar.getInstance();
		
		
		final WheelView year = (WheelView) findViewById(R.id.year);
		final WheelView month = (WheelView) findViewById(R.id.month);
		final WheelView day = (WheelView) findViewById(R.id.day);
		final WheelView hours = (WheelView) findViewById(R.id.hours);
		final WheelView minutes = (WheelView) findViewById(R.id.minutes);
		
		Button mEnsureDate = (Button)findViewById(R.id.bt_dialog_timer_picker_ensure); //确定设置日期
		Button cancelDate = (Button)findViewById(R.id.bt_dialog_timer_picker_cancel);  //取消设置日期


		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(year, month, day);
			}
		};
		
		int curYear = calendar.get(Calendar.YEAR);
		// Year items are offsets from curYear over a range of 101 years; the confirm handler adds
		// the index back to the current year.
		year.setViewAdapter(new DateNumericAdapter(this, curYear, curYear+100, 0, null));
		year.setCurrentItem(curYear);
		year.addChangingListener(listener);
		
		int curMonth = calendar.get(Calendar.MONTH);
		// Items show 1 to 12 but indexes are 0-based like Calendar.MONTH, hence the +1 when the
		// month is read.
		month.setViewAdapter(new DateNumericAdapter(this, 1, 12, curMonth, "%02d"));
		month.setCurrentItem(curMonth);
		month.addChangingListener(listener);
		
		// Runs before the day is selected so the day wheel already has the right length for the
		// current month.
		updateDays(year, month, day);
		day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		
		int curHours = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinutes = calendar.get(Calendar.MINUTE);
		hours.setViewAdapter(new DateNumericAdapter(this, 0, 23, curHours, "%02d"));
		hours.setCurrentItem(curHours);
		// Cyclic wheels wrap from the last value to the first, e.g. 23 to 00.
		hours.setCyclic(true);


		minutes.setViewAdapter(new DateNumericAdapter(this, 0, 59, curMinutes, "%02d"));
		minutes.setCurrentItem(curMinutes);
		minutes.setCyclic(true);
		
		mEnsureDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent setIntent = getIntent();
				Bundle bundle = setIntent.getExtras();		
				// A from value of 1 reads the result code through SendKeyActivity keys and 2
				// through SendTempPswdActivity; any other value leaves it at 0.
				int from = setIntent.getIntExtra("from", 0);
				int resultCode = 0;
				// With no extras the button does nothing and the screen stays open.
				if(bundle != null){
					
					switch (from){
					case 1:
						resultCode = bundle.getInt(
								SendKeyActivity.DATE);
						String start_date = bundle.getString(SendKeyActivity.START_DATE);
						MyLog.debug(start_date);
						break;
					case 2:
						resultCode = bundle.getInt(
								SendTempPswdActivity.DATE);
						break;
					default:
						break;
					}
					
				
					//获取日期
					int setYear = calendar.get(Calendar.YEAR) + year.getCurrentItem();
					int setMonth = month.getCurrentItem() + 1;
					int setDay = day.getCurrentItem() + 1;
					int setHours = hours.getCurrentItem();
					int setMin = minutes.getCurrentItem();
	
					// Seconds are fixed at zero and all fields zero-padded so the string matches
					// the pattern setResult parses.
					String set_date = new StringBuilder()
							.append(setYear)
							.append(String.format("-%02d", setMonth))
							.append(String.format("-%02d", setDay))
							.append(" ")
							.append(String.format("%02d", setHours))
							.append(String.format(":%02d", setMin))
							.append(String.format(":%02d", 0)).toString();
					MyLog.debug(set_date);
					MyLog.debug("date" + set_date);

					
					setResult(bundle, resultCode, set_date.trim());
				}
			}

		});
		
		cancelDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	
	/**
	 * Overloads Activity.setResult; the two-argument calls inside reach the framework method that
	 * sets the reply.
	 */
	private void setResult(Bundle bundle, int resultCode, String set_date) {
		 try{
			MyLog.Assert(bundle != null);
			MyLog.Assert(set_date != null);
			// Defaults to now, which is the lower bound for end times unless a start date replaces
			// it below.
			Date currDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			Date date = sdf.parse(set_date);

			MyLog.debug("resultCode:" + resultCode);
			
			if(resultCode == SendKeyActivity.ACTIVITY_RESULT_END 
					|| resultCode == SendKeyActivity.ACTIVITY_RESULT_START){
				Intent backIntent;
				if(resultCode == SendKeyActivity.ACTIVITY_RESULT_END){ 					//比较时间
					String start_date = bundle.getString(SendKeyActivity.START_DATE);
					MyLog.debug(start_date);
					// An empty start date means no start has been chosen yet, so the user is
					// prompted and nothing is returned.
					if(start_date.length() <=0){
						Toast.makeText(MyDatePicker.this,
								R.string.choose_start_time_first, Toast.LENGTH_SHORT).show();
						return;
					}
					if(date != null && start_date.length() > 0){
						currDate = sdf.parse(start_date);
					}
				
				}
				MyLog.debug("setData: " + set_date + " date: " 
							+ date.toString() + " curr:  " + currDate.toString());
				// An end equal to the bound also fails, e.g. start 10:00 with end 10:00.
				if((resultCode == SendKeyActivity.ACTIVITY_RESULT_END && currDate.compareTo(date) >= 0)){
					Toast.makeText(MyDatePicker.this,
							R.string.choose_time_less_than_begin, 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				
				backIntent = new Intent(MyDatePicker.this, SendKeyActivity.class);
				backIntent.putExtra(SendKeyActivity.DATE,set_date);
				
				setResult(resultCode, backIntent);
				
			}
			
			// For this caller the end is compared with the current time only, not with a start.
			if(resultCode == SendTempPswdActivity.ACTIVITY_RESULT_END ||
					resultCode == SendTempPswdActivity.ACTIVITY_RESULT_START){
				
				if(resultCode == SendTempPswdActivity.ACTIVITY_RESULT_END 					//比较时间
						&& currDate.compareTo(date) >= 0 ){
						Toast.makeText(MyDatePicker.this,
								R.string.choose_time_less_than_begin, Toast.LENGTH_SHORT).show();
						return;
				}	
				Intent backIntent = new Intent(MyDatePicker.this,SendTempPswdActivity.class);
				backIntent.putExtra(SendTempPswdActivity.DATE, set_date);
				setResult(resultCode, backIntent);
				
			}
			
			// Also reached when the code matches neither caller, so the screen closes without
			// setting a reply; a parse failure skips it and keeps the screen open.
			finish();
		}catch(ParseException e){
			MyLog.debug("Date resolver Parse Error");
			e.printStackTrace();
		}
	}
	/**
	 * Updates day wheel. Sets max days according to selected month and year
	 */
	void updateDays(WheelView year, WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem());
		// The day is set to 1 before the month so a current day of 31 cannot roll February over
		// into March and report March's length.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setViewAdapter(new DateNumericAdapter(this, 1, maxDays, today - 1, "%02d"));
		// Keeps the selected day inside the new month: day 31 becomes 30 when switching to April.
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);
	}

	/**
	 * getItem records the index before delegating, so configureTextView, when run for that item,
	 * can colour the one whose index equals the highlighted value.
	 */
	public class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem ;
		// Index of item to be highlighted
		int currentValue;

		/**
		 * Constructor
		 */
		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			currentValue = current;
			setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
		    if (currentItem == currentValue) {
		        view.setTextColor(0xFF38B0DE);
			}
		    view.setTypeface(Typeface.SANS_SERIF);
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}
	
	/**
	 * Numeric Wheel adapter.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
	    //Index of current item 
	    int currentItem;
	    //Index of item to be highlighted
	    int currentValue;
	    
		/**
		 * Constructor
		 */
		public DateNumericAdapter(Context context, int minValue, int maxValue, int current,
				String format) {
			// current is the index to highlight, e.g. curMonth, which lines up with the 0-based
			// item indexes.
			super(context, minValue, maxValue, format);
			this.currentValue = current;
			setTextSize(20);
		}
	
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
		    if (currentItem == currentValue) {
		        view.setTextColor(0xFF38B0DE);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}
		
	    @Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

}
