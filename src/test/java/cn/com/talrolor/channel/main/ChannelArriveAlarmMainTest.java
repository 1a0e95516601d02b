package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.sql;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * ChannelArriveAlarmMain 的四个轮询: 通道到达率(960 告警, 961 低于最低发送数不告警)、SP 到达率(9601)、API 监控(9602, 9604)、
 * 余额(9603; 9605 的 mdn 和 scan_time 为 NULL)
 */
public class ChannelArriveAlarmMainTest {

	/**
	 * Both stub logs are shared with other tests and earlier runs. Tests read only the bytes
	 * appended after httpStart and smtpStart.
	 */
	private static final File HTTP_LOG = new File("var/stubs/http.log"), SMTP_LOG = new File("var/stubs/smtp.log");
	private static long httpStart, smtpStart;

	@BeforeClass
	public static void start() throws Exception {
		// Rows and keys left by an aborted run are removed first, so the inserts below do not add
		// a second config row for the same id.
		cleanup();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// send_num_limit is 10 for both channels. Channel 960 is seeded with 10 sends and alarms.
		// Channel 961 is seeded with 3 sends, below the limit, so it must stay silent.
		sql("insert into alarm_pa_report(channel_id,report_succ_rate,submit_succ_rate,send_num_limit,alarm_type,alarm_content,"
				+ "alarm_interval_time,data_scan_time,alarm_flag,delay_time,alarm_cycle) values(960,90,90,10,'1',"
				+ "'通道960 发送{allnumber} 到达{arrivePercent} 今日{allPercent}',1,1,1,0,1),(961,90,90,10,'1','通道961',1,1,1,0,1)");
		// Today's totals give 50 arrived out of 100 submitted, which is the "今日50%" expected in
		// the alarm text.
		sql("insert into sms_sp_province_summary(stat_time,spid,channelid,submit_succ,arrive_succ) values(?,'9601','960',100,50)", today);
		sql("insert into alarm_sp_arrive(sp_id,alarm_type,alarm_interval_time,alarm_content,arrive_succ_ratetime,arrive_succ_rate,"
				+ "phone,email,delay_time,alarm_flag) values(9601,'1',1,'SP9601 到达{arrivePercent} 今日{allPercent}',1,90,'13800009601','sp9601@127.0.0.1',0,1)");
		sql("insert into sms_sp_summary(stat_time,spid,allnumber,arrive_succ) values(?,'9601',100,50)", today);
		sql("insert into alarm_sp_api(sp_id,alarm_content,no_send_time,submit_succ_ratetime,submit_succ_rate,audit_num_time,audit_num,"
				+ "audit_num_rate,alarm_type,alarm_num,alarm_interval_time,phone,alarm_flag) values(9602,'API9602',100,1,80,1,100,100,'1',1,1,'13800009602',1),"
				+ "(9604,'API9604',100,1,80,1,100,100,'1',1,1,'13800009604',1)");
		sql("insert into sms_sp_info(id,sp_name,status) values(9603,'测试9603',1),(9605,'测试9605',1)");
		sql("insert into sms_sp_charge(sp_id,leftover_num) values(9603,5),(9605,5)");
		sql("insert into sms_sp_alarm_info(spid,alarmnumber,email,mdn,scan_time) values(9603,100,'ops9603@127.0.0.1','13800009603','1'),"
				+ "(9605,100,'ops9605@127.0.0.1',NULL,NULL)");
		// 9610 告警周期(alarm_interval_time) 3, 只有两分钟的低到达率; 9611 今日尚无 sms_sp_summary 行; 9612 的 sp_name 为 NULL
		sql("insert into alarm_sp_arrive(sp_id,alarm_type,alarm_interval_time,alarm_content,arrive_succ_ratetime,arrive_succ_rate,"
				+ "phone,email,delay_time,alarm_flag) values(9610,'1',3,'SP9610 到达{arrivePercent}',1,90,'13998610001',NULL,0,1),"
				+ "(9611,'1',1,'SP9611 到达{arrivePercent} 今日{allPercent}',1,90,'13998610002',NULL,0,1)");
		sql("insert into sms_sp_summary(stat_time,spid,allnumber,arrive_succ) values(?,'9610',100,50)", today);
		sql("insert into sms_sp_info(id,sp_name,status) values(9612,NULL,1)");
		sql("insert into sms_sp_charge(sp_id,leftover_num) values(9612,5)");
		sql("insert into sms_sp_alarm_info(spid,alarmnumber,email,mdn,scan_time) values(9612,100,'ops9612@127.0.0.1','13998610003','1')");
		try (Jedis db4 = jedis(4); Jedis db0 = jedis(0)) {
			SimpleDateFormat min = new SimpleDateFormat("yyyyMMddHHmm");
			// 本分钟和下一分钟, 首轮扫描在哪一分钟都能看到
			for (long t : new long[] { System.currentTimeMillis(), System.currentTimeMillis() + 60000L }) {
				String m = min.format(new Date(t));
				db4.setex("cha_ss_960_" + m, 600, "10");
				db4.setex("cha_as_960_" + m, 600, "2");
				db4.setex("cha_af_960_" + m, 600, "8");
				db4.setex("cha_ss_961_" + m, 600, "3");
				db4.setex("sp_ss_9601_" + m, 600, "10");
				db4.setex("sp_as_9601_" + m, 600, "2");
				for (String sp : new String[] { "9610", "9611" }) {
					db4.setex("sp_ss_" + sp + "_" + m, 600, "10");
					db4.setex("sp_as_" + sp + "_" + m, 600, "2");
				}
			}
			// The hash key carries today's date (yyyyMMdd), and cleanup() matches it with
			// "api_monitor_2*".
			String monitorKey = "api_monitor_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
			// 9602 has 2 successes out of 10 (20%), and 9604 has 5 out of 50 (10%). Both are below
			// 80, and each alarm must quote its own counts.
			db0.hset(monitorKey, "apircvnumber_9602", "10");
			db0.hset(monitorKey, "apisucnumber_9602", "2");
			db0.hset(monitorKey, "apircvnumber_9604", "50");
			db0.hset(monitorKey, "apisucnumber_9604", "5");
		}
		// The offsets are taken before main starts, so tail() sees only output from this run.
		httpStart = HTTP_LOG.length();
		smtpStart = SMTP_LOG.length();
		// main is started once for the whole class. Every test only waits for what this single run
		// produces.
		ChannelArriveAlarmMain.main(new String[0]);
	}

