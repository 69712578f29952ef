/*
 * Holds the shared string keys and a few int codes that the services package uses to read and
 * write map or message fields. They are grouped by purpose: reply status, reader SDK, driver
 * results, message box attachments, WIFI state, operation records and door access settings.
 * Several groups reuse the same key text under different names, so two constants can name one
 * field. The ten device function names are mutable statics, and paramList copies them once, in
 * declaration order, when the class initializes.
 */
package com.synotor.app.services;

import java.util.ArrayList;
import java.util.List;

public class TimerMsgConstants {
	
	/**
	 * Plain int codes, 0 for Greenwich time and 1 for the server's local time, unlike the string
	 * keys that follow.
	 */
	public static final int GREENWICH_TIME = 0;  	//格林威治时间
	public static final int SERVICE_TIME = 1; 		//服务器当地时间
	
	// 数据类型KEY和返回结果类型KEY
	public static final String KEY = "key";
	public static final String RET = "ret";
	public static final String MSG = "msg";
	/**
	 * RET_MSG has the same text as MSG, so both names read and write one entry in a map, and
	 * putting both keeps only the later value.
	 */
	public static final String RET_MSG = "msg";
	public static final String DATA = "data";
	public static final String RESOURCE = "resource";

	//与读卡器连接SDK使用key
	public static final String KEY_DEV_MAC = "dev_mac";
	public static final String KEY_DEV_SN = "dev_sn";
	
	// 驱动消息返回结果KEY
	public static final String KEY_EKEY = "ekey";
	/**
	 * The constant name says user count but the key text is use_count, the same text as
	 * READER_USE_COUNT.
	 */
	public static final String KEY_USER_COUNT = "use_count";
	public static final String KEY_DEV_NAME = "dev_name";
	public static final String KEY_DEV_TYPE = "dev_type";
	public static final String KEY_VERIFIED = "verified";
	public static final String KEY_OPEN_PWD = "open_pwd";
	public static final String KEY_BACKUP_PWD = "backup_pwd";
	public static final String KEY_RECIEVER = "receiver";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_USER = "key_user";
	public static final String KEY_RESOURCE = "key_resource";
	public static final String KEY_RES_INDENTITY = "res_identity";
	public static final String KEY_DEV_PRI = "privilege";
	public static final String KEY_OPEN_TYPE = "open_type";
	public static final String KEY_START_DATE = "start_date";
	public static final String KEY_END_DATE = "end_date";
	public static final String KEY_CREATE_DATE = "create_date";
	public static final String KEY_REMARK = "remark";
	
	//消息盒子
	public static final String MSG_CONTENT = "content";
	public static final String MSG_SHOW_MSG = "show_msg";
	public static final String MSG_SEND_TIME = "send_time";
	/**
	 * Same text as KEY_SENDER, so a map filled through both names holds only one sender entry.
	 */
	public static final String MSG_SENDER = "sender";
	public static final String MSG_ATTACH_REQUEST_OPEN = "request_open";
	public static final String MSG_ATTACH_UPDATE_DEV = "update_dev";
	public static final String MSG_ATTACH_NEW_CARDNO = "new_cardno";
	public static final String MSG_ATTACH_CARDNO = "cardno";
	public static final String MSG_ATTACH_SECTION = "section";
	public static final String MSG_ATTACH_SECTIONKEY = "sectionkey";
	public static final String MSG_ATTACH_QRCODE_IMG = "qrcode_img";

	
	//Access TOken
	public static final String ACCESS_TOKEN = "access_token";
	
	public static final String COMM_ID = "comm_id";
	public static final String CLIENT_ID = "client_id";
	
	public static final String TIME_TYPE = "time_type";
	public static final String SERVER_TIME = "server_time";
	/**
	 * Unlike the lowercase snake-case keys around it, this key is capitalized, and string map
	 * lookups are case sensitive, so a lowercase date key would not match it.
	 */
	public static final String SERVER_DATE = "Date";
	public static final String OPERATION = "operation";
	public static final String STATUS = "status";
	public static final String READER = "reader";
	
	//WIFI相关关键字
	public static final String STATE_DEV_SN = "dev_sn";
	public static final String STATE_LOCK = "lock";
	public static final String STATE_DOOR = "door";
	public static final String STATE_ALARM = "alarm";
	public static final String GET_DEV_STATE = "get_all";
	
