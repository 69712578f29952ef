package com.synotor.utils;

import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.OpenRecordData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.RecordDom;
import com.synotor.app.task.UpLoadRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records one open attempt: setRecord names the door, setOpRet(0) marks success, saveRecord keeps
 * it in the record table and, when the login asked for it (auto_upload_event 1), uploads the
 * records not yet uploaded.
 */
public class UploadRecordUtil {

	private RecordDom record = new RecordDom();

	public UploadRecordUtil() {
	}

	public void setRecord(String devMac) {
		String username = MyApplication.getInstance().getUserName();
		record.setDevMac(devMac);
		record.setOpUser(username);
		// Local time as 14 digits, year first.
		record.setEventTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
		DeviceDom device = new DeviceData(MyApplication.getInstance()).getDeviceByMac(username, devMac);
		// A MAC not stored for this user leaves the serial number and name unset.
		if (device != null) {
			record.setDevSn(device.getDevSn());
			record.setDevName(device.getDevName());
		}
	}

	public void setOpRet(int opRet) {
		record.setOpRet(opRet);
	}

	public void saveRecord() {
		new OpenRecordData(MyApplication.getInstance()).saveRecord(record);
		// The record is saved before the upload starts, so the upload can include it; the upload
		// runs off the calling thread.
		if (MyApplication.getInstance().getUploadOpenEvent() == 1) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// one upload at a time, so a record is not sent twice
					synchronized (UploadRecordUtil.class) {
						UpLoadRecord.upLoadOpenRecord();
					}
				}
			}).start();
		}
	}
}
