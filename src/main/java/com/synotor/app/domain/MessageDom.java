/*
 * Plain holder for one message, filled through setters; id stays 0 and the strings stay null until
 * they are set.
 */
package com.synotor.app.domain;

/**
 * One message of the message table.
 */
public class MessageDom {

	private int id = 0; // 消息id
	private String username = null; // 接收的用户
	private String sender = null; // 发送者
	private String sender_time = null; // 发送时间
	private String content = null; // 消息内容

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * The send time is kept as the string it was given, without parsing.
	 */
	public String getSendTime() {
		return sender_time;
	}

	public void setSendTime(String sender_time) {
		this.sender_time = sender_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
