/*
 * Lists sent digital-key records with receiver and description, send time and expiry text, and
 * lets a long press delete a key. After the user confirms in an AlertDialog, a background thread
 * finds the device serial by the record's MAC and posts a DELETE command for resource "key" to the
 * server. On success it deletes the local SendKeyData row and removes the record from the list on
 * the UI thread. The worker thread reports each outcome with a Toast, and gets its own Looper for
 * that.
 */
package com.synotor.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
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
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SendKeyData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SendKeyRecordDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权记录列表适配器
 */
public class SendKeyAdapter extends BaseAdapter {

    private LayoutInflater mInflator;
    /**
     * Stays the empty default when the constructor gets null, so getCount is 0; a successful
     * delete removes items from this same instance.
     */
    private ArrayList<SendKeyRecordDom> recordList = new ArrayList<SendKeyRecordDom>();
    /**
     * Must be an Activity: the dialog builder and runOnUiThread both use it.
     */
    private Activity context;

    public SendKeyAdapter(Activity activity, ArrayList<SendKeyRecordDom> list) {
        if (list != null) {
            this.recordList = list;
        }
        context = activity;
        // activity must not be null, since LayoutInflater.from is called on it here.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.item_frag_contactslist, null);
            viewHolder = new ViewHolder();
            viewHolder.item = (LinearLayout) convertView.findViewById(R.id.item_contact_badgeview);
            viewHolder.receiver = (TextView) convertView.findViewById(R.id.frag_msg_name);
            viewHolder.sendTime = (TextView) convertView.findViewById(R.id.frag_msg_time);
            viewHolder.limit = (TextView) convertView.findViewById(R.id.frag_msg_info);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.frag_img_msg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final so the long-press handler captures this exact record, not the position, which can
        // point at another row after a delete.
        final SendKeyRecordDom record = recordList.get(position);
        
        // When the receiver is null the text is cleared, so a recycled view does not keep the
        // previous row's name.
        if (record.getReceiver() != null) {
            String receiver_str = record.getReceiver();
            // 设备号+描述
            MyLog.debug(record.toString());
            // A null description is printed as the text "null" after the two spaces, through
            // string concatenation.
            viewHolder.receiver.setText(receiver_str + "  " + record.getDescription());
        } else {
            viewHolder.receiver.setText(R.string.null_string);
        }

        // 失效时间 发送时间
        String limit_time = record.getLimitTime();
        String send_time = record.getSendTime();
        
        // A null or empty limit shows the permanent-validity text; otherwise the raw limit string
        // follows the limit label without reformatting.
        if (limit_time != null && !limit_time.isEmpty()) {
            viewHolder.limit.setText(MyApplication.getInstance().getResources().getString(R.string.device_limit_limit) + limit_time);
        } else {
            viewHolder.limit.setText(R.string.device_limit_forever);
        }
        
        if (send_time != null && !send_time.isEmpty()) {
            viewHolder.sendTime.setText(send_time);
        } else {
            viewHolder.sendTime.setText(R.string.null_string);
        }

        /** 长按对话框 */
        viewHolder.item.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder deletMsgDialog = new AlertDialog.Builder(context);
                // 标题：提醒
                deletMsgDialog.setTitle(R.string.remind);
                // 提醒删除
                deletMsgDialog.setMessage(R.string.remind_of_delete_send_key);
                deletMsgDialog.setPositiveButton(R.string.lock_info_input_ensure, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs on its own thread, so the dialog closes at once, before
                        // the server answers.
                        deleteDigitalKey(record);
                        dialog.dismiss();
                    }
                });
                deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                deletMsgDialog.create().show();

                return true;
            }
        });

        return convertView;
    }

    class ViewHolder {
        LinearLayout item;

        TextView receiver;

        TextView sendTime;
        TextView limit;
        ImageView image;
    }


    /**
     * <p>Title: 删除数字钥匙</p>
     */
    private void deleteDigitalKey(final SendKeyRecordDom record) {

        // Each confirmed delete starts a new thread, which also gets its own Looper below.
        Thread deleteKey_th = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // post url
                    String url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
                    JSONObject del_key = new JSONObject();
                    String client_id = MyApplication.getInstance().getClientId();
                    del_key.put("client_id", client_id);
                    del_key.put("resource", "key");
                    del_key.put("operation", "DELETE");

                    DeviceData deviceData = new DeviceData(MyApplication.getInstance());
                    String username = MyApplication.getInstance().getUserName();
                    // The serial comes from the local device table by MAC; with no match getData
                    // returns null and no request is sent, with only a debug log and no Toast.
                    DeviceDom device = deviceData.getDeviceByMac(username, record.getDevMac());

                    JSONArray data = getData(record.getReceiver(), device != null ? device.getDevSn() : null);
                    if (data == null) {
                        MyLog.debug("data == null");
                    } else {
                        del_key.put("data", data);

                        // Blocking call, run here because this is not the UI thread; a null result
                        // counts as failure below.
                        JSONObject json_ret = MyHttpClient.connectPost(url, del_key);

                        // Toast.makeText off the main thread needs a Looper on the calling thread;
                        // prepare throws if called twice on one thread, and each delete has a
                        // fresh thread.
                        Looper.prepare();
                        if (json_ret == null || json_ret.isNull("ret")) {
                            // 删除失败
                            Toast.makeText(MyApplication.getInstance(), R.string.delete_send_key_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            // RET_SUCCESS removes the key, NETWORD_SHUTDOWN asks the user to check
                            // the network, and any other code is shown after a colon, e.g. ret 5
                            // shows the failure text followed by ":5".
                            int ret = json_ret.getInt("ret");

                            if (ret == Constants.RET_SUCCESS) {
                                // 删除成功
                                SendKeyData recordData = new SendKeyData(MyApplication.getInstance());
                                // The local row is deleted here on the worker thread, before the
                                // in-memory list changes on the UI thread.
                                recordData.deleteData(record);

                                Toast.makeText(MyApplication.getInstance(), R.string.delete_send_key_success, Toast.LENGTH_SHORT).show();

                                context.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // remove(Object) matches by the record's equals; the
                                        // removal and notifyDataSetChanged run in the same
                                        // UI-thread step, so the ListView learns of the change in
                                        // the step that makes it.
                                        recordList.remove(record);
                                        notifyDataSetChanged();
                                    }
                                });
                            } else if (ret == Constants.NETWORD_SHUTDOWN) {
                                // network wrong.
                                Toast.makeText(MyApplication.getInstance(), R.string.check_network, Toast.LENGTH_SHORT).show();
                            } else {
                                String failed_ret = MyApplication.getInstance().getResources().getString(R.string.delete_send_key_failed) + ":" + ret;
                                Toast.makeText(MyApplication.getInstance(), failed_ret, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Runs the message loop so the queued Toast is shown, then lets the thread end.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        deleteKey_th.start();
    }

    /**
     * <p>Title: 获取数据</p>
     * @param receiver key receiver
     * @param dev_sn device serial number
     * @return JSONArray
     * @throws JSONException 
     */
    private JSONArray getData(String receiver, String dev_sn) throws JSONException {

        // Both are required: a null receiver or a device with no known serial yields null, which
        // deleteDigitalKey treats as sending nothing.
        if (receiver == null || dev_sn == null) {
            return null;
        }

        JSONArray data = new JSONArray();
        JSONObject json = new JSONObject();
        // The array holds exactly one command entry, with comm_id fixed at 1 and the receiver and
        // serial.
        json.put("comm_id", 1);
        json.put("receiver", receiver);
        json.put("dev_sn", dev_sn);
        data.put(json);
        return data;
    }
}
