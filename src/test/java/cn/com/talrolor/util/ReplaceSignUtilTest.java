package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplaceSignUtilTest {

	@Test
	public void containsSignIsLiteralSubstringWithBrackets() {
		assertEquals("【某公司】", ReplaceSignUtil.getContainsSign("【某公司】您的验证码是1234"));
		// With two bracketed parts, the later one, 【某公司】, is returned, not 【限时】.
		assertEquals("【某公司】", ReplaceSignUtil.getContainsSign("您参加【限时】活动,回T退订【某公司】 "));
		String k = "ss_1001_12_1_【某_公司】_20240101";
		String sign = ReplaceSignUtil.getContainsSign(k);
		assertTrue(ReplaceSignUtil.contSign(k));
		assertEquals("【某_公司】", sign);
		// The sign is taken literally, underscores included, so replacing it keeps the key's
		// _-separated fields intact.
		assertEquals("ss_1001_12_1_sign_20240101", k.replace(sign, "sign"));
	}

	@Test
	public void noSignGivesEmpty() {
		assertEquals("", ReplaceSignUtil.getContainsSign(null));
		assertEquals("", ReplaceSignUtil.getContainsSign("您的验证码是1234"));
		// An empty 【】 counts as no sign.
		assertEquals("", ReplaceSignUtil.getContainsSign("【】空签名"));
		assertFalse(ReplaceSignUtil.contSign(null));
		assertFalse(ReplaceSignUtil.contSign("ss_1001_12_1_null_20240101"));
	}

	@Test
	public void sumSignIsExactSubstringOrBlank() {
		assertEquals("【某_公司】", ReplaceSignUtil.getSumSign("ss_1001_12_1_【某_公司】_20240101_5"));
		// "null" in the sign position gives "".
		assertEquals("", ReplaceSignUtil.getSumSign("ss_1001_12_1_null_20240101_5"));
		assertEquals("", ReplaceSignUtil.getSumSign(null));
	}
}
