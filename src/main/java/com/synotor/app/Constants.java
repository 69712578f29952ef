/*
 * Holds the app's server endpoint paths and base address, numeric result codes from the server and
 * from door-opening operations, and a table that turns result codes into user-facing toast
 * messages. When the class loads, the static initializer copies the code-to-string pairs of
 * result_id into resultMap. tips looks a code up in resultMap and shows either the matching string
 * or the generic unknown-error text followed by the code. Toasts go through
 * MyApplication.getInstance(), so tips needs the application's onCreate to have run first.
 */
package com.synotor.app;

import android.content.Context;

import com.synotor.utils.ToastUtil;
import com.sydelix.mobile.R;

import java.util.HashMap;
import java.util.Map;

public class Constants {

	/**
	 * Endpoint paths are relative and begin with a slash; the scheme, host and port are kept
	 * separately in SERVER_URL.
	 */
	public final static String USERS_URL = "/doormaster/app/users";

	public final static String VERIFYNUMS_URL = "/doormaster/app/verifynums";

	public final static String UPDATE_URL = "/doormaster/app/rtdatas/result";

	public final static String MSG_URL = "/doormaster/app/rtdatas";

	public final static String SYNC_SERVER_URL = "/doormaster/app/servertime";

	public final static String CONTROL_URL = "/doormaster/app/access/control";

	public final static String APPVERSION_URL = "/doormaster/app/versions";

	public final static String GETRID_URL = "/doormaster/app/users/userinfo/rid";

	public final static String CONNECTION_URL = "/doormaster/app/connection";

	/**
	 * MODIFYPWD_URL and FORGOTPWD_URL share the same path and differ only in the method query
	 * parameter, which selects the password operation.
	 */
	public final static String MODIFYPWD_URL = "/doormaster/app/users/userinfo/password?method=modify";

	public final static String FORGOTPWD_URL = "/doormaster/app/users/userinfo/password?method=forgot";

	/**
	 * Base address with scheme and port and no trailing slash, so any of the relative paths above
	 * can be appended to it by plain string concatenation.
	 */
	public final static String SERVER_URL = "https://www.doormaster.me:9099";

	public final static String COMMANDS_URL = "/doormaster/app/commands";

	public final static String UPLOAD_CRASH_URL = "/doormaster/app/file/logs";

	/**
	 * Has the value -1, the same as RESULT_ERROR_CARDNO_NULL, so tips(NETWORD_SHUTDOWN) finds that
	 * entry in resultMap and shows the card-number message.
	 */
	public final static int NETWORD_SHUTDOWN = -1;
	/** 返回码 **/
	public final static int PHONE_NO_VERIFY = 1021;	// 手机号未通过验证
	/**
	 * None of the server return codes in the 1020 to 1046 range, nor the 408 and 408x verification
	 * limits, has a row in result_id, so tips shows each of them as the unknown_error text
	 * followed by the number.
	 */
	public final static int VERIFY_NUM_EX_VALID = 1023;// 验证码超出有效时间；

