/*
 * Holds one access-control device as the app sees it for a user: its type, identity (MAC, serial
 * number), passwords, validity window, use count, opening method and a bitmask of supported
 * functions. The int constants are the codes stored in these fields, and the fully qualified
 * string constants serve as keys. Equality is decided only by the MAC address. The static
 * getDevFuncMap turns a hex function string into a map whose keys are taken from
 * TimerMsgConstants.paramList, one key for each set bit.
 */
package com.synotor.app.domain;

import com.synotor.app.services.TimerMsgConstants;
import com.synotor.utils.MyLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Description : 门禁点信息类
 */
public class DeviceDom {
	/**
	 * Codes stored in dev_type; they run 1 to 13 and then jump to 30.
	 */
	public static final int DEV_TYPE_READER = 1;
	public static final int DEV_TYPE_ACCESS_CONTROLLER = 2;
	public static final int DEV_TYPE_LIFT_CONTROLLER_NOWIFI = 3;
	public static final int DEV_TYPE_LOCK = 4;
	public static final int DEV_TYPE_BLUE_CONTROLLER = 5;
	public static final int DEV_TYPE_CONTROLLER = 6;
	public static final int DEV_TYPE_TOUCH_SWITCH = 7;
	public static final int DEV_TYPE_QCCODE_DEVICE = 8;
	public static final int DEV_TYPE_QRCODE_DEVICE = 9;
	public static final int DEV_TYPE_DM_DEVICE = 10;
	public static final int DEV_TYPE_TOUCH_ACCESS = 11;   //触摸门禁机
	public static final int DEV_TYPE_WIFI_DM_DEVICE = 12;
	public static final int DEV_TYPE_WIFI_ACCESS_CONTROLLER = 13;
	public static final int DEV_TYPE_DM_MVDP = 30;
	
	/**
	 * String keys built from the class name, so they cannot collide with same-named keys from
	 * other classes.
	 */
	public static final String PRIVILEGE = "com.synotor.app.domain.DeviceDom.PRIVILEGE";
	public static final String SHAKE_DISTANCE = "com.synotor.app.domain.DeviceDom.SHAKE_DISTANCE";
	public static final String WIFI_SUPPORT = "com.synotor.app.domain.DeviceDom.WIFI_SUPPORT"; //获取设备是否支持wifi
	public static final String USER_PHONE = "com.synotor.app.domain.DeviceDom.USER_PHONE";
	public static final String USER_NAME = "com.synotor.app.domain.DeviceDom.USER_NAME";
	public static final String DEVICE_TYPE = "com.synotor.app.domain.DeviceDom.DEVICE_TYPE";
	public static final String DEVICE_MAC = "com.synotor.app.domain.DeviceDom.DEVICE_MAC";
	public static final String DEVICE_SN = "com.synotor.app.domain.DeviceDom.DEVICE_SN";
	public static final String DEVICE_SYC_TIME = "com.synotor.app.domain.DeviceDom.DEVICE_SYC_TIME";
	
	public static final String DEV_FROM = "com.synotor.app.domain.DeviceDom.DEV_FROM";
	public static final String DEV_FROM_PHONE = "com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE";
	
	public static final String DEVICE_NAME = "com.synotor.app.domain.DeviceDom.DEVICE_NAME";
	public static final String DEVICE_KEY = "com.synotor.app.domain.DeviceDom.DEVICE_KEY";
	public static final String DEVICE_MANAGER_PWD = "com.synotor.app.domain.DeviceDom.DEVICE_MANAGER_PWD";
	public static final String DEVICE_CARD_MANAGER_OR_LOSS = "com.synotor.app.domain.DeviceDom.DEVICE_CARD_MANAGER_OR_LOSS";
	
	public static final String DEV_VALID_TYPE = "com.synotor.app.domain.DeviceDom.DEV_VALID_TYPE";
	public static final String DEV_OPEN_TYPE = "com.synotor.app.domain.DeviceDom.DEV_OPEN_TYPE";
	public static final String DEV_SUPPORT_FUN = "com.synotor.app.domain.DeviceDom.DEV_SUPPORT_FUN";
	
