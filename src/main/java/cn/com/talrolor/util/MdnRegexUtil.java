package cn.com.talrolor.util;

import java.util.regex.Pattern;

/**
 * 手机号运营商判断: 1 联通, 2 移动, 3 电信, 0 未知/非法
 */
public class MdnRegexUtil {

	private static final MdnRegexUtil instance = new MdnRegexUtil();

	// 号段(1 后面的 3 位), 170 按第 4 位区分运营商, 1349 为卫星号段不属于移动
	private static final Pattern UNICOM = Pattern.compile("^1(3[0-2]\\d|4[56]\\d|5[56]\\d|6[67]\\d|7[156]\\d|8[56]\\d|96\\d|70[47-9])\\d{7}$");
	private static final Pattern MOBILE = Pattern.compile("^1(34[0-8]|3[5-9]\\d|4[78]\\d|5[0-27-9]\\d|65\\d|7[28]\\d|8[2-478]\\d|9[578]\\d|70[356])\\d{7}$");
	private static final Pattern TELECOM = Pattern.compile("^1(33\\d|49\\d|53\\d|62\\d|7[347]\\d|8[019]\\d|9[0139]\\d|70[0-2])\\d{7}$");

	private MdnRegexUtil() {
	}

	public static MdnRegexUtil getInstance() {
		return instance;
	}

	public int isValid(String mdn) {
		if (mdn == null) {
			return 0;
		}
		mdn = mdn.trim();
		// "+86" is always stripped; a bare "86" only when the number is 13 chars long. E.g.
		// 8613800000000 becomes 13800000000, which MOBILE matches, giving 2.
		if (mdn.startsWith("+86")) {
			mdn = mdn.substring(3);
		} else if (mdn.startsWith("86") && mdn.length() == 13) {
			mdn = mdn.substring(2);
		}
		// The first match wins: unicom, then mobile, then telecom.
		if (UNICOM.matcher(mdn).matches()) {
			return 1;
		}
		if (MOBILE.matcher(mdn).matches()) {
			return 2;
		}
		if (TELECOM.matcher(mdn).matches()) {
			return 3;
		}
		return 0;
	}
}
