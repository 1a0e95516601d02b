package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.lines;
import static cn.com.talrolor.JobTestSupport.publish;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.sql;
import static cn.com.talrolor.JobTestSupport.syncFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.MongoDBManager;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * ApiReportMain 消费 mq_topics: api_arrive、update_api_task、again_send、check_sp_fee、deduct_sms 各自的路径
 * SP 9300-9305, 通道 930-932
 */
public class ApiReportMainTest {

	/**
	 * A minute stamp plus four nanoTime digits keeps ids apart between runs against the same
	 * database and Redis.
	 */
	private static final String T = new SimpleDateFormat("yyMMddHHmm").format(new Date()) + System.nanoTime() % 10000;

	@BeforeClass
	public static void start() throws Exception {
		// Written before main so the sync files are in place when it starts.
		syncFile("sp/sp_file", "spId=9300\tbatch_api_sms=0", "spId=9301\tbatch_api_sms=0",
				"spId=9302\tday_max_send=1000\tmonth_max_send=0");
		syncFile("user/user_file", "spId=9300\tcallmdn=1069009300");
		syncFile("mdn-region/mdn-region.csv", "1,1380000,广东,广州");
		ApiReportMain.main(new String[0]);
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		// 等消费者提交位点(每5秒), 免得下次启动重复投递
		Thread.sleep(6000);
	}

	@Test
	public void apiArriveGoesToSocketOrApiTable() throws Exception {
		// Tasks T0 and T2 have socket rows; T1 has none and is expected in SMS_ARRIVE_API. T0's sn
		// "a0,a<T>" is split, so a row with sn a<T> appears.
		sql("insert into SMS_SOCKET_SN(taskid,sn,otype,callmdn) values(?,?,?,?),(?,?,?,?)",
				T + "0", "a0,a" + T, "2", "10690093001", T + "2", "c" + T, "1", "10690093005");
		for (String l : new String[] { "9300\tTASKID=" + T + "0\tSOURCE=api", "9301\tTASKID=" + T + "1\tSOURCE=api",
				"9305\tTASKID=" + T + "2\tSOURCE=cmpp" }) {
			publish("api_arrive", "SPID=" + l + "\tMDN=13800009300\tNUM=1\tMESSAGEID=m1\tRESULT=1\tDESC=MK:0001"
					+ "\tCALLMDN=1069009300\tSN=s1\tSIZES=1\tCHANNELID=930\tARRIVE_TIME=2024-01-15 12:30:05");
		}
		assertTrue(await(60, () -> query("select * from SMS_ARRIVE_SOCKET where sn in (?,?)", "a" + T, "c" + T).size() == 2
				&& !query("select * from SMS_ARRIVE_API where taskid=?", T + "1").isEmpty()));
		// callmdn comes from SMS_SOCKET_SN (10690093001), not from the message's CALLMDN.
		Map<String, Object> socket = query("select * from SMS_ARRIVE_SOCKET where sn=? and spid='9300'", "a" + T).get(0);
		assertEquals("10690093001", socket.get("callmdn"));
		assertEquals("MK:0001", socket.get("stat"));
		assertEquals("2", socket.get("type"));
		Map<String, Object> api = query("select * from SMS_ARRIVE_API where taskid=?", T + "1").get(0);
		assertEquals("9301", api.get("sp_id"));
		assertEquals("MK:0001", api.get("stat_desc"));
		assertTrue(query("select * from SMS_ARRIVE_API where taskid in (?,?)", T + "0", T + "2").isEmpty());
		try (Jedis db5 = jedis(5)) {
			// The key is built from the task, MDN, 1 and message id of the first receipt.
			assertTrue(db5.exists("p_" + T + "0_13800009300_1_m1"));
		}
		sql("delete from SMS_SOCKET_SN where taskid in (?,?)", T + "0", T + "2");
		sql("delete from SMS_ARRIVE_SOCKET where spid in ('9300','9305')");
		sql("delete from SMS_ARRIVE_API where sp_id='9301'");
	}