	/**
	 * Values for dev_res, telling whether the device was assigned to the user or found by a scan.
	 */
	public static final int DEV_FROM_DISTRIBUTE=1;//从分配来的
	public static final int DEV_FROM_SCAN=2;//扫描出来的
	
	/**
	 * Values for verified; MULT means both a use count and a time window apply.
	 */
	public static final int DEV_VALID_TYPE_TIME=1;//时间类型
	public static final int DEV_VALID_TYPE_COUNTS=2;//次数类型
	public static final int DEV_VALID_TYPE_MULT=3;//即分配次数，又有时间
	
	/**
	 * Values for open_type.
	 */
	public static final int DEV_OPEN_TYPE_CARD=1;//刷卡开门
	public static final int DEV_OPEN_TYPE_PWD=2;//密码开门
	public static final int DEV_OPEN_TYPE_PHONE=3;//手机开门
	
	/**
	 * Single-bit flags for support_fun, which starts at 0 (no functions); they combine by OR, e.g.
	 * CARD_REG|RELAY = 0x11, and isSupportFun tests them.
	 */
	public static final int SPUUORT_CARD_REG=0x01;
	public static final int SPUUORT_KEY_PASSWORD=0x02;
	public static final int SPUUORT_TMP_PASSWORD=0x04;
	public static final int SPUUORT_WEIGEN=0x08;
	public static final int SPUUORT_RELAY=0x10;
	
	/**
	 * Values for privilege; a new object defaults to DEV_PRIVILEGE_USER.
	 */
	public static final int DEV_PRIVILEGE_SUPER=1;//超级用户
	public static final int DEV_PRIVILEGE_ADMIN=2;//管理员
	public static final int DEV_PRIVILEGE_USER=4;//普通用户
	
	/**
	 * Values for back_up, whose default of 1 equals BACKUP_FAILED.
	 */
	public static final int BACKUP_SUCCESS=0; //备份成功
	public static final int BACKUP_FAILED=1; //备份失败
	
	/**
	 * Validity status codes, comparing the current time with start_date and end_date.
	 */
	public static final int USEFUL=0; //有效
	public static final int NOT_ARRIVED=1; //未到开始时间
	public static final int OUT_DATE=2; //过期

	/**
	 * Values for support_wifi, which defaults to WIFI_UNENABLE.
	 */
	public static final int WIFI_ENABLE = 1;
	public static final int WIFI_UNENABLE = 0;
	
	private String username = null; 		//用户名
	private int dev_type = 0;
	/**
	 * Default 1 equals DEV_FROM_DISTRIBUTE.
	 */
	private int dev_res = 1;//添加设备方式
	private String dev_res_phone=null;//分享给手机号的
	private int privilege = DEV_PRIVILEGE_USER;		//用户对设备的权限:1超级用户、2普通管理员、4普通用户
	private String dev_sn = null;
	private String dev_mac = null;
	private String dev_name = null;
	private String dev_password = null;
	private String dev_manager_password = null;
	/**
	 * Start and end dates begin as empty strings rather than null, so callers can read them before
	 * they are set.
	 */
	private String start_date = new String();
	private String end_date = new String();
	private int use_count = 0;
	private int open_distance = 100; 	//开门距离
	private int verified = DEV_VALID_TYPE_MULT;    		//判断有效类型;有效期或刷卡时间
	private int open_type = DEV_OPEN_TYPE_PHONE; 	//开门类型
	/**设备支持的功能
	 * 0X1:支持刷卡       
	 * 0X2：支持密码      
	 * 0X4：支持临时密码          
	 * 0X8：支持发送韦根码       
	 * 0X10:支持远程开门
	 */
	private int support_fun = 00;
	/**是否支持wifi传输 1支持
	 */
	private int support_wifi =0;
	
