package cn.com.talrolor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信签名(【...】)提取, 返回的签名是原串中的子串(含括号)
 */
public class ReplaceSignUtil {

	private static final Pattern SIGN = Pattern.compile("【[^【】]+】");

	/**
	 * 取内容里的签名: 开头的签名优先, 其次结尾的, 再次第一个; 没有返回 ""
	 */
	public static String getContainsSign(String s) {
		if (s == null) {
			return "";
		}
		String t = s.trim();
		Matcher m = SIGN.matcher(t);
		String first = null;
		String last = null;
		while (m.find()) {
			if (m.start() == 0) {
				return m.group();
			}
			if (first == null) {
				first = m.group();
			}
			// Reset on each later match, so last is set only when the final signature ends the
			// trimmed text. E.g. "a【x】b【y】" gives 【y】, and "a【x】b【y】c" gives 【x】.
			last = m.end() == t.length() ? m.group() : null;
		}
		return last != null ? last : first != null ? first : "";
	}

	public static boolean contSign(String s) {
		return s != null && SIGN.matcher(s).find();
	}

	/**
	 * 取汇总 key(type_spId_channelId_otype_签名_yyyyMMdd_value)里的签名; 没有返回 ""
	 */
	public static String getSumSign(String k_v) {
		if (k_v == null) {
			return "";
		}
		Matcher m = SIGN.matcher(k_v);
		// The first bracketed part anywhere in the key is taken.
		return m.find() ? m.group() : "";
	}
}
