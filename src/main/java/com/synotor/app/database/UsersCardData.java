/*
 * Stores one card record per username and company database name pair in the SQLite table
 * res_users_card. Saving checks for an existing row with that key pair and then inserts or updates
 * it. Reading maps the matching row into a UsersCardDom, and deleting removes rows by the same key
 * pair. The constructor must run before any method, because it sets the static helper they all
 * use.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.UsersCardDom;
import com.synotor.utils.MyLog;

public class UsersCardData {

	/**
	 * Static, so all instances share it, and every constructor call overwrites it.
	 */
	public static DatabaseHelper doormasterHelper;

	public static final String TABLE_NAME = "res_users_card";  
	public static final String COLUMN_USERS_CARD_USERNAME = "username";
	public static final String COLUMN_USERS_CARD_DBNAME_COMPANY = "dbname_company";
	public static final String COLUMN_USERS_CARD_CARDNO = "cardno";
	public static final String COLUMN_USERS_CARD_SECTION = "section";
	public static final String COLUMN_USERS_CARD_SECTION_KEY = "section_key";
	
	public UsersCardData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	// Inserts or updates the card of a user/company pair; returns 1 on success, -1 otherwise.
	public synchronized Integer saveUsersCardData(UsersCardDom usersCard) {
		// Stays -1 when a key part is missing or the database is not open.
		Integer flag = -1;
		MyLog.Assert(usersCard != null);
		// Username and company together form the row key, so neither may be null.
		if (usersCard == null || usersCard.getUsername() == null || usersCard.getDbname_company() == null ) {return flag;}
		MyLog.debug("msg :"+ usersCard.toString());
		 SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			Cursor c = db.rawQuery("select * from res_users_card where username=? and dbname_company=?", new String[] {usersCard.getUsername(), usersCard.getDbname_company()});
			
			// Empty strings and a section of -1 are left out of the values. On update the stored
			// columns keep their old values; for example, an empty cardno leaves the saved cardno
			// unchanged.
			ContentValues initialValues = new ContentValues();
			if (usersCard.getUsername() != null && usersCard.getUsername().length()>0) initialValues.put(COLUMN_USERS_CARD_USERNAME, usersCard.getUsername());
			if (usersCard.getDbname_company() != null && usersCard.getDbname_company().length()>0) initialValues.put(COLUMN_USERS_CARD_DBNAME_COMPANY, usersCard.getDbname_company());
			if (usersCard.getCardno() != null && usersCard.getCardno().length()>0) initialValues.put(COLUMN_USERS_CARD_CARDNO, usersCard.getCardno());
			if (usersCard.getSection() != -1) initialValues.put(COLUMN_USERS_CARD_SECTION, usersCard.getSection());
			if (usersCard.getSection_key() != null && usersCard.getSection_key().length()>0) initialValues.put(COLUMN_USERS_CARD_SECTION_KEY, usersCard.getSection_key());
		
			// A count of zero means no row has this key pair yet, so a new row is inserted.
			if (c.getCount() == 0) {
				db.insert(TABLE_NAME, null, initialValues);
			} else {
				String where = COLUMN_USERS_CARD_USERNAME + "=? and " + COLUMN_USERS_CARD_DBNAME_COMPANY + "=?";
				db.update(TABLE_NAME, initialValues, where, new String[] { usersCard.getUsername(), usersCard.getDbname_company() });
			}
			c.close();
			flag = 1;
		}
		return flag;
	}

	public UsersCardDom getUsersCardDom(String username, String dbname_company) {
		UsersCardDom userscard = null;
		MyLog.Assert(username != null);
		MyLog.Assert(dbname_company != null);
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			// An empty company name counts as no record, and no query is run.
			if ("".equals(dbname_company)) return null;
			Cursor c = db.rawQuery("select * from res_users_card where username=? and dbname_company=?", new String[] { username, dbname_company });
			if (c.getCount() == 0) {
				c.close();
				return null;
			} else {
				if (c.moveToFirst()) {
					// If several rows share the key pair, each overwrites the previous result, so
					// the last row is returned.
					while (!c.isAfterLast()) {
						userscard = getUserCardByCursor(c);
						c.moveToNext();
					}
				}
				c.close();
				return userscard;
			}
		}
		return null;
	}
	
	private UsersCardDom getUserCardByCursor(Cursor c) {
		UsersCardDom userscard = new UsersCardDom();
		userscard.setCardno(c.getString(c.getColumnIndex(COLUMN_USERS_CARD_CARDNO)));
		userscard.setDbname_company(c.getString(c.getColumnIndex(COLUMN_USERS_CARD_DBNAME_COMPANY)));
		userscard.setSection(c.getInt(c.getColumnIndex(COLUMN_USERS_CARD_SECTION)));
		userscard.setSection_key(c.getString(c.getColumnIndex(COLUMN_USERS_CARD_SECTION_KEY)));
		userscard.setUsername(c.getString(c.getColumnIndex(COLUMN_USERS_CARD_USERNAME)));
		return userscard;
	}

	/**
	 * Removes every row with the given pair. Nothing happens when no row matches or the database
	 * is not open.
	 */
	public synchronized void deleUsersCardData(String strUserName, String strDbname_company) {
		MyLog.Assert(strUserName != null);
		MyLog.Assert(strDbname_company != null);
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {

			db.delete(TABLE_NAME, COLUMN_USERS_CARD_USERNAME + "=? and " + COLUMN_USERS_CARD_DBNAME_COMPANY + "=?",
					new String[] { strUserName, strDbname_company });
		}
	}


}