	private String eKey = null; 	//用户Ekey
	private String dbname_company = null;
	/**
	 * -1 until a door number is assigned.
	 */
	private int door_no = -1;			//刷卡记录所属门号
	private String function = null; //功能
	private String cardno = null;
	private String reader_sn = null;
	private int dev_id = 0;

	/**
	 * back_up starts as BACKUP_FAILED; enable starts at 1.
	 */
	private int back_up = 1;
	private int enable = 1;
	
	public String getUsername() {
		return username;
	}
	public int getDevType() {
		return dev_type;
	}
	
	public void setDevType(int mType) {
		this.dev_type = mType;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	public String getDevMac() {
		return dev_mac;
	}
	/**
	 * Stores the MAC in upper case, so every MAC set here has one canonical form; a null argument
	 * fails at toUpperCase at the latest.
	 */
	public void setDevMac(String dev_mac) {
		MyLog.Assert(dev_mac!=null);
		this.dev_mac = dev_mac.toUpperCase();
	}
	public String getDevSn() {
		return dev_sn;
	}
	/**
	 * Stores the serial number in lower case, the opposite case from the MAC.
	 */
	public void setDevSn(String dev_sn) {
		MyLog.Assert(dev_sn!=null);
		this.dev_sn = dev_sn.toLowerCase();			
	}
	
	public String getDevName() {
		return dev_name;
	}
	
	public void setDevName( String dev_name) {
		this.dev_name= dev_name;
	}
	
	public String getEkey() {
		return eKey;
	}
	public void setEkey(String eKey) {
		this.eKey = eKey;
	}
	public int getPrivilege() {
		return privilege;
	}
	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}
	public String getDevPassword() {
		return dev_password;
	}
	public void setDevPassword(String dev_password) {
		MyLog.Assert(dev_password!=null);
		this.dev_password = dev_password;
	}
	public String getStartDate() {
		return start_date;
	}
	public void setStartDate(String start_date) {
		this.start_date = start_date;
	}
	public String getEndDate() {
		return end_date;
	}
	public void setEndDate(String end_date) {
		this.end_date = end_date;
	}
	public int getUseCount() {
		return use_count;
	}
	public void setUseCount(int use_count) {
		this.use_count = use_count;
	}
	public int getOpenDistance() {
		return open_distance;
	}
	public void setOpenDistance(int open_distance) {
		this.open_distance = open_distance;
	}
	public int getVerified() {
		return verified;
	}
	public void setVerified(int verified) {
		this.verified = verified;
	}
	public int getOpenType() {
		return open_type;
	}
	public void setOpenType(int open_type) {
		this.open_type = open_type;
	}
	
	public String getDbname_company() {
		return dbname_company;
	}
	public void setDbname_company(String dbname_company) {
		this.dbname_company = dbname_company;
	}
	public int getDoor_no() {
		return door_no;
	}
	public void setDoor_no(int door_no) {
		this.door_no = door_no;
	}
	
	public String getFunction() {
		return function;
	}
	public void setFunction(String function) {
		this.function = function;
	}
	/**
	 * True if any bit of fun is set in support_fun: with support_fun 0x03, fun 0x02 gives true and
	 * fun 0x04 gives false; fun 0 always gives false.
	 */
	public boolean isSupportFun(int fun){
		return (support_fun&fun)!=0;
	}
	
	public int getSupportFun() {
		return this.support_fun;
	}
	
	public void setSupportFun( int support) {
		this.support_fun =  support;
	}
	public String getReaderSn() {
		return reader_sn;
	}
	public void setReaderSn(String reader_sn) {
		MyLog.Assert(reader_sn!=null);
		this.reader_sn = reader_sn;
	}
	public int getDevId() {
		return dev_id;
	}
	public void setDevId(int dev_id) {
		this.dev_id = dev_id;
	}
	public int getDevRes() {
		return dev_res;
	}
	public void setDevRes(int dev_res) {
		this.dev_res = dev_res;
	}

