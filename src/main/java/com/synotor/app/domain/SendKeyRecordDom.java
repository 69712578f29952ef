/*
 * Holds one sent-key row, with each field matching a SendKeyData column. Sender, dev_mac, receiver
 * and send_time together select the rows that SendKeyData.deleteData removes. Every value is a
 * string, the dates included, and none is parsed here.
 */
package com.synotor.app.domain;

/**
 * A key sent by the user (sender) to a receiver for one device.
 */
public class SendKeyRecordDom {

	private String sender = null; // 发送者，即当前用户
	private String dev_mac = null; // 设备mac
	private String receiver = null; // 接收者
	private String limit_time = null; // 有效期
	private String description = null; // 备注
	/**
	 * Part of the delete match, so it must equal the stored string exactly for deleteData to find
	 * the row.
	 */
	private String send_time = null; // 发送时间

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getDevMac() {
		return dev_mac;
	}

	public void setDevMac(String dev_mac) {
		this.dev_mac = dev_mac;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getLimitTime() {
		return limit_time;
	}

	public void setLimitTime(String limit_time) {
		this.limit_time = limit_time;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSendTime() {
		return send_time;
	}

	public void setSendTime(String send_time) {
		this.send_time = send_time;
	}

	/**
	 * Lists every field for logging; an unset field prints as null.
	 */
	@Override
	public String toString() {
		return "SendKeyRecordDom [sender=" + sender + ", dev_mac=" + dev_mac
				+ ", receiver=" + receiver + ", limit_time=" + limit_time
				+ ", description=" + description + ", send_time=" + send_time
				+ "]";
	}
}
