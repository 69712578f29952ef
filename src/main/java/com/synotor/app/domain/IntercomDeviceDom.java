/*
 * Plain data holder for an intercom device granted to a user: name, serial number, MAC, start and
 * end dates and an enable flag. Unlike DeviceDom, its setters store values unchanged and it does
 * not override equals.
 */
package com.synotor.app.domain;

public class IntercomDeviceDom {
	private static final String DEVICE_NAME = "com.synotor.app.domain.IntercomDeviceDom.DEVICE_NAME";
	private static final String DEVICE_SN = "com.synotor.app.domain.IntercomDeviceDom.DEVICE_SN";
	private static final String DEVICE_MAC = "com.synotor.app.domain.IntercomDeviceDom.DEVICE_MAC";

	/**
	 * Status code with the same value as DeviceDom.USEFUL.
	 */
	public static final int USEFUL = 0; // 有效

	private String username = null;
	private String device_name = null; // 设备名称
	private String device_sn = null; // 设备号
	private String device_mac = null; // 设备mac地址
	private String start_date = null; // 开始时间
	private String end_date = null; // 结束时间
	/**
	 * Starts at 1.
	 */
	private int enable = 1;

	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public String getDevice_sn() {
		return device_sn;
	}

	public void setDevice_sn(String device_sn) {
		this.device_sn = device_sn;
	}

	public String getDevice_mac() {
		return device_mac;
	}

	public void setDevice_mac(String device_mac) {
		this.device_mac = device_mac;
	}

	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		// Only the first label is followed by a tab; the other labels run straight into their
		// values, and username and enable are left out.
		String IntercomDevice = "device_name:\t" + device_name + "device_sn" + device_sn
				+ "device_mac" + device_mac + "start_date" + start_date + "end_date" + end_date;
		return IntercomDevice;
	}
}