	public final static int ACCESS_NULL = 1009; // 无权限
	public final static int ACCOUNT_REGISETERED = 1024; // 邮箱或手机号已经注册
	public final static int FAILED_CRERATE_COUNT = 1025; // 创建用户次数已达上限
	public final static int FAILED_SEND_SMS_VERIFY = 1026; // 发送验证码失败
	public final static int CHANGE_PWD_FAILED = 1027; // 密码修改失败；
	public final static int CLIENT_ID_NO_EXIST = 1028; // 用户clientId不存在；
	public final static int ACCOUNT_PWD_FAILED = 1020;// 用户登陆失败
	public final static int PWD_FAILED = 1029;// 密码错误
	public final static int VERIFY_NUM_WRONG = 1022;// 验证码错误
	public final static int CLIENT_MSG_NOT_MATCH = 1030;// Client消息体不匹配；
	public final static int ACCOUNT_NO_EXIST = 1031; // 账号不存在
	public final static int ACCOUNT_INCORRECT = 1032; // 邮箱或用户名格式不正确
	public final static int BACK_UP_NO_EXIT = 1033; // 备用恢复邮箱未设置；
	/** 用户发送钥匙 **/
	public final static int THE_ACOUNT_HAS_SEND_KEY = 1039;
	public final static int RECEIVER_IS_NOT_EXIST = 1040;
	public final static int RECEIVE_MORE_PRIVILEGE = 1046;
	/**
	 * RET_SUCCESS and RESULT_CALLBACK_SUCCESS are both 0; only the latter appears in result_id,
	 * but because the lookup is by value, tips(RET_SUCCESS) also shows the open_success message.
	 */
	public final static int RET_SUCCESS = 0;
	/**
	 * These three are strings rather than ints, unlike the other codes in this class, so they are
	 * compared as text, not numerically.
	 */
	public final static String KEY_RESOURCE_SERVER = "1";
	public final static String KEY_RESOURCE_SCAN = "2";
	public final static String KEY_RESOURCE_APP = "3";
	public final static int VERIFY_ONE_MININUTES = 408;// 获取验证码过于频繁请于1分钟后操作
	public final static int VERIFY_OUT_TWO_ONESEC = 4080;// 60秒内获取验证码超过两次
	public final static int VERIFY_OUT_TWO_ONEMIN = 4081;// 1小时内获取验证码超过两次
	public final static int VERIFY_OUT_FIVE_ONEDAY = 4082;// 24小时内获取验证码超过5次
	public final static int VERIFY_ONE_ONEMIN_ONE = 4083;// 一分钟内只能获取一次
	public final static int VERIFY_FIVE_ONEDAY = 4084;// 24小时次数超过5次；
	public final static int VERIFY_OUT_FIVE_PHONE = 4085; // 手机号获取验证码次数超过上限
	public final static int VERIFY_OUT_FREQUENT = 4086; // 频繁操作

	/** KTZ CMD RESULT **/
	public final static int RESULT_CALLBACK_SUCCESS = 0x00;
	/**
	 * Device callback codes run from 0x00 to 0x0d, and every one of them has a string in
	 * result_id.
	 */
	public final static int RESULT_CALLBACK_ERROR_CRC = 0x01;// 表示上次发送的开门指令校验出错
	public final static int RESULT_CALLBACK_ERROR_FORMAT = 0x02;   //指令数据格式错误
	public final static int RESULT_CALLBACK_ERROR_PASSWD = 0x03;   //两次输入数据不一致（初始化用）
	public final static int RESULT_CALLBACK_ERROR_POWER = 0x04;   	//电源供电，请稍后再试
	public final static int RESULT_CALLBACK_ERROR_DB = 0x05;     //数据库错误
	public final static int RESULT_CALLBACK_ERROR_USER_NOT_REG = 0x06; //用户未注册
	public final static int RESULT_CALLBACK_ERROR_RAND_CHECK = 0x07;    //获取随机数正确确认失败
	public final static int RESULT_CALLBACK_ERROR_GET_RAND =0x08;        //获取随机数失败
	public final static int RESULT_CALLBACK_ERROR_LENGTH = 0x09;         //串口通讯数据长度不正确
	public final static int RESULT_CALLBACK_ERROR_MODE = 0x0a;          //开门方式错误
	public final static int RESULT_CALLBACK_ERROR_KEY_CHECK = 0x0b;    //检验sn码错误
	public final static int RESULT_CALLBACK_ERROR_UNSUPPORT = 0x0c;    //不支持的开门方式
	public final static int RESULT_CALLBACK_ERROR_MAX_COUNT = 0x0d;    //连续开门次数过多，请稍后再试
	/**
	 * Codes 0x30 to 0x37 are likewise all mapped in result_id.
	 */
	public final static int RESULT_ERROR_TIMER_OUT = 0x30;             //设定的时间完成
	public final static int RESULT_ERROR_BLESERVICE = 0x31;              //BLE初始化失败或错误
	public final static int RESULT_ERROR_DATA_LEN = 0x32;      		//传入数据长度不正确
	public final static int RESULT_ERROR_DATA_CALLBACK_NULL =  0x33;         //CALLBACK 没有传入
	public final static int RESULT_ERROR_L1_REC_CMD =0x34;   //L1ReceiveCMDCallback错误
	public final static int RESULT_ERROR_RAND_NOT_GET= 0x35;    //没有正确获取随机数
	public final static int RESULT_ERROR_RESO_PARA_CFG_CMD = 0x36;       //ParamCfgCMDCallback错误
	public final static int RESULT_ERROR_RESO_DATA_MANAGER_CMD = 0x37;    //DataManagerCMDCallback错误
	/**
	 * Mapped to R.string.opening rather than to an error-specific string.
	 */
	public final static int RESULT_ERROR_OPERATING = 0x108;       //正在操作(BLE/SCAN)请稍后操作

