/*
 * Holds one access operation record for a device, covering the device's name, MAC and serial
 * number, the event time, the direction, the result, the operator and an upload status. Setters
 * store values unchanged with no normalization.
 */
package com.synotor.app.domain;

/**
 * 
 * Description : 门禁操作记录类
 *
 */
public class RecordDom {
	/**
	 * Values for upload; the AUTO_UPLOAD pair reuses the same 0 and 1 values.
	 */
	public static final int UPLOAD_SUCCESS=0;
	public static final int UPLOAD_FAILED=1;
	public static final int AUTO_UPLOAD=0;
	public static final int AUTO_UPLOAD_CANCEL=1;
	
	private int id = 0;				//本地数据库索引
	private String dev_name = null;	//门禁名称
	private String dev_mac = null;		//mac地址
	private String dev_sn = null;		//设备序列号
	/**
	 * Starts as UPLOAD_FAILED, so a new record counts as not uploaded until it is marked
	 * otherwise.
	 */
	private int upload = UPLOAD_FAILED;		//上传状态
	private String event_time = null;	//刷卡时间,设备过来的时间
	private int action_time = 0;	//进出门
	private int op_time = 0;		
	/**
	 * Starts at 2.
	 */
	private int op_ret = 2;			//操作结果
	private String op_user = null;		//操作人

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDevName() {
		return dev_name;
	}
	
	public void setDevName(String dev_name) {
		this.dev_name = dev_name;
	}
	public String getDevMac() {
		return dev_mac;
	}
	public String getDevSn() {
		return dev_sn;
	}
	
	public void setDevSn(String dev_sn) {
		this.dev_sn = dev_sn;
	}
	public void setDevMac(String dev_mac) {
		this.dev_mac = dev_mac;
	}
	public int getUpload() {
		return upload;
	}
	public void setUpload(int upload) {
		this.upload = upload;
	}
	public String getEventTime() {
		return event_time;
	}
	public void setEventTime(String event_time) {
		this.event_time = event_time;
	}
	public int getActionTime() {
		return action_time;
	}
	public void setActionTime(int action_time) {
		this.action_time = action_time;
	}
	public int getOptime() {
		return op_time;
	}
	public void setOptime(int op_time) {
		this.op_time = op_time;
	}
	public int getOpRet() {
		return op_ret;
	}
	public void setOpRet(int op_ret) {
		this.op_ret = op_ret;
	}
	public String getOpUser() {
		return op_user;
	}
	public void setOpUser(String op_user) {
		this.op_user = op_user;
	}
	

	@Override
	public String toString() {
		// The upload status is printed under the label comm_id.
		String record_str = "id:" +id+"dev_name:"+dev_name+" dev_sn:"+dev_sn+"dev_mac:"+dev_mac+" comm_id:"+upload+
				" event_time:"+event_time+" action_time:"+action_time+" op_time:"+op_time+
				" op_ret:"+op_ret+"op_user:"+op_user;
		return record_str;
	}
}
