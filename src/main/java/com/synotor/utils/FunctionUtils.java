package com.synotor.utils;

/**
 * Build switches. online false runs the app with a fixed local user and no server login.
 */
public class FunctionUtils {

	/**
	 * Not final, so a change at run time takes effect for later reads.
	 */
	public static boolean online = true;
	public static boolean testHttpsReg = false;
}
