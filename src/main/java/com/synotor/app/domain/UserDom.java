/*
 * Holds the signed-in user's account data: name, password, nickname, client ID, identity, a
 * shake-button flag and two opening distances. Fields are set and read directly with no checks.
 */
package com.synotor.app.domain;

/**
 * 
 * class Name : UserDom.java
 * Description : 用户信息类
 */
public class UserDom {
	/**
	 * MD5 flags use 1 for yes, while the shake flags are inverted, with 0 meaning on.
	 */
	public static final int MD5_YES = 1;
	public static final int MD5_NO = 0;
	public static final int SHAKE_ON = 0;
	public static final int SHAKE_OFF = 1;
	/**
	 * Key string prefixed with the class name.
	 */
	public static final String USER_IDENTITY = "com.synotor.app.domain.UserDom.USER_IDENTITY";
	private String userName = null; // 用户名
	private String passWord = null; // 密码
	private String nickName = null; // 用户昵称
	private String clientID = null; // ClientID
	/**
	 * Stored as a boolean and separate from the SHAKE_ON and SHAKE_OFF int codes.
	 */
	private boolean shake_button = false;
	private String identity = null;
	/**
	 * Both distances default to the negative value -75.
	 */
	private int auto_distance = -75;//自动开门距离
	private int shake_distance = -75;//摇一摇开门距离


	
	public int getAuto_distance() {
		return auto_distance;
	}
	public void setAuto_distance(int auto_distance) {
		this.auto_distance = auto_distance;
	}
	public int getShake_distance() {
		return shake_distance;
	}
	public void setShake_distance(int shake_distance) {
		this.shake_distance = shake_distance;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getClientID() {
		return clientID;
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public String getIdentity() {
		return identity;
	}
	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public boolean isShake_button() {
		return shake_button;
	}
	public void setShake_button(boolean shake_button) {
		this.shake_button = shake_button;
	}
	@Override
	public String toString() {
		// Includes the password but leaves out the shake flag and both distances.
		String userdom = "username:"+userName+" password:"+passWord+" nickName:"+nickName+" clientID:"+clientID+" identity:"+identity;
		return userdom;
	}
}
