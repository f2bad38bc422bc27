package com.galvonex.qinzaina.tools;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Length filter that counts a non-ASCII character (e.g. Chinese) as 2 and any other as 1, so
 * max 10 allows 10 letters or 5 Chinese characters. Input that does not fit is cut off.
 */
public class CustomLengthFilter implements InputFilter {

	private int mMax;

	public CustomLengthFilter(int max) {
		mMax = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// 保留部分的长度(被替换的部分不计)
		int keep = getLength(dest, 0, dstart) + getLength(dest, dend, dest.length());
		int len = keep;
		int i = start;
		while (i < end) {
			// Counts UTF-16 chars. A character outside the BMP is two chars of 2 each, so it
			// counts as 4.
			int w = source.charAt(i) < 128 ? 1 : 2;
			if (len + w > mMax) {
				break;
			}
			len += w;
			i++;
		}
		// Null tells the InputFilter to accept the source unchanged. Example: max 10 and 8 kept,
		// so "中" fits exactly, while "中a" is cut to "中".
		if (i == end) {
			// 全部可输入, 保持原样
			return null;
		}
		if (i == start) {
			// An empty string rejects the whole insertion.
			return "";
		}
		return source.subSequence(start, i);
	}

	private static int getLength(CharSequence s, int start, int end) {
		int len = 0;
		for (int i = start; i < end; i++) {
			len += s.charAt(i) < 128 ? 1 : 2;
		}
		return len;
	}
}
