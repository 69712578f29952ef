package com.synotor.app.domain;

/**
 * System information of a device for one user; a new device gets a row with only these two set.
 */
public class SystemInfoDom {

	/**
	 * Both fields must be non-null, or saveSystemINfo stores nothing.
	 */
	private String username = null; // 用户名
	private String dev_mac = null; // 设备mac

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDevMac() {
		return dev_mac;
	}

	public void setDevMac(String dev_mac) {
		this.dev_mac = dev_mac;
	}
}