	//用户操作记录
	public static final String RECORD_DEV_MAC = "dev_mac";
	public static final String RECORD_DEV_SN = "dev_sn";
	public static final String RECORD_DEV_NAME = "dev_name";
	public static final String RECORD_OP_USER = "op_user";
	public static final String RECORD_OP_TIME = "op_time";
	public static final String RECORD_OP_RET = "op_ret";
	public static final String RECORD_EVENT_TIME = "event_time";
	public static final String RECORD_ACTION_TIME = "action_time";
	
	
	//门禁配置信息参数
	public static final String READER_DEV_ID = "dev_id";
	public static final String READER_DEV_SN = "dev_sn";
	public static final String READER_DEV_MAC = "dev_mac";
	public static final String READER_DEV_NAME = "dev_name";
	public static final String READER_SHOW_NAME = "show_name";
	public static final String READER_MAC = "reader_mac";
	public static final String READER_SN = "reader_sn";
	public static final String READER_DEV_TYPE = "dev_type";
	public static final String READER_EKEY = "ekey";
	public static final String READER_DEV_FUNCTION = "function";
	public static final String READER_DEV_RES = "key_resource";
	public static final String READER_ENCRYPTION = "encryption";
	public static final String READER_OPEN_TYPE = "open_type";
	public static final String READER_USE_COUNT = "use_count";
	public static final String READER_VERIFIED = "verified";
	public static final String READER_CARD_NO = "cardno";
	public static final String READER_PRIVILEGE = "privilege";
	public static final String READER_OPERATION = "operation";
	public static final String READER_START_DATE = "start_date";
	public static final String READER_END_DATE = "end_date";
	public static final String READER_OPEN_PWD = "open_pwd";
	public static final String READER_DBNAME_COMPANY = "dbname_company";
	public static final String READER_DOOR_NO = "door_no";
	/**
	 * Values for the operation field rather than keys, add and delete.
	 */
	public static final String READER_OPERATION_ADD = "add";
	public static final String READER_OPERATION_DEL = "delete";
	/**
	 * The key text is network, so a lookup through READER_SUPPORT_WIFI reads the network field.
	 */
	public static final String READER_SUPPORT_WIFI = "network";
	
	//消息盒子扩展信息字段
	public static final String MSG_ATTACH_CONTENT = "attach_content";
	public static final String MSG_ATTACH_AUTO_UPLOAD = "auto_upload_event";
	public static final String MSG_ATTACH_DEL_USERINFO = "del_userinfo";
	public static final String MSG_ATTACH_DEV_SN = "dev_sn";
	public static final String MSG_ATTACH_DOOR_NO = "door_no";
	public static final String MSG_ATTACH_DBNAME_COMPANY = "dbname_company";
	
	public static final String MSG_ATTACH_CARD_SECTION_KEY = "card_section_key";
	
	/**
	 * These ten are not final, so code may reassign them, but such a change does not reach
	 * paramList, which holds the strings read when the class initialized.
	 */
	public static String DEV_FUNC_WIEGAND = "wiegand_setting";
	public static String DEV_FUNC_CARD_MANAGE = "card_manage";
	public static String DEV_FUNC_CARD_LOSS = "card_loss";
	public static String DEV_FUNC_SYNC_TIME = "sync_time";
	public static String DEV_FUNC_TEMP_PWD = "temp_pwd";
	public static String DEV_FUNC_TEMP_QRCODE = "temp_qrcode";
	public static String DEV_FUNC_MODIFY_PWD = "modify_pwd";
	public static String DEV_FUNC_CLEAR_DATA = "clear_data";
	public static String DEV_FUNC_READ_SECTIONKEY = "read_sectionkey";
	public static String DEV_FUNC_LOCK_SETTING = "lock_setting";
	
	/**
	 * Built by an anonymous ArrayList subclass whose instance initializer adds the ten function
	 * names in order. Static fields initialize top to bottom, so the DEV_FUNC_ fields must stay
	 * above this one; moved below it, the list would hold ten nulls. The list itself stays
	 * modifiable and is shared by every caller.
	 */
	public static List<String> paramList = new ArrayList<String>() {
		{
			add(DEV_FUNC_WIEGAND);
			add(DEV_FUNC_CARD_MANAGE);
			add(DEV_FUNC_CARD_LOSS);
			add(DEV_FUNC_SYNC_TIME);
			add(DEV_FUNC_TEMP_PWD);
			add(DEV_FUNC_TEMP_QRCODE);
			add(DEV_FUNC_MODIFY_PWD);
			add(DEV_FUNC_CLEAR_DATA);
			add(DEV_FUNC_READ_SECTIONKEY);
			add(DEV_FUNC_LOCK_SETTING);
		}
	};

	
}
