package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.sql;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * StatMain: 昨天的 channel_<yyyy-MM-dd> 入 SMS_SP_CHANNEL_SUMMARY(965 新增, 966 累加), report_log_<yyyyMMdd> 入 sms_api_report_count
 */
public class StatMainTest {

	/**
	 * Computed once when the class loads, so the seeding, cleanup and assertions all use the same
	 * previous day.
	 */
	private static final Date YESTERDAY = new Date(System.currentTimeMillis() - 86400000L);
	private static final String DAY = new SimpleDateFormat("yyyy-MM-dd").format(YESTERDAY);
	private static final String DAY8 = new SimpleDateFormat("yyyyMMdd").format(YESTERDAY);

	@BeforeClass
	public static void run() throws Exception {
		// Clears rows and fields left by an aborted run. A leftover 966 row would be added to
		// again and break the expected sums.
		cleanup();
		// This existing 966 row exercises the add path, while 965 has no row and exercises the
		// insert path.
		sql("insert into SMS_SP_CHANNEL_SUMMARY(stat_time,channelid,spid,submit_total,submit_succ,submit_fail,arrive_total,arrive_succ,arrive_fail)"
				+ " values(?,'966','9605',5,5,0,4,4,0)", DAY);
		try (Jedis db0 = jedis(0)) {
			for (String[] f : new String[][] { { "965", "sbmsucc", "8" }, { "965", "sbmfail", "2" }, { "965", "arvsucc", "7" },
					{ "965", "arvfail", "1" }, { "966", "sbmsucc", "1" }, { "966", "arvsucc", "1" } }) {
				// Field names follow spid_channelid_day_metric, e.g. 9605_965_<DAY>_sbmsucc.
				db0.hset("channel_" + DAY, "9605_" + f[0] + "_" + DAY + "_" + f[1], f[2]);
			}
			db0.hset("report_log_" + DAY8, "9605", "42");
		}
		StatMain.main(new String[0]);
	}

	@AfterClass
	public static void cleanup() throws Exception {
		sql("delete from SMS_SP_CHANNEL_SUMMARY where spid='9605'");
		sql("delete from sms_api_report_count where spid='9605'");
		try (Jedis db0 = jedis(0)) {
			for (String f : db0.hkeys("channel_" + DAY)) {
				if (f.startsWith("9605_")) {
					db0.hdel("channel_" + DAY, f);
				}
			}
			db0.hdel("report_log_" + DAY8, "9605");
		}
	}

	@Test
	public void channelCountsInsertedOrAdded() throws Exception {
		// Inserted from Redis alone: submit 8 succ + 2 fail = 10, arrive 7 + 1 = 8.
		assertEquals("10,8,2,8,7,1", counts("965"));
		// Redis counts are added to the seeded row: submit 5 + 1 = 6, arrive 4 + 1 = 5, fails stay
		// 0.
		assertEquals("6,6,0,5,5,0", counts("966"));
	}

	@Test
	public void reportCountInserted() throws Exception {
		List<Map<String, Object>> rows = query("select report_num from sms_api_report_count where stat_time=? and spid='9605'", DAY8);
		assertEquals(1, rows.size());
		assertEquals(42, ((Number) rows.get(0).get("report_num")).intValue());
	}

	private static String counts(String channelId) throws Exception {
		List<Map<String, Object>> rows = query("select concat_ws(',',submit_total,submit_succ,submit_fail,arrive_total,arrive_succ,arrive_fail) c"
				+ " from SMS_SP_CHANNEL_SUMMARY where stat_time=? and channelid=? and spid='9605'", DAY, channelId);
		assertEquals(1, rows.size());
		return (String) rows.get(0).get("c");
	}
}