	@Test
	public void updateApiTaskMarksUuid() throws Exception {
		publish("update_api_task", "{\"ID\":\"" + T + "\",\"SS\":1,\"UUID\":\"ud" + T + "\"}");
		try (Jedis db5 = jedis(5)) {
			// UUID "ud<T>" with the prefix "ud" gives the key "udud<T>".
			assertTrue(await(60, () -> db5.exists("udud" + T)));
		}
	}

	@Test
	public void againSendQueuesContentToResendChannel() throws Exception {
		sql("insert into SMS_SUBMIT(sp_id,taskid,mdn,res_content) values('9304',?,'13800009304','【测试】重发')", T);
		sql("insert into sms_send_task(sp_id,content) values('9304','【测试】任务')");
		String task = String.valueOf(query("select max(id) id from sms_send_task where sp_id='9304'").get(0).get("id"));
		// One task id exists in SMS_SUBMIT, the other only as an sms_send_task id, so each takes
		// its content from a different table.
		publish("again_send", again(T, "a" + T));
		publish("again_send", again(task, "b" + T));
		try (Jedis db3 = jedis(3); Jedis db5 = jedis(5)) {
			assertTrue(await(60, () -> mine(db3, "pm_931", T, task).size() == 2));
			String all = mine(db3, "pm_931", T, task).toString();
			// The UUID field must not reach the queued record.
			assertTrue(all, all.contains("【测试】重发") && all.contains("【测试】任务") && !all.contains("UUID"));
			assertTrue(db5.exists("uuid_a" + T));
			db3.del("pm_931");
		}
		sql("delete from SMS_SUBMIT where taskid=?", T);
		sql("delete from sms_send_task where sp_id='9304'");
	}

	// 队列中属于这些任务的记录(队列头在前)
	private static List<String> mine(Jedis db3, String queue, String... taskIds) {
		List<String> list = new ArrayList<String>();
		// The range 0 to -1 reads the whole list.
		for (String s : db3.lrange(queue, 0, -1)) {
			for (String id : taskIds) {
				if (s.contains("\"taskId\":\"" + id + "\"")) {
					list.add(s);
				}
			}
		}
		return list;
	}

	// ReturnCodeReSendHandler 写出的格式
	private static String again(String taskId, String uuid) {
		return "{\"UUID\":\"" + uuid + "\",\"resend_channelId\":\"931\",\"cId\":\"931\",\"spId\":\"9304\",\"taskId\":\""
				+ taskId + "\",\"mdn\":\"13800009304\",\"callMdn\":\"1069009304\",\"size\":\"1\",\"source\":\"api\"}";
	}

	@Test
	public void checkSpFeeCountsOperateAndDayLimit() throws Exception {
		publish("check_sp_fee", "{\"UUID\":\"c" + T + "\",\"spId\":9302,\"operateType\":\"deductAmount\",\"allnumber\":3,"
				+ "\"daySendKey\":\"d" + T + "\",\"monthSendKey\":\"m" + T + "\"}");
		String[] fields = { "operate_deductAmount_9302", "day,deductAmount,d" + T + ",9302" };
		try (Jedis db0 = jedis(0)) {
			// Waits until some time slice holds the day field.
			assertTrue(await(60, () -> field(db0, fields[1]) != null));
			assertEquals("3", db0.hget(field(db0, fields[0]), fields[0]));
			assertEquals("3", db0.hget(field(db0, fields[1]), fields[1]));
			// sp_file sets month_max_send=0 for 9302, and no month field is expected.
			assertEquals(null, field(db0, "month,deductAmount,m" + T + ",9302"));
			try (Jedis db5 = jedis(5)) {
				assertTrue(db5.exists("cfee_c" + T));
			}
			for (String f : fields) {
				db0.hdel(field(db0, f), f);
			}
		}
	}

	// sp_deduct_fee_flag 记录的时间片中含该字段的 spcutfee_<pnow>
	private static String field(Jedis jedis, String field) {
		for (String pnow : jedis.hkeys("sp_deduct_fee_flag")) {
			if (jedis.hget("spcutfee_" + pnow, field) != null) {
				return "spcutfee_" + pnow;
			}
		}
		return null;
	}

