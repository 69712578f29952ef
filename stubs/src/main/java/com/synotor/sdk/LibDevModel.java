// Stand-in for the vendor's Bluetooth door-device SDK (com.synotor.sdk): no radio is used. The locks
// in range are read from locks_in_range.json on the classpath, or from the file that the system
// property "sdk.locks" names (a run or a test may replace it): [{sn, mac, rssi, users?, timeouts?}].
// "users" lists the user identities registered on a lock (when given, any other key answers 6, user
// not registered); "timeouts" makes that many card operations answer 0x30, timer out. Results come
// back through the callback on another thread, with the codes in Constants.
package com.synotor.sdk;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LibDevModel {

	public static final int SUCCESS = 0x00;
	public static final int USER_NOT_REG = 0x06;
	public static final int MODE_ERROR = 0x0a;
	public static final int TIMER_OUT = 0x30;
	public static final int DATA_LEN = 0x32;
	public static final int CALLBACK_NULL = 0x33;
	public static final int DEVICE_NOT_NEAR = -106;
	public static final int SCAN_UNIT = -108;
	public static final int SCAN_TIME_BEYOND = -109;
	public static final int CARDNO_NULL = -1;
	public static final int SN_NULL = -2;
	public static final int MAC_NULL = -3;
	public static final int E_KEY_NULL = -4;

	/** What the simulated locks hold, by serial number: cards, read-sector keys, card mode. */
	public static final Map<String, Set<String>> cards = new HashMap<String, Set<String>>();
	public static final Map<String, String> sectorKeys = new HashMap<String, String>();
	public static final Map<String, Integer> cardMode = new HashMap<String, Integer>();
	public static final Map<String, Integer> timeoutsUsed = new HashMap<String, Integer>();

	public String devSn;
	public String devMac;
	public String eKey;
	public String startDate;
	public String endDate;
	public String cardno;
	public int devType;
	public int openType;
	public int privilege;
	public int useCount;
	public int verified;

	/** Operation 0 opens the door; 6 and 7 enter card add and delete mode, 8 and 9 leave them. */
	public static int controlDevice(Context context, final int operation, final LibDevModel dev, Bundle data,
			final LibInterface.ManagerCallback callback) {
		int check = check(dev, callback);
		if (check != SUCCESS) {
			return check;
		}
		if (operation == 0 && dev.devType == 1 && (dev.cardno == null || dev.cardno.isEmpty())) {
			return CARDNO_NULL;
		}
		answer(callback, new Result() {
			public int run(JSONObject lock) {
				String sn = dev.devSn.toLowerCase();
				if (operation == 0) {
					return registered(lock, dev.eKey) ? SUCCESS : USER_NOT_REG;
				} else if (operation == 6 || operation == 7) {
					cardMode.put(sn, operation);
					return SUCCESS;
				} else if (operation == 8 || operation == 9) {
					cardMode.remove(sn);
					return SUCCESS;
				}
				return MODE_ERROR;
			}
		}, dev);
		return SUCCESS;
	}

	/** Scans for scanTime seconds (1 to 60), then reports every lock in range with its signal. */
	public static int scanDevice(Context context, final boolean atOnce, final int scanTime,
			final ScanCallback callback) {
		if (scanTime < 1) {
			return SCAN_UNIT;
		}
		if (scanTime > 60) {
			return SCAN_TIME_BEYOND;
		}
		new Thread(new Runnable() {
			public void run() {
				ArrayList<String> snList = new ArrayList<String>();
				ArrayList<Integer> rssiList = new ArrayList<Integer>();
				try {
					Thread.sleep(scanTime * 1000L);
					JSONArray locks = locksInRange();
					for (int i = 0; i < locks.length(); i++) {
						String sn = locks.getJSONObject(i).getString("sn").toLowerCase();
						int rssi = locks.getJSONObject(i).getInt("rssi");
						snList.add(sn);
						rssiList.add(rssi);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onScanResult(snList, rssiList);
			}
		}).start();
		return SUCCESS;
	}

	/** Writes at most nine cards to the lock; isCover is accepted as the callers pass it. */
	public static void writeCard(Context context, LibDevModel dev, final List<String> cardList,
			LibInterface.ManagerCallback callback, boolean isCover) {
		changeCards(dev, cardList, callback, true);
	}

	public static void deleteCard(Context context, LibDevModel dev, List<String> cardList,
			LibInterface.ManagerCallback callback) {
		changeCards(dev, cardList, callback, false);
	}

	/** doorNo 0 to 255, sector 0 to 15, key twelve hex digits; anything else returns DATA_LEN. */
	public static int setReadSectorKey(Context context, final LibDevModel dev, int doorNo, int sector,
			final String key, LibInterface.ManagerCallback callback) {
		int check = check(dev, callback);
		if (check != SUCCESS) {
			return check;
		}
		if (doorNo < 0 || doorNo > 255 || sector < 0 || sector > 15 || key == null
				|| !key.matches("[a-fA-F0-9]{12}")) {
			return DATA_LEN;
		}
		final String value = doorNo + ":" + sector + ":" + key.toUpperCase();
		answer(callback, new Result() {
			public int run(JSONObject lock) {
				sectorKeys.put(dev.devSn.toLowerCase(), value);
				return SUCCESS;
			}
		}, dev);
		return SUCCESS;
	}

	/** Reads the sender's identity and the key's source from a 68- or 74-character eKey. */
	public static Map<String, String> getEkeyIdentityAndResource(String eKey) {
		if (eKey == null || (eKey.length() != 68 && eKey.length() != 74)) {
			return null;
		}
		int res = eKey.length() == 68 ? 64 : 70;
		Map<String, String> map = new HashMap<String, String>();
		map.put("resIdentity", eKey.substring(43, 54));
		map.put("keyResource", eKey.substring(res, res + 1));
		return map;
	}

	private interface Result {
		int run(JSONObject lock) throws JSONException;
	}

	private static int check(LibDevModel dev, LibInterface.ManagerCallback callback) {
		if (callback == null) {
			return CALLBACK_NULL;
		}
		if (dev.devSn == null || dev.devSn.isEmpty()) {
			return SN_NULL;
		}
		if (dev.devMac == null || dev.devMac.isEmpty()) {
			return MAC_NULL;
		}
		if (dev.eKey == null || dev.eKey.isEmpty()) {
			return E_KEY_NULL;
		}
		return SUCCESS;
	}

	private static void changeCards(final LibDevModel dev, final List<String> cardList,
			LibInterface.ManagerCallback callback, final boolean add) {
		int check = check(dev, callback);
		if (check != SUCCESS || cardList == null || cardList.size() > 9) {
			if (callback != null) {
				callback.setResult(check != SUCCESS ? check : DATA_LEN, null);
			}
			return;
		}
		final List<String> batch = new ArrayList<String>(cardList);
		answer(callback, new Result() {
			public int run(JSONObject lock) {
				String sn = dev.devSn.toLowerCase();
				Integer used = timeoutsUsed.get(sn);
				if (lock.optInt("timeouts") > (used == null ? 0 : used)) {
					timeoutsUsed.put(sn, (used == null ? 0 : used) + 1);
					return TIMER_OUT;
				}
				if (!cards.containsKey(sn)) {
					cards.put(sn, new LinkedHashSet<String>());
				}
				if (add) {
					cards.get(sn).addAll(batch);
				} else {
					cards.get(sn).removeAll(batch);
				}
				return SUCCESS;
			}
		}, dev);
	}

	/** Runs the work on another thread against the lock in range, or answers DEVICE_NOT_NEAR. */
	private static void answer(final LibInterface.ManagerCallback callback, final Result work,
			final LibDevModel dev) {
		new Thread(new Runnable() {
			public void run() {
				int result = DEVICE_NOT_NEAR;
				try {
					Thread.sleep(100);
					JSONArray locks = locksInRange();
					for (int i = 0; i < locks.length(); i++) {
						JSONObject lock = locks.getJSONObject(i);
						if (lock.getString("sn").equalsIgnoreCase(dev.devSn)
								&& lock.getString("mac").equalsIgnoreCase(dev.devMac)) {
							synchronized (LibDevModel.class) {
								result = work.run(lock);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.setResult(result, null);
			}
		}).start();
	}

	private static boolean registered(JSONObject lock, String eKey) {
		JSONArray users = lock.optJSONArray("users");
		if (users == null) {
			return true;
		}
		String identity = eKey.length() >= 43 ? eKey.substring(32, 43) : "";
		for (int i = 0; i < users.length(); i++) {
			if (users.optString(i).equals(identity)) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray locksInRange() throws IOException, JSONException {
		String path = System.getProperty("sdk.locks");
		InputStream in = path != null ? new FileInputStream(path)
				: LibDevModel.class.getResourceAsStream("/locks_in_range.json");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new JSONArray(out.toString("UTF-8"));
		} finally {
			in.close();
		}
	}
}
