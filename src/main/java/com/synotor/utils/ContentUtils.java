/*
 * Gives fixed answers to the app's edition questions. Each brand check returns false, the two
 * public flags start false, and every getter hands back one string resource id, drawable id or
 * string. Callers therefore pick edition-specific texts and images through one place.
 */
package com.synotor.utils;

import com.synotor.app.MyApplication;
import com.sydelix.mobile.R;

/**
 * Edition switches, texts and images. This is the default edition: no brand variant is active.
 */
public class ContentUtils {

	/**
	 * These are plain mutable statics, so any caller may flip them at run time, and every later
	 * reader sees the new value.
	 */
	public static boolean hideCompany = false;
	public static boolean overseasEdition = false;

	public static boolean isKTZApp() {
		return false;
	}

	public static boolean isNordson() {
		return false;
	}

	/**
	 * The tag is ignored; no tag matches in this edition.
	 */
	public static boolean isTagApp(int tag) {
		return false;
	}

	public static String getAccessToken() {
		return "mobile-access-app";
	}

	public static int getAboutText() {
		return R.string.about_doormaster;
	}

	/**
	 * Returns the same string id as getAboutText, so both about screens show one text.
	 */
	public static int getIdAboutText() {
		return R.string.about_doormaster;
	}

	public static int getIdCompanyName() {
		return R.string.about_doormaster_company;
	}

	public static int getCompanyResver() {
		return R.string.about_doormaster_copyright;
	}

	public static int getCompanyWebLink() {
		return R.string.about_doormaster_link;
	}

	/**
	 * Resolves the string through the application instance, so it only works once
	 * MyApplication.getInstance() returns a live application.
	 */
	public static String getAppNameEN() {
		return MyApplication.getInstance().getString(R.string.app_name_en);
	}

	public static int getFindImg() {
		return R.drawable.find_pressed;
	}

	public static int getLockListHighLightImg() {
		return R.drawable.locklist_pressed;
	}

	public static int getLockListNormalImg() {
		return R.drawable.locklist_normal;
	}

	public static int getOnceOpenBarImage() {
		return R.drawable.msg_normal;
	}

	public static int getOnceOpenHighlightBarImage() {
		return R.drawable.msg_pressed;
	}

	public static int getSettingBarImage() {
		return R.drawable.setting_normal;
	}

	public static int getSettingHighlightBarImage() {
		return R.drawable.setting_pressed;
	}

	public static int getLoginTextImage() {
		return R.drawable.login_logo_mobile_access;
	}

	public static int getLoginTitleImage() {
		return R.drawable.login_logo;
	}

	public static int getSplashResource() {
		return R.drawable.splash;
	}

	public static int getOnceOpenImage() {
		return R.drawable.once_open;
	}

	public static int getAboutImage() {
		return R.drawable.icon;
	}

	/**
	 * The open, admin and super-admin icons come in pairs: the blue one is returned by the Scand
	 * getter and the gray one by the NotScand getter.
	 */
	public static int getScandImg() {
		return R.drawable.open_blue;
	}

	public static int getNotScandImg() {
		return R.drawable.open_gray;
	}

	public static int getAdminScandImg() {
		return R.drawable.admin_blue;
	}

	public static int getAdminNotScandImg() {
		return R.drawable.admin_gray;
	}

	public static int getSuperAdminScandImg() {
		return R.drawable.super_admin_blue;
	}

	public static int getSuperAdminNotScandImg() {
		return R.drawable.super_admin_gray;
	}
}