	/**
	 * Every negative code here, from -100 to -111 and from -1 to -7, has a row in result_id.
	 */
	public final static int RESULT_ERROR_NOT_SUPPORT_BLE = -100;       //版本不支持　BLE
	public final static int RESULT_ERROR_BLE_NOT_OPEN = -101;           //BLE 未打开
	public final static int RESULT_ERROR_SN_NOT_EXIST = -102;           //SN 码不存在
	public final static int RESULT_ERROR_BLE_RETURN_NULL = -103;   //BLE操作时返回结果为空
	public final static int RESULT_ERROR_OPEN = -104;               //开门失败,失败信息在ble的回调函数里体现
	public final static int RESULT_ERROR_DEVICE_NOT_REACTION = -105;     //请对准设备刷卡或者刷指纹操作
	public final static int RESULT_ERROR_DEVICE_NOT_NEAR = -106;      //请靠近设备刷卡或者刷指纹操作
	public final static int RESULT_ERROR_DEVICE_OPERATION = -107;       //正在进行开门或者设置操作，请稍后操作
	public final static int RESULT_ERROR_SCAN_UNIT =  -108;              //时间单位不正确
	public final static int RESULT_ERROR_SCAN_TIME_BEYOND = -109;        //时间设置超出范围
	public final static int RESULT_ERROR_SUPER_ADMIN_EXIST = -110;       //超级管理员存在
	public final static int RESULT_ERROR_DEVICE_MAC = -111;     //设备不存在
	public final static int RESULT_ERROR_TYPE_NULL = -5;            //类型未指定
	public final static int RESULT_ERROR_OPEN_WAY = -7; 			//应用不支持该开门方式
	public final static int RESULT_ERROR_DEVICE_PRIVILEGE = -6;     //无开门权限
	public final static int RESULT_ERROR_CARDNO_NULL = -1;        //没有输入卡号
	public final static int RESULT_ERROR_SN_NULL = -2;              //SN为空
	public final static int RESULT_ERROR_MAC_NULL = -3;             //MAC 为空
	public final static int RESULT_ERROR_E_KEY_NULL = -4;           //eKey为空

	/**
	 * Has no row in result_id, so tips(1500) falls through to the unknown-error text with 1500
	 * appended.
	 */
	public static final int SERVER_FAILED_PROC = 1500;		// 业务处理失败

	/**
	 * Filled once by the static block below. Static initializers run in textual order, so this map
	 * already exists when the block writes to it. Apart from that block, the only access is the
	 * read in tips.
	 */
	private static Map<Integer, Integer> resultMap = new HashMap<Integer, Integer>();

