// Stand-in for the vendor's Bluetooth door-device SDK (com.synotor.sdk).
package com.synotor.sdk;

import java.util.ArrayList;

public interface ScanCallback {

	void onScanResultAtOnce(String devSn, int rssi);

	void onScanResult(ArrayList<String> snList, ArrayList<Integer> rssiList);
}
