/*
 * Turns a string into pinyin one character at a time, using the first reading pinyin4j gives for a
 * Chinese character, or the character uppercased when pinyin4j gives none.
 */
package com.dravatec.mechanic.model.util;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinFormater {
	public static String getPinyin(String src) {
		final StringBuffer result = new StringBuffer();
		for (int i = 0; i < src.length(); i++) {
			result.append(getPinyin(src.charAt(i)));
		}
		return result.toString();
	}

	private static String getPinyin(char src) {
		String[] str = PinyinHelper.toHanyuPinyinStringArray(src);
		if (str == null) {
			return String.valueOf(src).toUpperCase();
		} else {
			return str[0];
		}
	}
}
