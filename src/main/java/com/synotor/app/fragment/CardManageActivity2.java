/*
 * Manages the cards of one device, found from the serial number and MAC in the launching intent
 * for the current user. Swipe add and swipe delete send a device command through LibDevModel and,
 * on success, switch the screen into swipe mode, where only the exit button shows. Exit sends one
 * of two commands, chosen by the last mode entered. Batch add and batch delete fetch a card list
 * from the server on a worker thread and open SerialCardManageActivity with it. Results come back
 * through one Handler with this activity as its callback, so view changes happen in handleMessage.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.RequestTool;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.DmUtil;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardManageActivity2 extends Activity implements Handler.Callback {

    /**
     * Message codes for handleMessage, each sent from a device callback or the server thread.
     */
    private static final int SWIPE_ADD  = 1;
    private static final int SWIPE_DEL  = 2;
    private static final int SWIPE_EXIT = 3;
    private static final int SERIAL_OPERATION = 4;
    private static final int SYNC_DATA_NULL = 5;


    /**
     * Request code for the batch card screen started in handleMessage.
     */
    private static final int REQUEST_CODE   = 0x00f;

    /**
     * Extra key under which the server bundle is handed to SerialCardManageActivity.
     */
    private static final String DATA = "data";

    private Button mSwipeAdd = null;
    private Button mSwipeDel = null;
    private Button mSerialAdd = null;
    private Button mSerialDel = null;
    private Button mExit = null;
    private Button mInputCard = null;


    /**
     * Stays null when no stored device matches; every action below then returns without effect.
     */
    private DeviceDom mDevice = null;

    /**
     * Static, so the last swipe mode is shared by all instances of this activity while the class
     * stays loaded; exitSwipe reads it to pick its command.
     */
    private static boolean isAdd = true;

    /**
     * Built during construction on the main thread, so messages from the device callbacks or the
     * server thread are handled on the UI thread.
     */
    private Handler handler = new Handler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_manager);
        this.initTileView("卡片管理");

        Intent intent = getIntent();
        String devSn = intent.getStringExtra(DeviceDom.DEVICE_SN);
        String devMac = intent.getStringExtra(DeviceDom.DEVICE_MAC);
        DeviceData deviceData = new DeviceData(MyApplication.getInstance());
        String username = MyApplication.getInstance().getUserName();
        mDevice = deviceData.getDevice(username, devSn, devMac);

        // initView needs mDevice already loaded to choose the button labels.
        this.initView();
    }
    private void initTileView(String title) {
        ImageButton btBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
        TextView tvTitle = (TextView) findViewById(R.id.ib_frag_title);
        ImageButton btFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		// The title comes from the string resource activity_device_manage_card.
		tvTitle.setText(getResources().getString(R.string.activity_device_manage_card));
        btBack.setVisibility(View.VISIBLE);
        btFind.setVisibility(View.INVISIBLE);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void initView(){
        mSwipeAdd = (Button)findViewById(R.id.bt_swipe_add);
        mSwipeDel = (Button)findViewById(R.id.bt_swipe_del);
        mSerialAdd = (Button)findViewById(R.id.bt_serial_add);
        mSerialDel = (Button)findViewById(R.id.bt_serial_del);
        mExit = (Button)findViewById(R.id.bt_exit_swipe);
        mInputCard = (Button)findViewById(R.id.bt_input_manager);

        // Both DM device types get the _loss variants of five action labels; other types and a
        // null device keep the layout's labels, and the exit button is never relabelled.
        if(mDevice != null && (mDevice.getDevType() == DeviceDom.DEV_TYPE_DM_DEVICE || mDevice.getDevType() == DeviceDom.DEV_TYPE_WIFI_DM_DEVICE)){
            mSwipeAdd.setText(this.getResources().getString(R.string.card_manage_swipe_add_loss));
            mSwipeDel.setText(this.getResources().getString(R.string.card_manage_swipe_del_loss));
            mSerialAdd.setText(this.getResources().getString(R.string.card_manage_batch_add_loss));
            mSerialDel.setText(this.getResources().getString(R.string.card_manage_batch_del_loss));
            mInputCard.setText(this.getResources().getString(R.string.card_manage_input_manage_loss));
        }
        // KTZ builds never show the batch buttons; resetView keeps them hidden too.
        if(ContentUtils.isKTZApp()) {
            mSerialAdd.setVisibility(View.GONE);
            mSerialDel.setVisibility(View.GONE);
        }

    }

    /**
     * 刷卡添加
     * @param view
     */
    public void swipeAdd(View view){
        if(mDevice == null) return;
        LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
            @Override
            public void setResult(int result, Bundle data) {
                // On success the mode change goes through the handler; any other code is shown as
                // a tip.
                if(result == Constants.RESULT_CALLBACK_SUCCESS){
                    handler.sendEmptyMessage(SWIPE_ADD);
                }else {
                    dealOperateResult(result);
                }
            }
        };
        // Sends command code 6 with no extra data; the callback above decides what follows.
        LibDevModel.controlDevice(this, 6,
                DmUtil.getLibDev(mDevice), null, callback);
    }

    /**
     * 刷卡删除
     * @param view
     */
    public void swipeDel(View view) {
        if(mDevice == null) return;
        LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
            @Override
            public void setResult(int result, Bundle data) {
                if(result == Constants.RESULT_CALLBACK_SUCCESS){
                    handler.sendEmptyMessage(SWIPE_DEL);
                }else {
                    dealOperateResult(result);
                }
            }
        };
        LibDevModel.controlDevice(this, 7,
                DmUtil.getLibDev(mDevice), null, callback);
    }

    /**
     * 退出刷卡模式
     * @param view
     */
    public void exitSwipe(View view){
        if(mDevice == null) return;
        LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
            @Override
            public void setResult(int result, Bundle data) {
                if (result == Constants.RESULT_CALLBACK_SUCCESS){
                    handler.sendEmptyMessage(SWIPE_EXIT);
                }else {
                    dealOperateResult(result);
                }
            }
        };
        // isAdd true (initially and after a swipe add) sends 8, false (after a swipe delete) sends
        // 9. For example, add, exit, delete, exit sends 6, 8, 7, 9.
        if(isAdd) {
            LibDevModel.controlDevice(this, 8,
                    DmUtil.getLibDev(mDevice), null, callback);
        }else {
            LibDevModel.controlDevice(this, 9,
                    DmUtil.getLibDev(mDevice), null, callback);
        }
    }
    /**
     * 批量卡片添加
     * @param view
     */
    public void serialAdd(View view) {
        reqServer("add");
    }
    /**
     * 批量卡片删除
     * @param view
     */
    public void serialDel(View view){
        reqServer("del");
    }

    /**
     * Runs the server request on a new thread. model ("add" or "del") is sent to the server and
     * also passed on as cmd_status. Does nothing when no device matched the intent.
     */
    public void reqServer(final String model){
        if(mDevice == null) return;
        Thread serial_add_th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject card_req_ret = RequestTool.getCardList(mDevice.getDevSn(),model);
                    // A null reply, a missing "ret" or any ret other than RET_SUCCESS ends the
                    // thread without posting a message, so the user sees nothing.
                    if (card_req_ret != null && !card_req_ret.isNull("ret")) {
                        int ret = card_req_ret.getInt("ret");
                        if (ret == Constants.RET_SUCCESS) {
                            MyLog.debug(card_req_ret.toString());
                            // Success without data or without card_list posts SYNC_DATA_NULL,
                            // which shows the no-sync toast.
                            if(!card_req_ret.isNull("data") && !card_req_ret.getJSONObject("data").isNull("card_list")){
                                JSONObject data = card_req_ret.getJSONObject("data");
                                // If "last_time" is absent, getString throws, and the catch
                                // below shows the no-sync toast.
                                String last_time = data.getString("last_time");
                                JSONArray jsonCardlist = data.getJSONArray("card_list");
                                ArrayList<String> cardList = new ArrayList<String>();
                                // Entries are copied in order, so a list of two card numbers
                                // becomes a two-element cardList.
                                for(int i = 0;i < jsonCardlist.length();i++){
                                    cardList.add(jsonCardlist.getString(i));
                                }
                                // Bundle keys are last_time, cmd_status (the model, "add" or
                                // "del"), cardData and devSn; SerialCardManageActivity receives
                                // the whole bundle under DATA.
                                Bundle bundle = new Bundle();
                                bundle.putString("last_time",last_time);
                                bundle.putString("cmd_status",model);
                                bundle.putStringArrayList("cardData",cardList);
                                bundle.putString("devSn",mDevice.getDevSn());
                                Message msg = new Message();
                                msg.what = SERIAL_OPERATION;
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            } else {
                                handler.sendEmptyMessage(SYNC_DATA_NULL);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any JSON error in the block is reported the same way as empty data.
                    handler.sendEmptyMessage(SYNC_DATA_NULL);
                }
            }
        });
        // The request runs off the UI thread; its results come back only through handler.
        serial_add_th.start();
    }
    /**
     * 手动录入卡号
     * @param view
     */
    public void inputCardnoView(View view){
        if(mDevice != null) {
            // Passes both serial and MAC so the next screen can find the same device.
            Intent intent = new Intent(this, InputManageCard.class);
            intent.putExtra(DeviceDom.DEVICE_SN, mDevice.getDevSn());
            intent.putExtra(DeviceDom.DEVICE_MAC, mDevice.getDevMac());
            startActivity(intent);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SWIPE_ADD:
                Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
                this.hideView();
                // The mode is recorded only after the device confirms, so a failed swipe command
                // leaves isAdd unchanged.
                isAdd = true;
                break;
            case SWIPE_DEL:
                Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
                this.hideView();
                isAdd = false;
                break;
            case SWIPE_EXIT:
                Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
                this.resetView();
                break;
            case SERIAL_OPERATION:
                Intent i = new Intent(this,SerialCardManageActivity.class);
                i.putExtra(DATA,msg.getData());
                this.startActivityForResult(i,REQUEST_CODE);
                break;
            case SYNC_DATA_NULL:
                Toast.makeText(this, R.string.activity_device_no_syncInfo, Toast.LENGTH_SHORT).show();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well; the plain Handler used
        // here adds nothing.
        return false;
    }

    private void dealOperateResult(final int result){
        // The tip for a failure code is posted to the UI thread, whatever thread delivers the
        // device callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Constants.tips(result);
            }
        });
    }

    /**
     * Swipe mode: every action button is removed and only exit remains, so the user has to leave
     * the mode before starting another action.
     */
    private void hideView(){
        mSerialAdd.setVisibility(View.GONE);
        mSerialDel.setVisibility(View.GONE);
        mSwipeAdd.setVisibility(View.GONE);
        mSwipeDel.setVisibility(View.GONE);
        mInputCard.setVisibility(View.GONE);
        mExit.setVisibility(View.VISIBLE);
    }

    private void resetView(){
        // The batch buttons come back only outside KTZ builds, matching initView.
        if(!ContentUtils.isKTZApp()){
            mSerialAdd.setVisibility(View.VISIBLE);
            mSerialDel.setVisibility(View.VISIBLE);}
        mSwipeAdd.setVisibility(View.VISIBLE);
        mSwipeDel.setVisibility(View.VISIBLE);
        mInputCard.setVisibility(View.VISIBLE);
        mExit.setVisibility(View.GONE);
    }





}
