package com.synotor.utils;

import com.synotor.app.activity.MainActivity;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;

public class DmUtil {

	/**
	 * The SDK model of a stored device, as the open paths build it (MainActivity.getLibDev).
	 */
	public static LibDevModel getLibDev(DeviceDom dev) {
		// Delegates so that both paths build the device model the same way.
		return MainActivity.getLibDev(dev);
	}
}
