package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.lines;
import static cn.com.talrolor.JobTestSupport.publish;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.sql;
import static cn.com.talrolor.JobTestSupport.syncFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Main 的各主题: 一行按解析类读的格式进主题, 查它写出的表、Redis 键、队列和失败文件
 * SP 9101 开了告警(alarm_flag=1), 通道 910 在 alarm_pa_report 中有告警配置
 */
public class MainTest {

	/**
	 * The fields are tab-separated KEY=VALUE pairs. Each test appends TASKID, MESSAGEID and
	 * topic-specific fields.
	 */
	private static final String LINE = "SPID=9101\tMDN=13800138000\tNUM=1\tRESULT=0\tDESC=DELIVRD\tCHANNELID=910\tSOURCE=web";

	@BeforeClass
	public static void start() throws Exception {
		// 空行之后的 SP 9610 也要载入
		syncFile("sp/sp_file", "spId=9101\tsp_type=1\talarm_flag=1\treturn_fee_type=0", "", "spId=9610\talarm_flag=1");
		// The prefix 1380013 maps MDN 13800138000 to 广东.
		syncFile("mdn-region/mdn-region.csv", "1,1380013,广东,广州");
		sql("delete from alarm_pa_report where channel_id=910");
		sql("insert into alarm_pa_report(channel_id,report_succ_rate,submit_succ_rate,send_num_limit,alarm_type,alarm_num,"
				+ "alarm_content,alarm_interval_time,data_scan_time,alarm_flag,delay_time,alarm_cycle) values(910,50,50,100,'1',1,'x',30,5,1,5,1)");
		// main starts after the files and the 910 config exist.
		Main.main(new String[0]);
	}

	@AfterClass
	public static void clean() throws Exception {
		sql("delete from alarm_pa_report where channel_id=910");
	}

	@Test
	public void submitIsStoredCountedAndAlarmed() throws Exception {
		final String taskId = taskId();
		// SEND_TIME comes from the minute in the taskId, so the minute-keyed counters match the
		// taskId prefix.
		String sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(minute(taskId));
		publish("sms_submit", LINE + "\tTASKID=" + taskId + "\tMESSAGEID=m1\tCONTENT=【测试】你好\tSEND_TIME=" + sendTime);

		Map<String, Object> row = awaitRow("SMS_SUBMIT", taskId);
		assertEquals("【测试】", row.get("sign"));
		assertEquals("广东", row.get("province"));
		// For taskId "2401151230123456", day is "20240115" and min is "202401151230". The "20"
		// prefix assumes a 20xx year.
		String day = "20" + taskId.substring(0, 6), min = "20" + taskId.substring(0, 10);
		try (Jedis jedis = jedis(0)) {
			assertTrue(counted(jedis, "sp_sum", "ss_9101_" + day));
			assertTrue(counted(jedis, "provc_sum", "ss_9101_910_2_广东_" + day));
			assertTrue(counted(jedis, "signc_sum", "ss_9101_910_2_【测试】_" + day));
			assertTrue(counted(jedis, "web_ts", "ss_" + taskId));
		}
		assertAlarmed("ss", min);
		try (Jedis jedis = jedis(5)) {
			// The key format is m_<taskId>_<mdn>_<num>_<messageId>. Reports use the prefix "c_".
			assertEquals("1", jedis.get("m_" + taskId + "_13800138000_1_m1"));
		}
	}

	@Test
	public void reportIsForwardedThroughPlatformArriveAndStored() throws Exception {
		final String taskId = taskId();
		String arrive = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Reports carry SENDTIME as epoch milliseconds. Submits carry SEND_TIME as a formatted
		// string.
		publish("sms_report", LINE + "\tTASKID=" + taskId + "\tMESSAGEID=m2\tSENDTIME=" + minute(taskId).getTime() + "\tARRIVE_TIME=" + arrive);

		Map<String, Object> row = awaitRow("SMS_ARRIVE", taskId);
		assertEquals("广东", row.get("province"));
		assertEquals("DELIVRD", row.get("stat_desc"));
		try (Jedis jedis = jedis(0)) {
			assertTrue(counted(jedis, "sp_sum", "as_9101_20" + taskId.substring(0, 6)));
			assertTrue(counted(jedis, "web_ts", "as_" + taskId));
		}
		assertAlarmed("as", "20" + taskId.substring(0, 10));
		try (Jedis jedis = jedis(5)) {
			assertEquals("1", jedis.get("c_" + taskId + "_13800138000_1_m2"));
		}
	}

