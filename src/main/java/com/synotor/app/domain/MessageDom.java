package com.synotor.app.domain;

/**
 * One message of the message table.
 */
public class MessageDom {

	private int id = 0; // 消息id
	private String username = null; // 接收的用户
	private String sender = null; // 发送者
	private String sender_time = null; // 发送时间
	private int msg_image_type = 0;
	private String msg_image_content = null;
	private String content = null; // 消息内容
	private String door_no = null;
	private int read = 0; // 是否已读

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

	public String getSendTime() {
		return sender_time;
	}

	public void setSendTime(String sender_time) {
		this.sender_time = sender_time;
	}

	public void setMsgImageType(int msg_image_type) {
		this.msg_image_type = msg_image_type;
	}

	public void setMsgImageContent(String msg_image_content) {
		this.msg_image_content = msg_image_content;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDoorNo(String door_no) {
		this.door_no = door_no;
	}

	public void setRead(int read) {
		this.read = read;
	}
}
