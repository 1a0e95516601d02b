package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.lines;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.LongStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * RedisMain 的扣量回填/补发、接口任务统计、接口任务审核线程: 启动前按各生产者的格式放好数据, 启动后查其输出
 */
public class RedisMainTaskTest {

	/**
	 * Today's date, as used in the stat_<day>_* counter keys.
	 */
	private static final String DAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Consumer threads add messages while test threads stream the list.
	 */
	private static final List<String> topic = new CopyOnWriteArrayList<String>();
	private static DefaultMQPushConsumer consumer;
	private static long pnow;
	private static final String[] STATS = { "submitresp_count", "submitresp_fail", "report_count", "report_fail" };
	private static long[] counts;
	private static int failLines;

	@BeforeClass
	public static void start() throws Exception {
		sql("delete from sms_deduct_arrive where sp_id='9500'");
		sql("delete from sms_api_audit_task where sp_id='9500'");
		sql("delete from sms_sp_info where id=9500");
		sql("insert into sms_sp_info(id,sp_name,unicom_num,mobile_num,telecom_num,status) values(9500,'sp9500','1069001','1069002','1069003',1)");
		// 扣量入库为 status=0; 待回补为 1
		String deduct = "insert into sms_deduct_arrive(sp_id,taskid,mdn,callmdn,otype,res_content,status,sn) values('9500',?,?,'10690001','2','【测试】扣量',?,?)";
		// 950001 was just deducted (status 0, no sn). 950002 is waiting to be resent (status 1, sn
		// given).
		sql(deduct, "950001", "13800000001", 0, null);
		sql(deduct, "950002", "13800000002", 1, "sn950002");
		// 审核: sp 平台写入的待处理任务, 2 通过, 3 驳回
		String audit = "insert into sms_api_audit_task(id,sp_id,content,total,allnumber,unicomnumber,mobilenumber,telecomnumber,task_type,send_type,"
				+ "unicommdns,mobilemdns,telcommdns,extendaccessnum,sn,operator,createtime,createid,status) values(?,'9500','【测试】审核',2,2,1,0,1,1,1,"
				+ "'13100000004','','13300000004','01','sn95','op',now(),'c95',?)";
		// Each task has one unicom and one telecom number, so the rejected task produces two of
		// everything.
		sql(audit, 950004, 2);
		sql(audit, 950005, 3);
		// Fail files keep lines from earlier runs. The test compares against this count plus 2.
		failLines = lines("var/fail/submit", "TASKID=950005\tMESSAGEID=950005_13").size();
		// Removes records of sp 9500 left over from earlier runs, so only the two pushed below are
		// consumed.
		take("deduct_sms_record", "\"SPID\":\"9500\"");
		pnow = System.currentTimeMillis() / 1000 / 30 * 30 - 60;
		try (Jedis jedis = jedis(0)) {
			jedis.del("audit_950004", "audit_950005");
			// Baseline counters. A rejection must add 2 to each of the four.
			counts = stats(jedis);
			// SubmitLogParser / ArriveLogParser 对 AGAIN_SEND=deduct 写的记录
			jedis.lpush("deduct_sms_record", "{\"TYPE\":\"submit\",\"SPID\":\"9500\",\"TASKID\":\"950001\",\"MDN\":\"13800000001\",\"NUM\":\"1\",\"RESULT\":\"0\",\"DESC\":\"DELIVRD\"}",
					"{\"TYPE\":\"arrive\",\"SPID\":\"9500\",\"TASKID\":\"950001\",\"MDN\":\"13800000001\",\"NUM\":\"1\",\"RESULT\":\"1\",\"DESC\":\"UNDELIV\"}");
			// 接口任务统计 ts_<pnow>: 字段 ss|sf|as|af_<taskid>(taskid 每次不同); "junk" 没有 _ , 应被跳过
			jedis.hset("send_task_summary_flag", String.valueOf(pnow), "0");
			// Task id "95" + pnow differs on every run, so old topic messages cannot match it.
			jedis.hincrBy("ts_" + pnow, "ss_95" + pnow, 3);
			jedis.hincrBy("ts_" + pnow, "af_95" + pnow, 1);
			jedis.hincrBy("ts_" + pnow, "junk", 1);
		}
		// A new group each run, so CONSUME_FROM_FIRST_OFFSET also returns older messages. Tests
		// filter by task id.
		consumer = new DefaultMQPushConsumer("redis_main_task_test_" + System.nanoTime());
		consumer.setNamesrvAddr(SystemMessage.getString("name_server"));
		consumer.setInstanceName("redis_main_task_test_" + System.nanoTime());
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		consumer.subscribe("update_api_task", "*");
		consumer.registerMessageListener((List<MessageExt> msgs, ConsumeConcurrentlyContext c) -> {
			for (MessageExt m : msgs) {
				topic.add(new String(m.getBody()));
			}
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
		RedisMain.main(new String[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		consumer.shutdown();
		sql("delete from sms_deduct_arrive where sp_id='9500'");
		sql("delete from sms_sp_info where id=9500");
		// Removes anything this run queued for sp 9500.
		take("apipc", "\"95000");
		take("api_sms_task", "95000");
	}

	@Test
	public void deductRecordsAreFilledIn() throws Exception {
		// Results are stored as num:value pairs. 1:1 comes from the arrive record's RESULT.
		assertTrue(await(30, () -> "1:1,".equals(deductRow("950001").get("res_result"))));
		Map<String, Object> row = deductRow("950001");
		assertEquals("1:0,", row.get("result"));
		assertEquals("1:DELIVRD,", row.get("stat_desc"));
		assertEquals("1:UNDELIV,", row.get("res_desc"));
		// The records must be taken off the queue once they are filled in.
		assertTrue(take("deduct_sms_record", "\"SPID\":\"9500\"").isEmpty());
	}

	@Test
	public void pendingDeductRowIsResent() throws Exception {
		assertTrue(await(30, () -> "2".equals(String.valueOf(deductRow("950002").get("status")))));
		List<String> queued = take("apipc", "\"950002\"");
		assertEquals(1, queued.size());
		assertEquals(Arrays.asList("0", "950002", "0", "9500", "0", "1", "0", "2000", "", "13800000002", "", "【测试】扣量", "", "10690001", "10690001",
				"10690001", "", "sn950002", null, null, null, null, null, null, null, "deduct"), JSON.parseArray(queued.get(0)));
		// 刚扣量(status=0)的不补发
		assertEquals("0", String.valueOf(deductRow("950001").get("status")));
	}

	@Test
	public void apiTaskSummaryGoesToUpdateApiTaskTopic() throws Exception {
		String id = "\"95" + pnow + "\"";
		assertTrue(await(90, () -> topic.stream().anyMatch(s -> s.contains(id))));
		JSONObject msg = JSON.parseObject(topic.stream().filter(s -> s.contains(id)).findFirst().get());
		assertEquals("3", msg.get("SS"));
		assertEquals("1", msg.get("AF"));
		assertTrue(msg.getString("UUID").matches("\\d+"));
		try (Jedis jedis = jedis(0)) {
			assertTrue(!jedis.exists("ts_" + pnow) && !jedis.hexists("send_task_summary_flag", String.valueOf(pnow)));
		}
	}

	@Test
	public void approvedAuditTaskIsQueued() throws Exception {
		assertTrue(await(30, () -> query("select id from sms_api_audit_task where id=950004").isEmpty()));
		List<String> queued = take("apipc", "\"950004\"");
		assertEquals(1, queued.size());
		assertEquals(Arrays.asList("0", "950004", "0", "9500", "1", "0", "1", "2000", "13100000004", "", "13300000004", "【测试】审核", "01",
				"1069001", "1069002", "1069003", "", "sn95", null, "1", null, null), JSON.parseArray(queued.get(0)));
		List<String> records = take("api_sms_task", "950004");
		assertTrue(records.stream().anyMatch(s -> s.startsWith("OPT=insert\tTABLE=sms_send_task\tID=950004\tTOTAL=2\tSP_ID=9500") && s.contains("\tSTATUS=4\t")));
		assertTrue(records.contains("OPT=insert\tTABLE=sms_sp_audit_result\tSP_ID=9500\tTASKID=950004\tAUDIT_OPEATOR=op\tAUDIT_RESULT=1\tAUDIT_DESC=批量搜索通过"));
		try (Jedis jedis = jedis(0)) {
			assertEquals("1", jedis.get("audit_950004"));
		}
	}

	@Test
	public void rejectedAuditTaskWritesFailLines() throws Exception {
		assertTrue(await(30, () -> query("select id from sms_api_audit_task where id=950005").isEmpty()));
		// One submit line and one arrive line per number: 2 more of each.
		assertEquals(failLines + 2, lines("var/fail/submit", "TASKID=950005\tMESSAGEID=950005_13").size());
		assertEquals(failLines + 2, lines("var/fail/arrive", "\tTASKID=950005\t").size());
		try (Jedis jedis = jedis(0)) {
			assertArrayEquals(LongStream.of(counts).map(c -> c + 2).toArray(), stats(jedis));
		}
		// A rejected task is never queued for sending.
		assertTrue(take("apipc", "\"950005\"").isEmpty());
		List<String> records = take("api_sms_task", "950005");
		assertTrue(records.stream().anyMatch(s -> s.startsWith("OPT=insert\tTABLE=sms_send_task\tID=950005") && s.contains("\tSTATUS=2\t")));
		assertTrue(records.stream().anyMatch(s -> s.contains("TASKID=950005\tAUDIT_OPEATOR=op\tAUDIT_RESULT=2\t")));
	}

	private static long[] stats(Jedis jedis) {
		long[] r = new long[STATS.length];
		for (int i = 0; i < STATS.length; i++) {
			String v = jedis.get("stat_" + DAY + "_" + STATS[i] + "_0");
			// A missing counter key counts as 0.
			r[i] = v == null ? 0 : Long.parseLong(v);
		}
		return r;
	}

	private static Map<String, Object> deductRow(String taskId) throws Exception {
		return query("select * from sms_deduct_arrive where sp_id='9500' and taskid=?", taskId).get(0);
	}

	// 取出并删除 db0 队列中含 part 的元素
	private static List<String> take(String list, String part) {
		List<String> found = new ArrayList<String>();
		try (Jedis jedis = jedis(0)) {
			for (String s : jedis.lrange(list, 0, -1)) {
				if (s.contains(part)) {
					found.add(s);
					// Removes one occurrence per match. Duplicates appear once each in lrange, so
					// every copy is taken.
					jedis.lrem(list, 1, s);
				}
			}
		}
		return found;
	}

	// 目录下各失败文件中含 part 的行
}