	@Test
	public void unsignedSubmitIsStoredWithEmptySign() throws Exception {
		String taskId = taskId();
		publish("sms_submit", LINE + "\tTASKID=" + taskId + "\tMESSAGEID=m8\tCONTENT=你好");
		assertEquals("", awaitRow("SMS_SUBMIT", taskId).get("sign"));
	}

	@Test
	public void spAfterBlankSpFileLineIsAlarmed() throws Exception {
		String taskId = taskId();
		publish("sms_submit", LINE.replace("9101", "9610").replace("13800138000", "13998610001") + "\tTASKID=" + taskId + "\tMESSAGEID=m61");
		try (Jedis jedis = jedis(4)) {
			assertTrue(await(60, () -> jedis.exists("sp_ss_9610_20" + taskId.substring(0, 10))));
		}
		// Nothing in clean() covers SP 9610, so its rows are deleted here.
		sql("delete from SMS_SUBMIT where sp_id='9610'");
	}

	/** 彩信 api 的同源回执把失败改成功: 提交时没计 web_ts, 修复也不动它 */
	@Test
	public void mmsApiAgainSendRepairLeavesWebTaskCounters() throws Exception {
		final String taskId = taskId();
		// The existing row is marked failed (res_result '1'). The mmsapi AGAIN_SEND=arrive submit
		// must turn it into '0' without counting a new send.
		sql("insert into SMS_SUBMIT(sp_id,taskid,mdn,num,res_result,create_time) values('9150',?,'13998150001',1,'1',now())", taskId);
		publish("sms_submit", "SPID=9150\tMDN=13998150001\tNUM=1\tRESULT=0\tDESC=DELIVRD\tCHANNELID=915\tSOURCE=mmsapi\tAGAIN_SEND=arrive"
				+ "\tTASKID=" + taskId + "\tMESSAGEID=m9");
		assertTrue(await(60, () -> "0".equals(query("select res_result from SMS_SUBMIT where taskid=?", taskId).get(0).get("res_result"))));
		// The pause gives any stray web_ts counting time to happen before its absence is asserted.
		Thread.sleep(2000);
		try (Jedis jedis = jedis(0)) {
			assertFalse(counted(jedis, "web_ts", "ss_" + taskId));
		}
		sql("delete from SMS_SUBMIT where sp_id='9150'");
	}

	@Test
	public void insertSubmitIsStored() throws Exception {
		String taskId = taskId();
		publish("insert_submit", LINE + "\tTASKID=" + taskId + "\tMESSAGEID=m3\tCONTENT=【入库】你好\tSIGN=【入库】\tOTYPE=2\tPROVINCE=广东");
		assertEquals("【入库】", awaitRow("SMS_SUBMIT", taskId).get("sign"));
	}

	@Test
	public void noReportSubmitIsStoredThenDeletedByItsReport() throws Exception {
		final String taskId = taskId();
		publish("again_sms_submit", LINE + "\tTASKID=" + taskId + "\tMESSAGEID=m4\tCONTENT=【测试】你好");
		awaitRow("SMS_SUBMIT_NOREPORT", taskId);
		publish("again_sms_report", LINE + "\tTASKID=" + taskId + "\tMESSAGEID=m4");
		assertTrue("deleted", await(60, () -> query("select id from SMS_SUBMIT_NOREPORT where TASKID=?", taskId).isEmpty()));
	}

