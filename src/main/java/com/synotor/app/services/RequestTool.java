package com.synotor.app.services;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.task.MyHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card requests to the server for one device: the cards waiting to be added ("add") or deleted
 * ("del"), and the report that they are now on the device.
 */
public class RequestTool {

	/**
	 * The answer carries ret, and data.last_time with data.card_list while cards are waiting.
	 */
	public static JSONObject getCardList(String devSn, String model) {
		// Both calls go out as POST, with the operation carried in the body. model becomes
		// cmd_status, such as "add" or "del". No last_time is sent.
		return request("GET", devSn, null, model);
	}

	/**
	 * Marks the waiting cards of that kind up to lastTime as done; the answer carries ret.
	 */
	public static JSONObject updateServiceCardList(String devSn, String lastTime, String cmdStatus) {
		return request("PUT", devSn, lastTime, cmdStatus);
	}

	private static JSONObject request(String operation, String devSn, String lastTime, String cmdStatus) {
		JSONObject json = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("dev_sn", devSn);
			data.put("cmd_status", cmdStatus);
			if (lastTime != null) {
				data.put("last_time", lastTime);
			}
			// org.json drops a key whose value is null, so a null client_id or devSn is left out
			// of the body.
			json.put("client_id", MyApplication.getInstance().getClientId());
			json.put("resource", "card");
			json.put("operation", operation);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
			// Null here means nothing was sent.
			return null;
		}
		String url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
		return MyHttpClient.connectPost(url, json);
	}
}
