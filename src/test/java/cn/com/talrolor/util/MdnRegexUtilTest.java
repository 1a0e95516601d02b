package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MdnRegexUtilTest {

	private final MdnRegexUtil util = MdnRegexUtil.getInstance();

	@Test
	public void unicomIs1() {
		assertEquals(1, util.isValid("13012345678"));
		assertEquals(1, util.isValid("18612345678"));
		assertEquals(1, util.isValid("19612345678"));
		// 170 numbers are told apart by the fourth digit: 1704 gives 1, 1703 gives 2, 1700 gives
		// 3.
		assertEquals(1, util.isValid("17041234567"));
		// A leading +86 or 86 is accepted ahead of the 11 digits.
		assertEquals(1, util.isValid("+8615512345678"));
	}

	@Test
	public void mobileIs2() {
		assertEquals(2, util.isValid("13412345678"));
		assertEquals(2, util.isValid("13812345678"));
		assertEquals(2, util.isValid("19812345678"));
		assertEquals(2, util.isValid("17031234567"));
		assertEquals(2, util.isValid("8615812345678"));
	}

	@Test
	public void telecomIs3() {
		assertEquals(3, util.isValid("13312345678"));
		assertEquals(3, util.isValid("18912345678"));
		assertEquals(3, util.isValid("19912345678"));
		assertEquals(3, util.isValid("17001234567"));
	}

	@Test
	public void invalidOrUnknownIs0() {
		assertEquals(0, util.isValid(null));
		assertEquals(0, util.isValid(""));
		// Exactly 11 digits are required: 10 or 12 digits, or a letter, give 0.
		assertEquals(0, util.isValid("1381234567"));
		assertEquals(0, util.isValid("138123456789"));
		assertEquals(0, util.isValid("1381234567a"));
		// 1349 gives 0 even though 134 numbers are mobile.
		assertEquals(0, util.isValid("13491234567"));
		assertEquals(0, util.isValid("19212345678"));
		assertEquals(0, util.isValid("12012345678"));
	}
}
