package com.synotor.app.services;

import org.json.JSONObject;

public class RequestTool {

	public static JSONObject getCardList(String devSn, String model) {
		return null;
	}

	public static JSONObject updateServiceCardList(String devSn, String lastTime, String cmdStatus) {
		return null;
	}
}
