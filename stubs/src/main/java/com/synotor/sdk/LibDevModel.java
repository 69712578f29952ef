// Stand-in for the vendor's Bluetooth door-device SDK (com.synotor.sdk).
package com.synotor.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibDevModel {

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

	public LibDevModel() {
	}

	public static int controlDevice(Context context, int operation, LibDevModel dev, Bundle data,
			LibInterface.ManagerCallback callback) {
		return 0;
	}

	public static int scanDevice(Context context, boolean atOnce, int scanTime, ScanCallback callback) {
		return 0;
	}

	public static void writeCard(Context context, LibDevModel dev, List<String> cards,
			LibInterface.ManagerCallback callback, boolean isCover) {
	}

	public static void deleteCard(Context context, LibDevModel dev, List<String> cards,
			LibInterface.ManagerCallback callback) {
	}

	public static int setReadSectorKey(Context context, LibDevModel dev, int doorNo, int sector,
			String key, LibInterface.ManagerCallback callback) {
		return 0;
	}

	/**
	 * The resource identity and key resource of an ekey laid out as the app's task/Ekey reads it: 32
	 * key characters, the user's and the resource's 11-character identities, the card number (10 or
	 * 16 characters), one key-resource character and a 3-character tag. Empty for another length.
	 */
	public static Map<String, String> getEkeyIdentityAndResource(String eKey) {
		Map<String, String> map = new HashMap<String, String>();
		if (eKey != null && (eKey.length() == 68 || eKey.length() == 74)) {
			map.put("resIdentity", eKey.substring(43, 54));
			map.put("keyResource", eKey.substring(eKey.length() - 4, eKey.length() - 3));
		}
		return map;
	}
}