	@AfterClass
	public static void cleanup() throws Exception {
		sql("delete from alarm_pa_report where channel_id in (960,961)");
		sql("delete from sms_sp_province_summary where channelid='960'");
		sql("delete from alarm_sp_arrive where sp_id=9601");
		sql("delete from sms_sp_summary where spid='9601'");
		sql("delete from alarm_sp_api where sp_id in (9602,9604)");
		sql("delete from sms_sp_info where id in (9603,9605)");
		sql("delete from sms_sp_charge where sp_id in (9603,9605)");
		sql("delete from sms_sp_alarm_info where spid in (9603,9605)");
		sql("delete from alarm_sp_arrive where sp_id in (9610,9611)");
		sql("delete from sms_sp_summary where spid='9610'");
		sql("delete from sms_sp_info where id=9612");
		sql("delete from sms_sp_charge where sp_id=9612");
		sql("delete from sms_sp_alarm_info where spid=9612");
		try (Jedis db0 = jedis(0); Jedis db4 = jedis(4)) {
			// "96?" covers channels 960 and 961, and "961?" covers SPs 9610 and 9611.
			for (String pattern : new String[] { "cha_*_96?_*", "sp_*_9601_*", "sp_*_961?_*" }) {
				for (String k : db4.keys(pattern)) {
					db4.del(k);
				}
			}
			// Only the seeded fields are removed. Other fields in the day's hash are left in
			// place.
			for (String k : db0.keys("api_monitor_2*")) {
				db0.hdel(k, "apircvnumber_9602", "apisucnumber_9602", "apircvnumber_9604", "apisucnumber_9604");
			}
			db0.del("arrive_rate_960", "arrive_rate_961", "api_monitor_alarm_1_9602", "api_monitor_alarm_1_9604");
			for (String e : db0.lrange("alarm_log", 0, -1)) {
				// alarm_log is shared, so only entries naming these channels, SPs or API ids are
				// removed.
				if (e.matches(".*(\"96[01]\"|通道96|SP9601|SP961|API960[24]).*")) {
					db0.lrem("alarm_log", 0, e);
				}
			}
		}
	}

	@Test
	public void channelBelowArriveRateRaisesStatusAndAlarm() throws Exception {
		assertTrue("status 1", await(30, () -> alarmLog("msgType", "0", "dbColName", "succ_rate_status", "channelId", "960", "status", "1")));
		assertTrue("alarm", await(10, () -> alarmLog("msgType", "1", "alarmType", "1", "alarmObjectType", "1", "alarmContent", "通道960 发送10 到达20% 今日50%")));
	}

