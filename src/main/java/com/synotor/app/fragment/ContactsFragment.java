/*
 * Lists each sender the current user has messages from, one row per sender, showing the name, an
 * unread-count badge and the first message returned for that sender, all read from MessageData.
 * The list is built in onActivityCreated and built again whenever the MSG_REC_Extra broadcast
 * arrives while the fragment is started. Tapping a row marks that sender's messages read and
 * stacks a MessageFragment for it over R.id.message_content. A long press also marks them read,
 * then asks before deleting that sender's messages and row.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synotor.app.MyApplication;
import com.synotor.app.database.MessageData;
import com.synotor.app.domain.MessageDom;
import com.synotor.app.view.BadgeView;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment{
	private ListView msgList;
	private ContactAdapter adapter;
	public ContactsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has inflated fragment_contacts, so getView() holds the list; the
		// adapter reads its senders once, in its constructor.
		msgList = (ListView) getView().findViewById(R.id.frag_contacts_list);
		adapter = new ContactAdapter(getActivity());
		msgList.setAdapter(adapter);
	}
	
	/**
	 * Builds a new adapter instead of notifying the old one, because ContactAdapter loads its
	 * sender list only in its constructor, so every broadcast re-reads all senders from the
	 * database.
	 */
	private BroadcastReceiver contactRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MyLog.debug("contacts: "+action);
			if (action.equalsIgnoreCase("com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra")) {
				msgList = (ListView) getView().findViewById(R.id.frag_contacts_list);
				adapter = new ContactAdapter(getActivity());
				msgList.setAdapter(adapter);
			}
		}
	};
	
	private IntentFilter filter = new IntentFilter("com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra");
	@Override
	public void onStart() {
		// Registered here and unregistered in onStop, so broadcasts rebuild the list only while
		// the fragment is started.
		getActivity().registerReceiver(contactRec, filter);		
		super.onStart();
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(contactRec);
		
		super.onStop();
	}

	static class ContactAdapter extends BaseAdapter {
		Activity context;
		/**
		 * Static, so every ContactAdapter shares it; each constructor replaces it with a fresh
		 * list, so all instances read the senders of the most recently built adapter.
		 */
		static ArrayList<String> senderList;
		private LayoutInflater mInflator;
		MessageData messageData;
		
		public ContactAdapter(Activity context) {
			super();
			this.context = context;
			senderList = new ArrayList<String>();
			messageData = new MessageData(context.getApplicationContext());
			// Senders are filtered by the logged-in user's name; an empty result leaves senderList
			// empty and getCount returns 0.
			List<String> list = messageData.getSenderList(MyApplication.getInstance().getUserName());
			if (!list.isEmpty()) {
				senderList.addAll(list);
			}
			mInflator = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return senderList.size();
		}

		@Override
		public Object getItem(int position) {
			return senderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles rows through ViewHolder: a new row is inflated and its four views looked up
		 * once, then reached through the tag when the row is reused.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.item_frag_contactslist,
						null);
				viewHolder = new ViewHolder();
				viewHolder.contact = (LinearLayout) convertView
						.findViewById(R.id.item_contact_badgeview);
				viewHolder.sender = (TextView) convertView
						.findViewById(R.id.frag_msg_name);
				viewHolder.sendTime = (TextView) convertView
						.findViewById(R.id.frag_msg_time);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.frag_msg_info);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (senderList != null) {
				String sender = senderList.get(position);
				if (sender != null) {

					viewHolder.sender.setText(sender);
					// A count of 3, for example, shows "3" on a badge with margin 30; a count of 0
					// adds no badge in this bind.
					if (messageData.getNotReadCount(sender) != 0) {
						int notRead = messageData.getNotReadCount(sender);
						// contact already carries the id item_contact_badgeview, and findViewById
						// returns the view itself when its own id matches, so the badge is
						// attached to the contact layout.
						View target = viewHolder.contact.findViewById(R.id.item_contact_badgeview);
						// Kept in the row's holder, so the click handlers below hide this row's
						// badge.
						viewHolder.badgeView = new BadgeView(context, target);
						
						viewHolder.badgeView.setText(Integer.toString(notRead));
						viewHolder.badgeView.setBadgeMargin(30);
						viewHolder.badgeView.show();
						viewHolder.badgeView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								viewHolder.badgeView.hide();
							}
						});
					}

					// Only the first entry returned for this user and sender fills the text and
					// time; an empty list leaves these two fields as they were.
					List<MessageDom> messageList = messageData
							.getMsgContent(MyApplication.getInstance().getUserName(), sender);
					if (messageList.size() > 0) {
						MessageDom message = messageList.get(0);
						viewHolder.content.setText(message.getContent());
						viewHolder.sendTime.setText(message.getSendTime());
					}

				}
			}
			viewHolder.contact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String sender = senderList.get(position);
					
					Fragment msgFragment = new MessageFragment();
					messageData.setMsgHasRead(sender);
					if (viewHolder.badgeView != null) {
						viewHolder.badgeView.hide();
					}
					Bundle bundle = new Bundle();
					bundle.putString("sender", sender);
					msgFragment.setArguments(bundle);
					((TextView) context.findViewById(R.id.ib_frag_title)).setText(sender);
					context.findViewById(R.id.ib_frag_back_img).setVisibility(View.VISIBLE);
					context.findViewById(R.id.ib_activity_scan_add).setVisibility(View.INVISIBLE);
					// add keeps the contacts list beneath the message view, and the back-stack
					// entry "contacts" lets Back pop the message fragment and show the list again.
					FragmentTransaction transaction = context.getFragmentManager().beginTransaction();
					transaction.add(R.id.message_content, msgFragment);
					transaction.addToBackStack("contacts");
					transaction.commit();
					
				}
			});
			
			/**********绑定移除用户信息事件**********/
			viewHolder.contact.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override						
				public boolean onLongClick(View v) {
					
					// The sender is marked read and the badge hidden as soon as the row is
					// long-pressed, before the dialog is answered, so cancelling still clears the
					// unread count.
					String sender = senderList.get(position);
					messageData.setMsgHasRead(sender);
					if (viewHolder.badgeView != null) {
						viewHolder.badgeView.hide();
					}
					
					AlertDialog.Builder deletMsgDialog = new AlertDialog.Builder(context);
					deletMsgDialog.setTitle(R.string.remind);
					deletMsgDialog.setMessage(R.string.remind_of_delete_the_contact);
					deletMsgDialog.setPositiveButton(R.string.lock_info_input_ensure, 
							new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {									
									// The database delete runs first; the row leaves senderList
									// and the list redraws only after that call returns.
									messageData.deleteSenderMsg(MyApplication.getInstance().getUserName(), senderList.get(position));
									senderList.remove(position);									
									notifyDataSetChanged();
									dialog.dismiss();
								}
							});
					deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel, 
							new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					deletMsgDialog.create().show();
					return true;
				}
			});

			return convertView;

		}

		class ViewHolder {
			LinearLayout contact;
			TextView sender;
			TextView content;
			TextView sendTime;
			BadgeView badgeView;

		}

	}
}
