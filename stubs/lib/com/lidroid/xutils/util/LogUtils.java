// Stand-in for xUtils 2 (com.lidroid.xutils) LogUtils: logs through android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	/**
	 * Fixed tag here; xUtils builds the tag from the calling class and method.
	 */
	private static final String TAG = "LogUtils";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
