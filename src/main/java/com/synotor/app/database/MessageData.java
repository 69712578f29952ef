/*
 * Stores received messages per user and reads them back, grouped by sender. All methods share one
 * DatabaseHelper instance and run their SQL right away on the calling thread. A message is saved
 * unread, counted as unread per sender, and marked read all at once for a sender. The read and
 * delete methods do nothing when the user or the sender is null.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.MyApplication;
import com.synotor.app.domain.MessageDom;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息表操作类，记录按（username, sender）查找。sender_time 按文本排序，最新的在前。
 */
public class MessageData {

	public static final String TABLE_NAME = "message";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_SENDER = "sender";
	public static final String COLUMN_SENDER_TIME = "sender_time";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_READ = "read";
	public static final int MSG_NOT_READ = 0;
	public static final int MSG_READ = 1;

	/**
	 * Obtained through DatabaseHelper.getInstance, so every MessageData works on the same helper.
	 */
	private DatabaseHelper doormasterHelper;

	public MessageData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/** 保存一条收到的消息（未读）；同一用户同一 id 的消息已存在时不再保存 */
	public void saveMessage(MessageDom message) {
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_USERNAME + "=? and "
				+ COLUMN_ID + "=?", new String[] { message.getUsername(), Integer.toString(message.getId()) });
		// Duplicates are judged by user and id alone, so a second message with an id already
		// stored for that user is dropped, even if its sender differs.
		if (c.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_USERNAME, message.getUsername());
			values.put(COLUMN_ID, message.getId());
			values.put(COLUMN_SENDER, message.getSender());
			values.put(COLUMN_SENDER_TIME, message.getSendTime());
			values.put(COLUMN_CONTENT, message.getContent());
			values.put(COLUMN_READ, MSG_NOT_READ);
			db.insert(TABLE_NAME, null, values);
		}
		c.close();
	}

	/** 用户的所有发送者，最近发过消息的在前 */
	public List<String> getSenderList(String username) {
		List<String> senderList = new ArrayList<String>();
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// One row is returned per sender, ordered by that sender's latest time. For example, a
			// sender whose newest message has a later time than every other sender's newest comes
			// first, even if that sender has sent fewer messages.
			Cursor c = db.rawQuery("select " + COLUMN_SENDER + " from " + TABLE_NAME
					+ " where " + COLUMN_USERNAME + "=? group by " + COLUMN_SENDER
					+ " order by max(" + COLUMN_SENDER_TIME + ") desc",
					new String[] { username });
			while (c.moveToNext()) {
				senderList.add(c.getString(0));
			}
			c.close();
		}
		return senderList;
	}

	/** 当前用户收到该发送者的未读消息数 */
	public int getNotReadCount(String sender) {
		// The user is the one currently signed in, not a parameter; with no user or no sender the
		// count stays 0.
		int count = 0;
		String username = MyApplication.getInstance().getUserName();
		if (username != null && sender != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select count(*) from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_SENDER + "=? and "
					+ COLUMN_READ + "=?", new String[] { username, sender,
					Integer.toString(MSG_NOT_READ) });
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		}
		return count;
	}

	/** 该发送者的消息，最新的在前 */
	public List<MessageDom> getMsgContent(String username, String sender) {
		List<MessageDom> msgList = new ArrayList<MessageDom>();
		if (username != null && sender != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_SENDER + "=? order by "
					+ COLUMN_SENDER_TIME + " desc, " + COLUMN_ID + " desc", new String[] { username, sender });
			while (c.moveToNext()) {
				msgList.add(getMessageByCursor(c));
			}
			c.close();
		}
		return msgList;
	}

	/** 当前用户收到该发送者的消息全部设为已读 */
	public void setMsgHasRead(String sender) {
		String username = MyApplication.getInstance().getUserName();
		if (username != null && sender != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_READ, MSG_READ);
			// Every message from this sender to the current user is set to read, whether or not it
			// was unread before.
			db.update(TABLE_NAME, values, COLUMN_USERNAME + "=? and " + COLUMN_SENDER + "=?",
					new String[] { username, sender });
		}
	}

	public void deleteSenderMsg(String username, String sender) {
		if (username != null && sender != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// Removes every message this sender sent to this user, so the sender also drops out of
			// getSenderList.
			db.delete(TABLE_NAME, COLUMN_USERNAME + "=? and " + COLUMN_SENDER + "=?",
					new String[] { username, sender });
		}
	}

	/**
	 * The read flag is not copied into the MessageDom, so read state can only be checked through
	 * getNotReadCount.
	 */
	private MessageDom getMessageByCursor(Cursor c) {
		MessageDom message = new MessageDom();
		message.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
		message.setUsername(c.getString(c.getColumnIndex(COLUMN_USERNAME)));
		message.setSender(c.getString(c.getColumnIndex(COLUMN_SENDER)));
		message.setSendTime(c.getString(c.getColumnIndex(COLUMN_SENDER_TIME)));
		message.setContent(c.getString(c.getColumnIndex(COLUMN_CONTENT)));
		return message;
	}
}
