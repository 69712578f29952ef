/*
 * Sends pending door-open records to the server in one POST and then marks them through
 * OpenRecordData.updateCommId. The records are wrapped in an event object with the client id. On
 * success every sent record is marked. On a failure reply, the comma-separated comm_id list
 * decides which records stay unmarked. Nothing is sent without a client id or records, and JSON
 * errors are only printed.
 */
package com.synotor.app.task;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.OpenRecordData;
import com.synotor.app.domain.RecordDom;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 上传开门记录给服务器.
 */
public class UpLoadRecord {

	/** 上传开门记录: 1.请求中带上客户的id. 2.上传时记录需要转成jsonarr格式.
	 * 3.服务器返回由逗号分隔的comm_id 组成的字符串。 */
	public static void upLoadOpenRecord() {

		String resource = "event";
		String operation = "POST";
		String client_id = MyApplication.getInstance().getClientId();

		OpenRecordData record_data = new OpenRecordData(MyApplication.getInstance());
		ArrayList<RecordDom> record_List = record_data.getUpLoadRecord();

		// An absent client id or an empty record list ends the upload before any JSON or network
		// work.
		if (null == client_id || null == record_List || 0 >= record_List.size()) {
			return;
		}

		String upload_url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
		JSONObject event_json = new JSONObject();

		try {
			event_json.put("resource", resource);
			event_json.put("operation", operation);
			event_json.put("client_id", client_id);

			JSONArray record_jsonArr = getJsonArrRecord(record_List);

			if (null != record_jsonArr && 0 < record_jsonArr.length()) {

				event_json.put("data", record_jsonArr);
				// A null reply leaves every record unmarked.
				JSONObject ret_upLoadOpenRecord = MyHttpClient.connectPost(upload_url, event_json);
				
				if(null == ret_upLoadOpenRecord){
					return;
				}
				
				// A missing "ret" throws JSONException, which lands in the catch, so nothing is
				// marked.
				int ret = ret_upLoadOpenRecord.getInt("ret");

				MyLog.debug("ret_upLoadOpenRecord:" + ret_upLoadOpenRecord.toString());
				if (Constants.RET_SUCCESS == ret) {
					removeUpdate(record_List);
				} else if (!ret_upLoadOpenRecord.isNull("comm_id")) {
					String comm_id_str = ret_upLoadOpenRecord.getString("comm_id");
					String[] comm_id_arr = null;
					
					// A single id without a comma is wrapped, so the loop below handles both
					// forms: "3,7" gives ["3","7"] and "5" gives ["5"].
					if (comm_id_str.contains(",")) {
						comm_id_arr = comm_id_str.split(",");
					} else {
						comm_id_arr = new String[] { comm_id_str };
					}

					// the records whose comm_id the server did not return were taken
					ArrayList<RecordDom> temp_list = new ArrayList<RecordDom>();
					for (RecordDom record : record_List) {
						boolean returned = false;
						for (String comm_id : comm_id_arr) {

							int id = record.getId();
							// Ids are compared as decimal strings. With records 3, 5 and 7 and the
							// reply "3,7", only record 5 goes into temp_list.
							if (comm_id.equalsIgnoreCase(Integer.toString(id))) {
								returned = true;
							}
						}
						if (!returned) {
							temp_list.add(record);
						}
					}

					removeUpdate(temp_list);
					return;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 将数组转化为指定jsonArr格式给服务器
	 * 
	 * @param record_list
	 *            -- 需要上传的数据列表
	 * @return JSONArray 返回jsonArr的数组
	 * @throws JSONException
	 */
	private static JSONArray getJsonArrRecord(ArrayList<RecordDom> record_list) throws JSONException {
		// A null list returns null. An empty list returns an empty array, which the caller treats
		// as nothing to send.
		if (null == record_list) {
			return null;
		}

		JSONArray data_arr = new JSONArray();
		RecordDom record = null;
		JSONObject record_json = null;

		for (int i = 0; i < record_list.size(); i++) {
			record = record_list.get(i);
			record_json = new JSONObject();
			// The record id travels as comm_id, which is the value the server lists back when the
			// upload fails.
			record_json.put("comm_id", record.getId());
			record_json.put("dev_name", record.getDevName());
			record_json.put("dev_mac", record.getDevMac());
			record_json.put("dev_sn", record.getDevSn());
			record_json.put("event_time", record.getEventTime());
			record_json.put("action_time", record.getActionTime());
			record_json.put("op_time", record.getOptime());
			record_json.put("op_ret", record.getOpRet());
			record_json.put("op_user", record.getOpUser());
			data_arr.put(record_json);
		}

		return data_arr;
	}

	/***
	 * 删除上传成功的事件.
	 * 
	 * @param recordList
	 *            -- 上传成功的事件列表
	 */
	private static void removeUpdate(ArrayList<RecordDom> recordList) {
		MyLog.Assert(null != recordList);

		OpenRecordData openData = new OpenRecordData(MyApplication.getInstance());
		openData.updateCommId(recordList);
	}

}
