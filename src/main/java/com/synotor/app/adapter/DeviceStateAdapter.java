/*
 * Feeds a list widget with one row per lock-status JSON object, showing a device name and a
 * combined status text. getView reuses row views through a ViewHolder stored as the view's tag. It
 * resolves the name by querying DeviceData for the current user and the entry's dev_sn, and falls
 * back to the raw serial. getState turns the three integer flags into localized phrases and joins
 * them. The constructor's list is kept by reference, so later changes to it show only after the
 * owner notifies the adapter.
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
import com.sydelix.mobile.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门锁状态列表适配器
 */
public class DeviceStateAdapter extends BaseAdapter {

    /**
     * Built from the constructor's context and used only in getView to inflate new rows.
     */
    private LayoutInflater mInflator;
    /**
     * Starts empty so getCount returns 0 if the constructor returns early on a null argument;
     * mInflator then stays null.
     */
    private ArrayList<JSONObject> stateList = new ArrayList<JSONObject>();

    /**
     * 门锁的设备号、门状态、锁状态、防拆动作
     */
    public DeviceStateAdapter(Context context, ArrayList<JSONObject> stateList) {
        if (context == null || stateList == null) {
            return;
        }
        this.stateList = stateList;
        mInflator = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return stateList.size();
    }

    @Override
    public Object getItem(int position) {
        return stateList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable when entries are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        
        // 有可以复用的，用复用的
        if (convertView == null) {
            // Inflated with a null parent, so the root layout parameters from the XML are not
            // applied; the holder caches the child views so a reused row skips findViewById.
            convertView = mInflator.inflate(R.layout.item_device_state, null);
            viewHolder = new ViewHolder();
            viewHolder.dev_name = (TextView) convertView.findViewById(R.id.item_device_state_dev_name);
            viewHolder.state = (TextView) convertView.findViewById(R.id.item_device_state_content);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.item_device_state_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each entry is expected to carry "dev_sn", "door", "lock" and "alarm". If any key is
        // missing or of the wrong type, the rest of this row is skipped and left empty.
        JSONObject dev_state = stateList.get(position);
        // Reset before parsing because a reused view still shows the previous entry; e.g. with
        // dev_sn present but "lock" missing, the name is set, then getInt throws and the state
        // stays empty.
        viewHolder.dev_name.setText(R.string.null_string);
        viewHolder.state.setText(R.string.null_string);
        try {
            String dev_sn = dev_state.getString("dev_sn");
            // A new DeviceData is built and queried on every bind of every row.
            DeviceData deviceData = new DeviceData(MyApplication.getInstance());
            
            //从数据库获取设备信息，若获取不到，便显示设备号
            String username = MyApplication.getInstance().getUserName();
            ArrayList<DeviceDom> devList = deviceData.getDeviceList(username, dev_sn);
            String show_name = dev_sn;

            // Only the first match is used; a null or empty result keeps the serial as the name.
            if (devList != null && !devList.isEmpty()) {
                DeviceDom device = devList.get(0);
                show_name = device.getDevName();
            }
            viewHolder.dev_name.setText(show_name);

            // 0-open 1-close
            int door = dev_state.getInt("door");
            int lock = dev_state.getInt("lock");
            int alarm = dev_state.getInt("alarm");
            // For door=0, lock=1, alarm=0, getState yields the door label and open text, then the
            // lock label and closed text, then the alarm label and normal text.
            String state = getState(door, lock, alarm);
            viewHolder.state.setText(state);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Child views of one row, cached as that row view's tag.
     */
    class ViewHolder {
        TextView dev_name;
        TextView state;
        ImageView image;
    }

    /**
     * 返回组合后的门状态
     * 
     * @param door
     *            门状态
     * @param lock
     *            锁状态
     * @param alarm
     *            告警状态
     */
    private String getState(int door, int lock, int alarm) {
        // Each flag is compared only with 0: 0 picks the open or normal text, and any other value,
        // such as 2 or -1, picks the closed or warning text.
        String door_state = null;
        if (door == 0) {
            door_state = MyApplication.getInstance().getResources().getString(R.string.door_state_open);
        } else {
            door_state = MyApplication.getInstance().getResources().getString(R.string.door_state_close);
        }

        String lock_state = null;
        if (lock == 0) {
            lock_state = MyApplication.getInstance().getResources().getString(R.string.lock_state_open);
        } else {
            lock_state = MyApplication.getInstance().getResources().getString(R.string.lock_state_close);
        }
        String alarm_state = null;
        if (alarm == 0) {
            alarm_state = MyApplication.getInstance().getResources().getString(R.string.alarm_state_normal);
        } else {
            alarm_state = MyApplication.getInstance().getResources().getString(R.string.alarm_state_warning);
        }

        // The pieces are joined with no separator, always in the order door, lock, alarm, so any
        // spacing must come from the resource texts.
        String state = MyApplication.getInstance().getResources().getString(R.string.door_state) + door_state
                + MyApplication.getInstance().getResources().getString(R.string.lock_state) + lock_state
                + MyApplication.getInstance().getResources().getString(R.string.alarm_state) + alarm_state;
        return state;
    }
}
