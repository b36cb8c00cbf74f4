/*
 * Caches JSON strings as private files in the app's files directory, one file per key. writeJson
 * replaces the whole file for a key, and readJson reads that same file back in full.
 */
package com.dravatec.mechanic.model.dao;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * JSON缓存的读写, 每个key一个文件, 存在应用的files目录下
 */
public class FileRWHelper {

	/** 读取key下的JSON, 没有时返回null */
	public static String readJson(Context context, String key) {
		try {
			FileInputStream in = context.openFileInput(key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			// Any IOException, including a missing file, yields null.
			return null;
		}
	}

	/** 把JSON写到key下, 覆盖旧内容 */
	public static void writeJson(Context context, String json, String key) {
		try {
			FileOutputStream out = context.openFileOutput(key, Context.MODE_PRIVATE);
			out.write(json.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
