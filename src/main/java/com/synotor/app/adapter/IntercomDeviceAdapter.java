/*
 * Turns a list of intercom devices into rows showing name and serial; tapping a row's serial text
 * opens the VideoRender screen for that device. Rows are reused through a ViewHolder tag.
 * setDevlist swaps the list without refreshing the view, so the caller must notify the adapter
 * afterwards.
 */
package com.synotor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synotor.app.domain.IntercomDeviceDom;
import com.synotor.app.fragment.VideoRender;
import com.sydelix.mobile.R;

import java.util.List;

public class IntercomDeviceAdapter extends BaseAdapter {

	/**
	 * Must not be null: getCount and getView call it directly.
	 */
	public List<IntercomDeviceDom> devlist = null;
	private Context context = null;

	public IntercomDeviceAdapter(Context context, List<IntercomDeviceDom> deviceData) {
		this.context = context;
		this.devlist = deviceData;
	}

	@Override
	public int getCount() {

		return devlist.size();
	}

	@Override
	public Object getItem(int position) {

		return devlist.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	public List<IntercomDeviceDom> getDevlist() {
		return devlist;
	}

	public void setDevlist(List<IntercomDeviceDom> devlist) {
		this.devlist = devlist;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		if (convertView == null) {// 有可以复用的convertView 用复用的 没有 新建
			// Inflated against the parent without attaching it, so the row keeps the layout
			// parameters from its XML.
			convertView = LayoutInflater.from(context).inflate(R.layout.video_listitem, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.devName = (TextView) convertView.findViewById(R.id.device_name);
			viewHolder.devId = (TextView) convertView.findViewById(R.id.device_id);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final IntercomDeviceDom intercomDevice = devlist.get(position);
		viewHolder.devName.setText(intercomDevice.getDevice_name());
		viewHolder.devId.setText(intercomDevice.getDevice_sn());
		// A new listener is set on every bind and replaces the one from a reused row, so each
		// click sends this position's serial as the "dev_id" extra.
		viewHolder.devId.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, VideoRender.class);
				intent.putExtra("dev_id", intercomDevice.getDevice_sn());
				context.startActivity(intent);
			}
			
		});
		
		return convertView;
	}

	class ViewHolder {
		TextView devName;
		TextView devId;
	}
}
