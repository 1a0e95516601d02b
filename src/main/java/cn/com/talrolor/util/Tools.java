package cn.com.talrolor.util;

public class Tools {

	// 是否含 4 字节 UTF-8 字符(emoji 等), 含则入库前需 set names utf8mb4
	public static boolean containsEmoji(Object o) {
		if (o == null) {
			return false;
		}
		String s = o.toString();
		for (int i = 0; i < s.length(); i++) {
			// Either half of a pair counts, and so does a lone surrogate.
			if (Character.isSurrogate(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