	@Test
	public void deductSubmitGoesToDeductQueue() throws Exception {
		final String taskId = taskId();
		publish("sms_submit", LINE + "\tTASKID=" + taskId + "\tMESSAGEID=m5\tAGAIN_SEND=deduct");
		try (final Jedis jedis = jedis(0)) {
			assertTrue(await(60, () -> jedis.lrange("deduct_sms_record", 0, -1).stream().anyMatch(e -> e.contains(taskId))));
			String entry = jedis.lrange("deduct_sms_record", 0, -1).stream().filter(e -> e.contains(taskId)).findFirst().get();
			// The entry is removed so the shared deduct queue keeps no test data.
			jedis.lrem("deduct_sms_record", 0, entry);
			JSONObject json = JSON.parseObject(entry);
			assertEquals("submit", json.get("TYPE"));
			assertEquals("9101", json.get("SPID"));
			assertEquals("13800138000", json.get("MDN"));
		}
	}

	@Test
	public void redisListConsumerHandsOldReportToTimeoutTable() throws Exception {
		String taskId = taskId();
		new RedisMqConsumer("platform_arrive");
		// SENDTIME is two days old (2 × 86,400,000 ms). That age is what routes the report to
		// SMS_ARRIVE_TIMEOUT.
		JedisUtil.lpush(0, "platform_arrive", LINE + "\tTASKID=" + taskId + "\tMESSAGEID=m6\tSENDTIME=" + (System.currentTimeMillis() - 2 * 86400000L));
		assertEquals("9101", awaitRow("SMS_ARRIVE_TIMEOUT", taskId).get("sp_id"));
	}

	@Test
	public void reportWithoutSpidGoesToTimeoutFile() throws Exception {
		// Without SPID, the report cannot be stored and is written to the timeout fail file.
		final String line = LINE.replace("SPID=9101\t", "") + "\tTASKID=" + taskId() + "\tMESSAGEID=m7";
		publish("platform_arrive", line);
		assertTrue(await(60, () -> !lines("var/fail/arrive_timeout", line).isEmpty()));
	}

	private static String taskId() {
		// The id is yyMMddHHmm followed by nanoTime % 1000000, which is not zero-padded. Only the
		// first 10 characters are read back as the minute.
		return new SimpleDateFormat("yyMMddHHmm").format(new Date()) + System.nanoTime() % 1000000;
	}

	// 任务号前10位(yyMMddHHmm)所在的分钟
	private static Date minute(String taskId) throws Exception {
		return new SimpleDateFormat("yyMMddHHmm").parse(taskId.substring(0, 10));
	}

	private static Map<String, Object> awaitRow(String table, final String taskId) throws Exception {
		final String select = "select * from " + table + " where TASKID=?";
		assertTrue(table + " row", await(60, () -> !query(select, taskId).isEmpty()));
		Map<String, Object> row = query(select, taskId).get(0);
		// Every row read through here must belong to SP 9101, so only LINE-based submits and
		// reports use it.
		assertEquals("9101", row.get("sp_id"));
		return row;
	}

	// db4 的 SP 告警计数 sp_<type>_9101_<min> 和通道告警计数 cha_<type>_910_<min>
	private static void assertAlarmed(String type, String min) {
		try (Jedis jedis = jedis(4)) {
			assertTrue("sp_" + type, jedis.exists("sp_" + type + "_9101_" + min));
			assertTrue("cha_" + type, jedis.exists("cha_" + type + "_910_" + min));
		}
	}

	// <prefix>_flag 记录的各时间片中有该字段 (web_ts 的标记是 web_send_task_summary_flag)
	private static boolean counted(Jedis jedis, String prefix, String field) {
		String flag = "web_ts".equals(prefix) ? "web_send_task_summary_flag" : prefix + "_flag";
		// The flag hash lists the time slices. The field is looked up in <prefix>_<slice> for each
		// slice.
		for (String pnow : jedis.hkeys(flag)) {
			if (jedis.hget(prefix + "_" + pnow, field) != null) {
				return true;
			}
		}
		return false;
	}
}
