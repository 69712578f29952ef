/*
 * Pushes a list of card numbers, handed in through the launching intent's "data" bundle, to a
 * device in batches of nine, adding them when the command status is "add" and deleting them
 * otherwise. Each batch's SDK callback posts a message to the activity's handler, which advances a
 * progress bar and sends the next batch, resending a batch that timed out. When every batch is
 * done, a worker thread reports to the server, then a second request fetches another card list; a
 * non-empty list replaces the current one and the whole batch run starts over. The card list, last
 * time and command status are written by both the UI thread and these worker threads.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.RequestTool;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.DmUtil;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class SerialCardManageActivity extends Activity implements Handler.Callback {

	private ListView mListView = null;

	private DeviceDom mDevice = null;

	private String mLastTime = null;
	private String mCmdStatus = null;
	private String mDevSn = null;
	private Button mBtSerialStart = null;
	private TextView mProBarInfo = null;

	private ProgressBar mProgressBar = null;
	/**
	 * Static, so the timeout count is shared by every instance of this activity; it grows across
	 * retries of one batch and goes back to zero after a success, a non-timeout error or the tenth
	 * timeout.
	 */
	private static int reconnect_count = 0;

	/**
	 * Message codes for handleMessage; NEXT_DATA carries the start index of the next batch in obj
	 * and UPDATE_ERROR carries the SDK result code.
	 */
	private static final int NEXT_DATA = 0;
	private static final int UPDATE_ERROR = 1;
	private static final int SYNC_DATA_NULL = 2;
	private static final int SYNC_DATA_CHECK = 3;
	private static final int SYNC_DATA_UPDATE = 4;

	private ArrayList<String> mCardData = null;
	/**
	 * Built during construction with this activity as callback, so it uses the main thread's
	 * looper and every message, whichever thread posts it, is handled there by handleMessage.
	 */
	private Handler mHandler = new Handler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_serial_manager);
		initTileView();
		initView();
	}

	private void initTileView() {
		ImageButton btBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		TextView tvTitle = (TextView) findViewById(R.id.ib_frag_title);

		ImageButton btFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		tvTitle.setText(R.string.card_manage_batch_manage);
		btBack.setVisibility(View.VISIBLE);
		btFind.setVisibility(View.INVISIBLE);

		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {

		mListView = (ListView) findViewById(R.id.list_card_view);
		mProgressBar = (ProgressBar) findViewById(R.id.sync_proBar);
		mProBarInfo = (TextView) findViewById(R.id.tv_sync_state);
		mBtSerialStart = (Button) findViewById(R.id.bt_serial_start);

		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("data");

		mLastTime = bundle.getString("last_time");
		mCmdStatus = bundle.getString("cmd_status");
		mCardData = bundle.getStringArrayList("cardData");
		mDevSn = bundle.getString("devSn");
		DeviceData devData = new DeviceData(this);
		String username = MyApplication.getInstance().getUserName();
		mDevice = devData.getDevice(username, mDevSn);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.serialcard_list, R.id.serialcard_textView, mCardData);
		mListView.setAdapter(adapter);
		// A null or empty list leaves the progress bar unset; otherwise it runs from 0 to the list
		// size, e.g. "0/20" for twenty cards.
		if ((mCardData != null) && mCardData.size() > 0) {
			mProgressBar.setMax(mCardData.size());
			modifyProgressBar(0);
		}

	}

	public void syncDataStart(View v) {

		List<String> data = null;

		// An empty list only shows a toast; there is nothing to send.
		if (mCardData.size() <= 0) {
			Toast.makeText(this, R.string.card_manage_batch_sync_finished,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Only the first batch is chosen here, at most nine cards, e.g. indices 0 to 8 of a
		// 20-card list; later batches are chosen in handleMessage, and subList gives a view backed
		// by mCardData.
		if (mCardData.size() > 9) {
			data = mCardData.subList(0, 9);
		} else {
			data = mCardData.subList(0, mCardData.size());
		}

		mBtSerialStart.setText(R.string.card_manage_batch_synchronizing);
		mBtSerialStart.setClickable(false);
		syncData(0, data);
	}

	/**
	 * Sends one batch whose first card sits at index i of mCardData; the callback only posts
	 * messages, so all view updates happen in handleMessage.
	 */
	public void syncData(final int i, final List<String> cardData) {

		LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {

			@Override
			public void setResult(int result, Bundle data) {
				if (result == Constants.RESULT_CALLBACK_SUCCESS) {
					Message msg = new Message();
					msg.what = NEXT_DATA;
					// On success the next batch starts nine cards further on; past the end of the
					// list this index makes handleMessage finish the run.
					msg.obj = i + 9;
					mHandler.sendMessage(msg);

				} else if (result == Constants.RESULT_ERROR_TIMER_OUT) {
					// A timeout resends the same batch from index i; because the count is checked
					// after incrementing, nine timeouts in a row are retried and the tenth is
					// reported as an error. Returning early keeps the count from being reset
					// below.
					reconnect_count++;
					if (reconnect_count < 10) {
						Message msg = new Message();
						msg.what = NEXT_DATA;
						msg.obj = i;
						mHandler.sendMessage(msg);
						return;
					} else {
						Message msg = new Message();
						msg.what = UPDATE_ERROR;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				} else {

					Message msg = new Message();
					msg.what = UPDATE_ERROR;
					msg.obj = result;
					mHandler.sendMessage(msg);
					MyLog.debug(" SerialCardManager Result" + result);
				}
				/********** 重置重连计数 *************/
				reconnect_count = 0;
			}
		};
		// Any status other than exactly "add" deletes the batch instead of writing it.
		if (mCmdStatus.equals("add"))
			LibDevModel.writeCard(SerialCardManageActivity.this,
					DmUtil.getLibDev(mDevice), cardData, callback, true);
		else {
			LibDevModel.deleteCard(SerialCardManageActivity.this,
					DmUtil.getLibDev(mDevice), cardData, callback);
		}
	}

	/**
	 * Runs on the main thread; returning false lets Handler.handleMessage run afterwards as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		List<String> data = null;

		switch (msg.what) {
		case NEXT_DATA:
			int next = (Integer) msg.obj;
			// Example with 20 cards: successes post 9, 18 and 27; 9 sends cards 9 to 17 and 18
			// sends cards 18 and 19, while 27 is at least 20, so the bar shows 20/20 and the
			// server update begins.
			if (next >= mCardData.size()) {
				mBtSerialStart
						.setText(R.string.card_manage_batch_sync_finished);
				modifyProgressBar(mCardData.size());
				// 更新表
				getUpdate();

			} else {
				modifyProgressBar(next);
				MyLog.debug("********************next:*********" + next
						+ "cardSize:" + mCardData.size());

				// The end index is clamped to the list size, because subList throws if it passes
				// the end.
				if (next + 9 <= mCardData.size()) {
					data = mCardData.subList(next, next + 9);
				} else {
					data = mCardData.subList(next, mCardData.size());

				}

				syncData(next, data);
			}

			break;
		case UPDATE_ERROR:
			// The error ends the run: no further batch is sent and the result code is passed to
			// Constants.tips.
			int result = (Integer) msg.obj;
			mBtSerialStart.setText(R.string.card_manage_batch_sync_finished);
			Constants.tips(result);
			break;
		case SYNC_DATA_NULL:

			Toast.makeText(this, R.string.card_manage_batch_sync_finished,
					Toast.LENGTH_SHORT).show();
			break;
		case SYNC_DATA_CHECK:
			reqServer(mCmdStatus);
			break;
		// Reached after reqServer has replaced mCardData, so the list view and bar are rebuilt for
		// the new cards before their batch run starts from index 0.
		case SYNC_DATA_UPDATE:
			resetView();
			syncCheckDataStart();
			break;
		default:
			break;

		}
		return false;
	}

	/**
	 * Same start as syncDataStart, used for lists fetched from the server; it differs only in the
	 * empty-list toast and the button label.
	 */
	public void syncCheckDataStart() {

		List<String> data = null;

		if (mCardData.size() <= 0) {
			Toast.makeText(this, R.string.card_manage_batch_synchronizing,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (mCardData.size() > 9) {
			data = mCardData.subList(0, 9);
		} else {
			data = mCardData.subList(0, mCardData.size());
		}

		mBtSerialStart.setText(getResources().getString(
				R.string.activity_device_synchronizeing));
		mBtSerialStart.setClickable(false);
		syncData(0, data);
	}

	private void resetView() {

		// A new adapter is needed because mCardData now refers to a different list object from the
		// one the old adapter wraps.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, mCardData);
		mListView.setAdapter(adapter);
		if ((mCardData != null) && mCardData.size() > 0) {
			mProgressBar.setMax(mCardData.size());
			modifyProgressBar(0);
		}
	}

	private void getUpdate() {

		// The network call runs off the UI thread; only a success ret sends SYNC_DATA_CHECK, a
		// failed ret or a JSON error is only logged, and a null reply or missing ret does nothing,
		// so the run stops there.
		Thread update_th = new Thread(new Runnable() {

			@SuppressWarnings("static-access")
			@Override
			public void run() {
				try {
					JSONObject update_ret = RequestTool.updateServiceCardList(
							mDevSn, mLastTime, mCmdStatus);
					if (update_ret != null && !update_ret.isNull("ret")) {
						int ret = update_ret.getInt("ret");
						if (ret == Constants.RET_SUCCESS) {
							MyLog.debug("更新卡完成");
							mHandler.sendEmptyMessage(SYNC_DATA_CHECK);
						} else {
							MyLog.debug("update sever card list failed"
									+ update_ret.toString());
						}
					}
				} catch (JSONException e) {
					MyLog.debug("error:" + e.getMessage());
				}
			}
		});
		update_th.start();

	}

	/**
	 * 
	 * @Title 请求服务器批量获取card
	 * 
	 * @Description 请求服务器获取card数据
	 */
	public void reqServer(final String model) {

		// Runs the card-list request on a worker thread; a missing data object or card_list ends
		// with SYNC_DATA_NULL, otherwise the JSON array is copied into a new ArrayList of strings.
		Thread serial_add_th = new Thread(new Runnable() {

			@SuppressWarnings("static-access")
			@Override
			public void run() {
				try {
					JSONObject card_req_ret = RequestTool.getCardList(
							mDevice.getDevSn(), model);
					if (card_req_ret != null && !card_req_ret.isNull("ret")) {

						int ret = card_req_ret.getInt("ret");
						if (ret == Constants.RET_SUCCESS) {
							MyLog.debug(card_req_ret.toString());
							if (card_req_ret.isNull("data")
									|| card_req_ret.getJSONObject("data")
											.isNull("card_list")) {
								mHandler.sendEmptyMessage(SYNC_DATA_NULL);
								return;
							} else {
								JSONObject data = card_req_ret
										.getJSONObject("data");
								String last_time = data.getString("last_time");
								JSONArray jsonCardlist = data
										.getJSONArray("card_list");
								ArrayList<String> cardList = new ArrayList<String>();
								for (int i = 0; i < jsonCardlist.length(); i++) {
									cardList.add(jsonCardlist.getString(i));
								}
								Bundle bundle = new Bundle();
								bundle.putString("last_time", last_time);
								// The shared fields are written before SYNC_DATA_UPDATE is sent,
								// so the handler reads the new last time, mode and list when it
								// restarts the run.
								mLastTime = last_time;
								mCmdStatus = model;
								mCardData = cardList;
								Message msg = new Message();
								msg.what = SYNC_DATA_UPDATE;
								mHandler.sendMessage(msg);
							}
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		serial_add_th.start();

	}

	/**
	 * Shows progress as "current/size", e.g. "9/20", and moves the bar to the same value; the
	 * bar's maximum must already be set to the list size.
	 */
	private void modifyProgressBar(int currentValue) {
		StringBuilder build = new StringBuilder();
		String info = build.append(currentValue).append("/")
				.append(mCardData.size()).toString();
		mProBarInfo.setText(info);
		mProgressBar.setProgress(currentValue);
	}
}
