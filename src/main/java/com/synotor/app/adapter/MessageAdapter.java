/*
 * Reads every message one sender sent to one user from MessageData when it is built, and shows
 * each one as a row with its send time and content. Rows are reused through a view holder kept in
 * the view's tag.
 */
package com.synotor.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synotor.app.database.MessageData;
import com.synotor.app.domain.MessageDom;
import com.sydelix.mobile.R;

import java.util.List;

/**
 * 一个发送者的消息列表适配器，最新的在前
 */
public class MessageAdapter extends BaseAdapter {

	private LayoutInflater mInflator;
	private List<MessageDom> msgList;

	public MessageAdapter(Activity activity, String username, String sender) {
		mInflator = LayoutInflater.from(activity);
		// The list is read once here; later inserts or deletes in the table do not show up until a
		// new adapter is built.
		msgList = new MessageData(activity.getApplicationContext()).getMsgContent(username, sender);
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, because the message's own id is not used here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its holder stored only when there is no view to reuse; a
		// reused view already carries its holder in its tag.
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.item_frag_msglist, null);
			viewHolder = new ViewHolder();
			viewHolder.sendTime = (TextView) convertView.findViewById(R.id.frag_contact_msg_time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.frag_contact_msg_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MessageDom message = msgList.get(position);
		viewHolder.sendTime.setText(message.getSendTime());
		viewHolder.content.setText(message.getContent());
		return convertView;
	}

	class ViewHolder {
		TextView sendTime;
		TextView content;
	}
}
