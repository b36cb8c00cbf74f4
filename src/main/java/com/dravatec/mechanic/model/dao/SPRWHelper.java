/*
 * Keeps one boolean in the "config" preferences. It reads true until writeFirstTimeLaunchCheck
 * stores false, and becomes true again after resetFistimeLaunchCheck.
 */
package com.dravatec.mechanic.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写: 首次启动(登录)标志
 */
public class SPRWHelper {
	private static final String SP_NAME = "config";
	private static final String KEY_FIRST_LAUNCH = "first_launch";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** 首次登录之前都是true */
	public static boolean isFirstTimeLaunchCheck(Context context) {
		return getSp(context).getBoolean(KEY_FIRST_LAUNCH, true);
	}

	/** 记录已经登录过 */
	public static void writeFirstTimeLaunchCheck(Context context) {
		// commit writes synchronously, so the flag is saved before the call returns.
		getSp(context).edit().putBoolean(KEY_FIRST_LAUNCH, false).commit();
	}

	/** 登出时重置为首次启动 */
	public static void resetFistimeLaunchCheck(Context context) {
		getSp(context).edit().putBoolean(KEY_FIRST_LAUNCH, true).commit();
	}
}
