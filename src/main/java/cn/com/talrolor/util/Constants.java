/*
 * Shared constants: cache key names, numeric codes for the monitor kinds, alarm contact keys and
 * the brace-wrapped tokens of alarm text. The int codes and the two audit strings are declared
 * without final, unlike the keys, so code elsewhere can reassign them.
 */
package cn.com.talrolor.util;

public class Constants {

	public static int CHANNEL_QUEUE_INDEX = 3;

	public static final String API_MONITOR_KEY ="api_monitor";
	public static final String SP_SMS_MONITOR_KEY ="sp_sms_monitor";
	public static final String API_RCV_KEY = "apircvnumber";
	public static final String API_SUC_KEY = "apisucnumber";
	public static final String API_AUDIT_KEY = "apiaudnumber";

	public static int API_MONITOR_RCV = 1;
	public static int API_MONITOR_SUC = 2;
	public static int API_MONITOR_AUDIT = 3;

	/**
	 * Distinct codes 1 and 2 for the two kinds of sp SMS monitor.
	 */
	public static final int SP_SMS_MONITOR_CONFIRM = 1;
	public static final int SP_SMS_MONITOR_SEND = 2;
	
	public static String API_MONITOR_AUDIT_RATE = "1";
	public static String API_MONITOR_AUDIT_NO = "2";

//	报警短信变量
	public static final String ALARM_MDN = "alarmMdn";
	public static final String ALARM_EMAIL ="alarmEmail";

	/**
	 * Eight tokens, each written with surrounding braces exactly as it must appear in the text
	 * being matched.
	 */
	public static final String[] ALARM_PARAMS ={"{allnumber}","{submitSucc}","{submitFail}","{arriveSucc}",
				"{arriveFail}","{arrivePercent}","{submitPercent}","{allPercent}"};
}
