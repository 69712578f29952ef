package com.synotor.utils;

import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;

public class DmUtil {

	/**
	 * Copies the stored device fields into the SDK model; cardno is not set here and callers fill
	 * it for type 1 devices.
	 */
	public static LibDevModel getLibDev(DeviceDom dev) {
		LibDevModel device = new LibDevModel();
		device.devSn = dev.getDevSn();
		device.devMac = dev.getDevMac();
		device.devType = dev.getDevType();
		device.eKey = dev.getEkey();
		device.endDate = dev.getEndDate();
		device.openType = dev.getOpenType();
		device.privilege = dev.getPrivilege();
		device.startDate = dev.getStartDate();
		device.useCount = dev.getUseCount();
		device.verified = dev.getVerified();
		return device;
	}
}
