/*
 * Shows at most one ProgressDialog at a time through a static field, which HttpClientBiz also
 * clears after every successful JSON request. Also shows toasts through the application context
 * and copies files.
 */
package com.dravatec.mechanic.model.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.dravatec.mechanic.CApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 进度框, Toast 和文件复制. 同一时间只有一个进度框.
 */
public class Tools {
	/**
	 * Holds the dialog from the last showDialog call; null when none is showing.
	 */
	private static ProgressDialog dialog;

	public static void showDialog(Context context) {
		showDialog(context, "请稍候...");
	}

	/** 显示进度框, 已有的会先关掉 */
	public static void showDialog(Context context, String message) {
		dismissDialog();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.show();
	}

	public static void dismissDialog() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// 进度框所在的Activity已经销毁
		}
		// Cleared even when dismiss threw, so the next showDialog starts fresh.
		dialog = null;
	}

	public static void showShort(String text) {
		// Uses the application instance, so toasts still work after the calling Activity is gone.
		Toast.makeText(CApplication.instanse, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(String text) {
		Toast.makeText(CApplication.instanse, text, Toast.LENGTH_LONG).show();
	}

	/** 复制文件, 失败时只打印异常 */
	public static void copyFile(String from, String to) {
		try {
			FileInputStream in = new FileInputStream(from);
			FileOutputStream out = new FileOutputStream(to);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
