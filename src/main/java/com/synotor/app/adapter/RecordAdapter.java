/*
 * Binds unlock-record rows. Each row shows the stored device name, or the record's serial when no
 * device matches its MAC, and the event time reformatted onto two lines. Rows are reused through a
 * ViewHolder tag. Each bind looks the device up again through a new DeviceData, and every row gets
 * the same lock icon.
 */
package com.synotor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.RecordDom;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 开锁记录列表适配器
 */
public class RecordAdapter extends BaseAdapter {

    private LayoutInflater mInflator;
    /**
     * A null context or list makes the constructor return early, leaving this empty list so
     * getCount is 0 and mInflator null.
     */
    private ArrayList<RecordDom> recordList = new ArrayList<RecordDom>();

    public RecordAdapter(Context context, ArrayList<RecordDom> list) {
        if (context == null || list == null) {
            return;
        }
        this.recordList = list;
        mInflator = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return recordList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Typed form of getItem; both index the same list and throw IndexOutOfBoundsException for an
     * out-of-range position.
     */
    public RecordDom getRecord(int position) {
        return recordList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.item_frag_open_record, null);
            viewHolder = new ViewHolder();
            viewHolder.dev_name = (TextView) convertView.findViewById(R.id.item_record_dev_name);
            viewHolder.eventTime = (TextView) convertView.findViewById(R.id.item_record_event_time);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.item_record_img_lock);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RecordDom record = getRecord(position);

        String username = MyApplication.getInstance().getUserName();
        DeviceData deviceData = new DeviceData(MyApplication.getInstance());
        // The lookup is by MAC but the fallback name is the serial; a null device keeps the
        // serial.
        DeviceDom device = deviceData.getDeviceByMac(username, record.getDevMac());
        String show_name = record.getDevSn();
        if (device != null) {
            show_name = device.getDevName();
        }
        viewHolder.dev_name.setText(show_name);

        // 数据库获得的数据格式 yyyyMMddHHmmss
        String event_time = record.getEventTime();
        // 显示的时间格式 yyyy/MM/dd HH:mm:ss
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        // Both formatters are created on each bind; the parse pattern must match the stored text
        // field for field.
        SimpleDateFormat sdf_set = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        
        // A null or unparseable time leaves the time empty.
        viewHolder.eventTime.setText(R.string.null_string);
        if (event_time != null) {
            Date date;
            try {
                // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13
                // roll over instead of throwing; only text it cannot read reaches the catch.
                date = sdf_set.parse(event_time);
                // The 19-character display form has the date in characters 0 to 9, a space at 10
                // and the time from 11 on.
                String operation_time = sdf.format(date);
                     //yyyy/mm/dd
                String yearMonDay = operation_time.substring(0, 10);
                     //hh:mm:ss
                String hourMinSec = operation_time.substring(11);
                     //yyyy/mm/dd\nhh:mm:ss\t
                String show_time = yearMonDay + "\n" + hourMinSec + "\t";
                
                MyLog.debug(show_time);
                viewHolder.eventTime.setText(show_time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        viewHolder.image.setImageResource(R.drawable.lock_scaned);
        return convertView;
    }

    class ViewHolder {
        TextView dev_name;
        TextView eventTime; 
        ImageView image;
    }
}