	@Test
	public void channelBelowSendNumLimitRaisesNothing() throws Exception {
		// Waiting for 960 first shows a scan has already run. Without that, the absence check for
		// 961 below would prove nothing.
		assertTrue(await(30, () -> alarmLog("channelId", "960")));
		Thread.sleep(2000);
		assertFalse(alarmLog("channelId", "961") || alarmLog("alarmContent", "通道961"));
	}

	@Test
	public void spBelowArriveRateRaisesAlarm() throws Exception {
		assertTrue(await(30, () -> alarmLog("alarmContent", "SP9601 到达20% 今日50%", "alarmMdn", "13800009601")));
	}

	@Test
	public void spArriveAlarmWaitsForConsecutiveCycles() throws Exception {
		// 9601 与 9610 同一轮扫描; 9610 的低到达率不足 3 轮, 不告警
		assertTrue(await(30, () -> alarmLog("alarmContent", "SP9601 到达20% 今日50%")));
		Thread.sleep(2000);
		assertFalse(alarmLog("alarmContent", "SP9610 到达20%"));
	}

	@Test
	public void spArriveAlarmWithoutTodaySummary() throws Exception {
		// 今日尚无汇总行: 总到达率按 0
		assertTrue(await(30, () -> alarmLog("alarmContent", "SP9611 到达20% 今日0%", "alarmMdn", "13998610002")));
	}

	@Test
	public void apiBelowSuccessRateRaisesAlarmOnItsOwnCounts() throws Exception {
		// 首轮只记时间, 一分钟后的第二轮才检查; 两个 SP 各按自己的计数
		assertTrue(await(100, () -> alarmLog("alarmContent", "API9602:本轮发送10,本轮成功数2,本轮审核数0,发送成功率20%低于阈值80%,ID:9602")));
		assertTrue(await(10, () -> alarmLog("alarmContent", "API9604:本轮发送50,本轮成功数5,本轮审核数0,发送成功率10%低于阈值80%,ID:9604")));
	}

	@Test
	public void remainBelowAlarmNumberSendsSmsAndMail() throws Exception {
		// "(?s)" lets ".*" span lines. "[^\n]*" keeps MessageContent on the same line as the POST.
		assertTrue("sms", await(30, () -> tail(HTTP_LOG, httpStart).matches("(?s).*POST /sms/send [^\\n]*MessageContent=尊敬的测试9603,您的账户余额为5条.*")
				&& tail(HTTP_LOG, httpStart).contains("UserNumber=13800009603")));
		assertTrue("mail", await(30, () -> tail(SMTP_LOG, smtpStart).contains("to=[<ops9603@127.0.0.1>]")));
		// mdn、scan_time 为 NULL: 按默认周期扫描, 只发邮件
		assertTrue("null settings", await(30, () -> tail(SMTP_LOG, smtpStart).contains("to=[<ops9605@127.0.0.1>]")));
		// 9605 has a NULL mdn, so no SMS may be sent to the literal number "null".
		assertFalse(tail(HTTP_LOG, httpStart).contains("UserNumber=null"));
	}

	@Test
	public void remainWithoutSpNameStillAlarms() throws Exception {
		assertTrue(await(30, () -> tail(SMTP_LOG, smtpStart).contains("to=[<ops9612@127.0.0.1>]")));
	}

	// db0 alarm_log 中有一条含全部 键,值 的消息
	private static boolean alarmLog(String... kv) {
		try (Jedis db0 = jedis(0)) {
			// Entries that do not start with "{" are skipped before JSON parsing.
			return db0.lrange("alarm_log", 0, -1).stream().filter(e -> e.startsWith("{")).map(JSON::parseObject).anyMatch(m -> {
				for (int i = 0; i < kv.length; i += 2) {
					// kv holds key,value pairs, so an odd length throws. A missing key reads as
					// null and fails the match.
					if (!kv[i + 1].equals(m.getString(kv[i]))) {
						return false;
					}
				}
				return true;
			});
		}
	}

	private static String tail(File f, long from) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			// If the file is shorter than the offset, the length is clamped to 0 and an empty
			// string is returned.
			byte[] b = new byte[(int) Math.max(0, raf.length() - from)];
			raf.seek(from);
			raf.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		}
	}
}