	/**
	 * Each row is a pair of result code and string resource id. Row order does not matter because
	 * the rows are loaded into resultMap, where a repeated code would keep only the last row's
	 * string.
	 */
	private final static int[][] result_id = { { RESULT_CALLBACK_SUCCESS, R.string.open_success },
			{ RESULT_CALLBACK_ERROR_CRC, R.string.result_callback_error_crc },
			{ RESULT_CALLBACK_ERROR_FORMAT, R.string.result_callback_error_format },
			{ RESULT_CALLBACK_ERROR_PASSWD, R.string.result_callback_error_passwd },
			{ RESULT_CALLBACK_ERROR_POWER, R.string.result_callback_error_power },
			{ RESULT_CALLBACK_ERROR_DB, R.string.result_callback_error_db },
			{ RESULT_CALLBACK_ERROR_USER_NOT_REG, R.string.result_callback_error_use_not_reg },
			{ RESULT_CALLBACK_ERROR_RAND_CHECK, R.string.result_callback_error_rand_check },
			{ RESULT_CALLBACK_ERROR_GET_RAND, R.string.result_callback_error_get_rand },
			{ RESULT_CALLBACK_ERROR_LENGTH, R.string.result_callback_error_length },
			{ RESULT_CALLBACK_ERROR_MODE, R.string.result_callback_error_mode },
			{ RESULT_CALLBACK_ERROR_KEY_CHECK, R.string.result_callback_error_key_check },
			{ RESULT_CALLBACK_ERROR_UNSUPPORT, R.string.result_callback_error_unsupport },
			{ RESULT_CALLBACK_ERROR_MAX_COUNT, R.string.result_callback_error_max_count },
			{ RESULT_ERROR_TIMER_OUT, R.string.result_error_timer_out },
			{ RESULT_ERROR_BLESERVICE, R.string.result_error_bleservice },
			{ RESULT_ERROR_DATA_LEN, R.string.result_error_data_len },
			{ RESULT_ERROR_DATA_CALLBACK_NULL, R.string.result_error_data_null },
			{ RESULT_ERROR_L1_REC_CMD, R.string.result_error_l1_cmd },
			{ RESULT_ERROR_RAND_NOT_GET, R.string.result_error_rand_not_get },
			{ RESULT_ERROR_RESO_PARA_CFG_CMD, R.string.result_error_para_cfg_cmd },
			{ RESULT_ERROR_RESO_DATA_MANAGER_CMD, R.string.result_error_data_manager_cmd },
			{ RESULT_ERROR_OPERATING, R.string.opening },

			{ RESULT_ERROR_NOT_SUPPORT_BLE, R.string.ble_not_support },
			{ RESULT_ERROR_BLE_NOT_OPEN, R.string.ble_not_open },
			{ RESULT_ERROR_SN_NOT_EXIST, R.string.sn_not_exist },
			{ RESULT_ERROR_BLE_RETURN_NULL, R.string.ble_return_null },
			{ RESULT_ERROR_OPEN, R.string.open_fail },
			{ RESULT_ERROR_DEVICE_NOT_REACTION, R.string.device_not_reaction },
			{ RESULT_ERROR_DEVICE_NOT_NEAR, R.string.device_not_near },
			{ RESULT_ERROR_DEVICE_OPERATION, R.string.device_operationing },
			{ RESULT_ERROR_SCAN_UNIT, R.string.time_unit_error },
			{ RESULT_ERROR_SCAN_TIME_BEYOND, R.string.scan_time_beyond },
			{ RESULT_ERROR_SUPER_ADMIN_EXIST, R.string.super_admin_exist },
			{ RESULT_ERROR_DEVICE_MAC, R.string.device_mac_error },

			{ RESULT_ERROR_CARDNO_NULL, R.string.cardno_null },
			{ RESULT_ERROR_SN_NULL, R.string.sn_null },
			{ RESULT_ERROR_MAC_NULL, R.string.mac_null },
			{ RESULT_ERROR_E_KEY_NULL, R.string.eKey_null },
			{ RESULT_ERROR_TYPE_NULL, R.string.type_null },
			{ RESULT_ERROR_DEVICE_PRIVILEGE, R.string.privilege_null },
			{ RESULT_ERROR_OPEN_WAY, R.string.open_way_error } };

	static {

		// Copies every pair into resultMap, boxing both ints; with no code repeated in result_id,
		// the map ends up with exactly one entry per row.
		for (int i = 0; i < result_id.length; i++) {
			resultMap.put(result_id[i][0], result_id[i][1]);
		}
	}

	/**
	 * Shows a toast for a result code. For example, tips(0x0d) finds
	 * R.string.result_callback_error_max_count and shows that string, while tips(1021) finds
	 * nothing and shows the unknown_error string with 1021 appended.
	 */
	public static void tips (int result) {
		Integer rStringId = resultMap.get(result);
		// A null lookup means the code has no row in result_id.
		if (rStringId != null) {
			ToastUtil.showToast(MyApplication.getInstance(), rStringId.intValue());
		} else {
			Context appContext = MyApplication.getInstance();
			// The code is appended as decimal text after the localized prefix, so a negative code
			// keeps its minus sign, for example -120 gives the prefix followed by -120.
			String unknow_error = appContext.getResources().getString(R.string.unknown_error) + result;
			ToastUtil.showToast(MyApplication.getInstance(), unknow_error);
		}
	}

}
