/*
 * Plain holder linking a user and company database to a card number, with the key and index of an
 * encrypted card sector.
 */
package com.synotor.app.domain;

public class UsersCardDom {

	private String username = null; // 用户名称
	private String dbname_company = null; // 公司数据库名
	private String cardno = null; // 卡号
	private String section_key = null; // 加密扇区密钥
	/**
	 * -1 until a sector is assigned.
	 */
	private int section = -1; // 加密扇区

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDbname_company() {
		return dbname_company;
	}

	public void setDbname_company(String dbname_company) {
		this.dbname_company = dbname_company;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public String getSection_key() {
		return section_key;
	}

	public void setSection_key(String section_key) {
		this.section_key = section_key;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	@Override
	public String toString() {
		// Prints every field, including the sector key.
		return "UsersCardDom [username=" + username + ", dbname_company="
				+ dbname_company + ", cardno=" + cardno + ", section_key="
				+ section_key + ", section=" + section + "]";
	}

}