	public String getDevResPhone() {
		return dev_res_phone;
	}
	public void setDevResPhone(String dev_res_phone) {
		this.dev_res_phone = dev_res_phone;
	}
	public String getCardno() {
		return cardno;
	}
	public void setCardno(String cardno) {
		this.cardno = cardno;
	}
	public String getDevManagerPWD() {
		return dev_manager_password;
	}

	public void setDevManagerPWD(String dev_manager_password) {
		this.dev_manager_password = dev_manager_password;
	}
	public int getBackUp() {
		return back_up;
	}
	public void setBackUp(int back_up) {
		this.back_up = back_up;
	}
	public int getEnable() {
		return enable;
	}
	public void setEnable(int enable) {
		this.enable = enable;
	}
	public int getSupportWifi(){
		return support_wifi;
	}
	
	public void setSupportWifi(int support_wifi){
		this.support_wifi= support_wifi;
	}
	
	
	@Override
	public String toString() {
		// Concatenates nearly every field, including both passwords; a few labels have no leading
		// space, so they run into the previous value.
		String device = "dev_username:"+username+" dev_type:"+dev_type+" dev_res:"+dev_res+" privilege:"+privilege+" dev_sn:"+
		dev_sn+" dev_name:"+dev_name+" dev_res_phone:"+dev_res_phone+" dev_mac:"+dev_mac+" dev_password:"+dev_password+" manager_pwd:"+dev_manager_password+" cardno:"+cardno+" reader_sn:"
		+reader_sn+" dev_id:"+dev_id+" start_date:"+start_date+"end_date:"+end_date+" use_count:"+use_count+" open_distance:"+
		open_distance+" valid_type:"+verified+" open_type:"+open_type+"dev_support:"+support_fun+"enable"+enable+"dbname_company:"+dbname_company+"door_no"+door_no;
				
		return device;	
	}
	/**
	 * Same reference gives true; any other DeviceDom is equal when its MAC matches ignoring case,
	 * whatever its other fields hold; null or another type gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o != null) {
			if (this == o) {
				ret = true;
			} else {
				if (o instanceof DeviceDom) {
					DeviceDom tmp = (DeviceDom) o;
					// The comparison is called on the other object's MAC, with this object's MAC
					// as the argument.
					ret = tmp.getDevMac().equalsIgnoreCase(this.dev_mac);
				}
			}
		}

		return ret;
	}
	/*
	 * description:解析功能字符
	 */
	public static Map<String, String> getDevFuncMap(String function) {
		// Values are always empty strings; only the keys carry information, so the map works as a
		// set of function names.
		Map<String, String> hmap = new HashMap<String, String>();
		
		// Null or empty input yields an empty map.
		if (function == null || "".equals(function)){
			return hmap;
		}

		//每个十六进制字符转成4位二进制
		String temp = "";
		String binary = "";
		int bin = 0;
		for (int i = 0; i < function.length(); i++) {
			// Each character is read as one hex digit, upper or lower case; a non-hex character
			// makes parseInt throw NumberFormatException.
			bin = Integer.parseInt(function.substring(i, i+1), 16);
			// Prefixing "0000" and keeping the last four characters pads each digit to four bits,
			// e.g. 1 gives "00001" and then "0001".
			temp = "0000" + Integer.toBinaryString(bin);
			binary += temp.substring(temp.length()-4);
		}

		//从最低位开始，依次对应功能列表
		int index = 0;
		// Walks from the last bit, so index 0 is the lowest bit of the last hex digit; for "A1"
		// the bits are "10100001", which sets indexes 0, 5 and 7.
		for (int i = binary.length() - 1; i >= 0; i--) {
			// Bits beyond the length of paramList are ignored, so a longer string never causes an
			// out-of-range lookup.
			if (TimerMsgConstants.paramList.size() > index && "1".equals(binary.substring(i, i+1))) {
				hmap.put(TimerMsgConstants.paramList.get(index), "");
			}
			index++;
		}

		return hmap;
	}
}
