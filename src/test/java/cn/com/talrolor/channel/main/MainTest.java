package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.publish;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.syncFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Main 的路径: sms_submit 主题上的一行经 MsgConsumer 入 SMS_SUBMIT, 并计入 sp_sum/provc_sum
 */
public class MainTest {

	@Test
	public void submitLineFromBrokerIsStoredAndCounted() throws Exception {
		syncFile("sp/sp_file", "spId=9001\tsp_type=1\talarm_flag=0\treturn_fee_type=0");
		syncFile("mdn-region/mdn-region.csv", "1,1380013,广东,广州");
		Main.main(new String[0]);

		final String taskId = new SimpleDateFormat("yyMMddHHmm").format(new Date()) + System.nanoTime() % 1000000;
		final String day = "20" + taskId.substring(0, 6);
		publish("sms_submit", "SPID=9001\tTASKID=" + taskId + "\tMDN=13800138000\tNUM=1\tMESSAGEID=m1\tRESULT=0"
				+ "\tDESC=DELIVRD\tCHANNELID=12\tCONTENT=【测试】你好\tSEND_TIME=2024-01-15 12:30:00\tSOURCE=web");

		assertTrue("SMS_SUBMIT row", await(60, () -> !query("select * from SMS_SUBMIT where TASKID=?", taskId).isEmpty()));
		Map<String, Object> row = query("select * from SMS_SUBMIT where TASKID=?", taskId).get(0);
		assertEquals("9001", row.get("sp_id"));
		assertEquals("【测试】", row.get("sign"));
		assertEquals("广东", row.get("province"));
		try (Jedis jedis = jedis(0)) {
			assertTrue(counted(jedis, "sp_sum", "ss_9001_" + day));
			assertTrue(counted(jedis, "provc_sum", "ss_9001_12_2_广东_" + day));
		}
	}

	// <prefix>_flag 记录的各时间片中有该字段
	private static boolean counted(Jedis jedis, String prefix, String field) {
		for (String pnow : jedis.hkeys(prefix + "_flag")) {
			if (jedis.hget(prefix + "_" + pnow, field) != null) {
				return true;
			}
		}
		return false;
	}
}