	@Test
	public void deductSmsDeductsValidNumberAndQueuesTheRest() throws Exception {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String a = "13800009301", b = "13800009302", c = "13800009303";
		MongoDBManager.getInstance().insert("mdn_list", new BasicDBObject("m", b));
		try (Jedis db0 = jedis(0); Jedis db2 = jedis(2); Jedis db3 = jedis(3)) {
			try {
				db0.set("spspecial_9303", "{\"deduct_flag\":\"1\",\"arrive\":\"100\",\"deduct_mdn\":\"1\",\"is_valid_mdn\":\"1\","
						+ "\"mobile\":\"1\",\"unicom\":\"1\",\"telecom\":\"1\"}");
				// Starts at 99, so the three numbers bring it to 102.
				db0.set("statSpSubmit_9303_" + day, "99");
				// a is on the per-SP list and b is in mdn_list. Only b is expected to be deducted;
				// a and c are queued.
				db2.set("spspecial_mdn_9303_" + a, "1");
				publish("deduct_sms", "{\"spId\":\"9303\",\"cId\":\"932\",\"mdn\":\"" + a + "," + b + "," + c + "\",\"taskId\":\"" + T
						+ "\",\"callMdn\":\"1069009303\",\"size\":\"1\",\"content\":\"【测试】扣量\",\"source\":\"api\"}");

				assertTrue(await(60, () -> mine(db3, "pm_932", T).size() == 2 && !query("select * from sms_deduct_arrive where taskid=?", T).isEmpty()));
				List<String> kept = mine(db3, "pm_932", T);
				// Queue head first: c, then a.
				assertTrue(kept.toString(), JSONObject.parseObject(kept.get(0)).getString("mdn").equals(c)
						&& JSONObject.parseObject(kept.get(1)).getString("mdn").equals(a));
				Map<String, Object> row = query("select * from sms_deduct_arrive where taskid=?", T).get(0);
				assertEquals(b, row.get("mdn"));
				// Matches the mdn-region line written in start().
				assertEquals("广东", row.get("province"));
				assertEquals("【测试】", row.get("sign"));
				assertEquals("1", db0.get("statSpCut_9303_" + day));
				assertEquals("102", db0.get("statSpSubmit_9303_" + day));
				assertEquals(b, JSONObject.parseObject(mine(db3, "pm_1", T).get(0)).getString("mdn"));
			} finally {
				// Removes only this run's records from the shared pm_1 list.
				for (String s : mine(db3, "pm_1", T)) {
					db3.lrem("pm_1", 0, s);
				}
				db3.del("pm_932");
				db2.del("spspecial_mdn_9303_" + a);
				db0.del("spspecial_9303", "statSpSubmit_9303_" + day, "statSpCut_9303_" + day);
				MongoDBManager.getInstance().delete("mdn_list", new BasicDBObject("m", b));
				sql("delete from sms_deduct_arrive where sp_id='9303'");
			}
		}
	}

	/** 扣量计数出错(计数键不是整数)时整条记录进扣量日志 */
	@Test
	public void deductSmsRedisErrorGoesToDeductLog() throws Exception {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		try (Jedis db0 = jedis(0)) {
			try {
				db0.set("spspecial_9151", "{\"deduct_flag\":\"1\",\"arrive\":\"100\"}");
				// Not an integer, so the Redis increment on it fails.
				db0.set("statSpSubmit_9151_" + day, "x");
				publish("deduct_sms", "{\"spId\":\"9151\",\"cId\":\"915\",\"mdn\":\"13998150003\",\"taskId\":\"" + T + "\"}");
				assertTrue(await(60, () -> !lines("var/fail/deduct", "\"spId\":\"9151\"", T).isEmpty()));
			} finally {
				db0.del("spspecial_9151", "statSpSubmit_9151_" + day);
			}
		}
	}

	@Test
	public void deductSmsLineNotJsonGoesToDeductLog() throws Exception {
		// Tab-separated text rather than JSON.
		publish("deduct_sms", "spId=9303\tmdn=13800009301\ttaskId=" + T);
		assertTrue(await(60, () -> !lines("var/fail/deduct", "taskId=" + T).isEmpty()));
	}
}
