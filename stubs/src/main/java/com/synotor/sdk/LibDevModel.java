// Stand-in for the vendor's Bluetooth door-device SDK (com.synotor.sdk).
package com.synotor.sdk;

import android.content.Context;
import android.os.Bundle;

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

	public static Map<String, String> getEkeyIdentityAndResource(String eKey) {
		return null;
	}
}
