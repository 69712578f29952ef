package com.synotor.utils;

public class UploadRecordUtil {

	public UploadRecordUtil() {
	}

	public void setRecord(String devMac) {
	}

	public void setOpRet(int opRet) {
	}

	public void saveRecord() {
	}
}
