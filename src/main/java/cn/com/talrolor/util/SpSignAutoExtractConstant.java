package cn.com.talrolor.util;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

/**
 * 签名自动提取统计用常量
 */
public class SpSignAutoExtractConstant {

	// 4 字节 UTF-8 字符(emoji 等)
	public static final Pattern EMOJI_PATTERN = Pattern.compile("[\\x{10000}-\\x{10FFFF}]");

	// create_time
	public static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	// summary_date 入库格式
	public static final DateTimeFormatter TARGET_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	// redis key 中的统计日期格式
	public static final DateTimeFormatter SOURCE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
}
