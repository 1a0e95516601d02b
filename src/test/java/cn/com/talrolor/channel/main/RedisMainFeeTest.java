package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.sql;
import static cn.com.talrolor.JobTestSupport.syncFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * RedisMain 的任务统计与返费/扣费线程: 按生产者(SubmitLogParser/ArriveLogParser/CheckSpFeeLogParser)的格式
 * 预置一个已过一个统计间隔的时间片, 线程首轮即入库并删除所消费的 key
 */
public class RedisMainFeeTest {

	private static final String TASK = "9400000000000001";
	/**
	 * Floors the epoch seconds to a 30-second boundary and goes back two intervals, so the slice
	 * is already over when the threads start. For example, 1700000015 floors to 1700000010 and
	 * then becomes 1699999950.
	 */
	private static final String PNOW = String.valueOf(System.currentTimeMillis() / 1000 / 30 * 30 - 60);
	private static Jedis redis;

	@BeforeClass
	public static void start() throws Exception {
		syncFile("sp/sp_file", "spId=9400\treturn_fee_type=1", "spId=9401\treturn_fee_type=1",
				"spId=9402\tday_max_send=100\tmonth_max_send=1000");
		clean();
		sql("insert into sms_send_task(id,succ,fail,arrive_succ,arrive_fail) values(?,0,0,0,0)", TASK);
		// The starting balances give the expected results: 10 + 3 returned = 13, 5 + 2 MMS
		// returned = 7, and 100 - 4 deducted = 96.
		sql("insert into sms_sp_charge(sp_id,leftover_num,leftover_mms_num) values(9400,10,0),(9401,0,5),(9402,100,0)");
		// Day usage starts at 3, so the 4 deducted gives 7. No month row exists, so month ends at
		// 4.
		sql("insert into sms_sp_user_charge(send_key,sp_id,charge_type,used_num) values('day_9402',9402,'day',3)");
		redis = jedis(0);
		seed("web_send_task_summary_flag", "web_ts_", "ss_" + TASK, "5", "sf_" + TASK, "2", "as_" + TASK, "4", "af_" + TASK, "1");
		redis.hset("web_send_task_summary_flag", "x9400", "0"); // 非数字时间片: 代码直接删除
		seed("sp_return_fee_flag", "rfee_", "9400", "3");
		seed("sp_mms_return_fee_flag", "rfee_mms_", "9401", "2");
		seed("sp_deduct_fee_flag", "spcutfee_", "operate_1_9402", "4", "day,1,day_9402,9402", "4", "month,1,month_9402,9402", "4");
		RedisMain.main(new String[0]);
	}

	@AfterClass
	public static void end() throws Exception {
		clean();
		redis.close();
	}

	@Test
	public void sendTaskCountsAreAddedToTheTask() throws Exception {
		consumed("web_send_task_summary_flag", "web_ts_");
		assertTrue("bad pnow dropped", await(5, () -> !redis.hexists("web_send_task_summary_flag", "x9400")));
		assertEquals("5,2,4,1", str("select concat_ws(',',succ,fail,arrive_succ,arrive_fail) from sms_send_task where id=?", TASK));
	}

	@Test
	public void returnedFeeIsAddedToLeftover() throws Exception {
		consumed("sp_return_fee_flag", "rfee_");
		assertEquals("13", str("select leftover_num from sms_sp_charge where sp_id=9400"));
		assertEquals("3", redis.get("CHARGE_LEFTOVER_9400"));
	}

	@Test
	public void returnedMmsFeeIsAddedToMmsLeftover() throws Exception {
		consumed("sp_mms_return_fee_flag", "rfee_mms_");
		assertEquals("7", str("select leftover_mms_num from sms_sp_charge where sp_id=9401"));
		assertEquals("2", redis.get("CHARGE_LEFTOVER_MMS_9401"));
	}

	@Test
	public void deductedFeeLowersLeftoverAndRaisesDayMonthUsage() throws Exception {
		consumed("sp_deduct_fee_flag", "spcutfee_");
		assertEquals("96", str("select leftover_num from sms_sp_charge where sp_id=9402"));
		assertEquals("day:7,month:4", str("select group_concat(charge_type,':',used_num order by charge_type) from sms_sp_user_charge where sp_id=9402"));
	}

	// flag 记时间片, <prefix><pnow> 里按生产者格式写字段
	private static void seed(String flag, String prefix, String... fieldValues) {
		for (int i = 0; i < fieldValues.length; i += 2) {
			// Arguments alternate field and count. An odd number of them throws on the last field.
			redis.hincrBy(prefix + PNOW, fieldValues[i], Long.parseLong(fieldValues[i + 1]));
		}
		// The flag is set only after every field is written, so a listed slice already holds all
		// its counts.
		redis.hset(flag, PNOW, "0");
	}

	// 线程写完后删除时间片数据并 hdel flag
	private static void consumed(String flag, String prefix) throws Exception {
		assertTrue(prefix + PNOW + " consumed",
				await(90, () -> !redis.exists(prefix + PNOW) && !redis.hexists(flag, PNOW)));
	}

	private static String str(String sql, Object... args) throws Exception {
		// First column of the first row. This throws if the query returns no row.
		return String.valueOf(query(sql, args).get(0).values().iterator().next());
	}

	private static void clean() throws Exception {
		sql("delete from sms_send_task where id=?", TASK);
		// Rows are removed by sp range before and after the run, so the expected sums start from
		// the balances inserted above.
		sql("delete from sms_sp_charge where sp_id between 9400 and 9499");
		sql("delete from sms_sp_user_charge where sp_id between 9400 and 9499");
		try (Jedis j = jedis(0)) {
			// Cached leftovers are removed so that the values asserted by the tests come only from
			// this run.
			j.del("CHARGE_LEFTOVER_9400", "CHARGE_LEFTOVER_MMS_9401");
			j.hdel("web_send_task_summary_flag", "x9400");
		}
	}
}
