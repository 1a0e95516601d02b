package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * RedisMain 的签名/省份/城市/SP/国际等汇总线程: 按 <x>_flag + <x>_<pnow> 的格式预置一个已过一个统计间隔的时间片,
 * 线程首轮即入库(及写 summary_path 下的 succ 文件), 并删除所消费的 key
 */
public class RedisMainSummaryTest {

	// 每次运行换一个统计日: DAO 把行 id 缓存在 Redis(最长一天), 旧的缓存会指向已删除的行
	private static final String DAY = LocalDate.of(2001, 1, 1).plusDays(new Random().nextInt(30000))
			.format(DateTimeFormatter.BASIC_ISO_DATE);
	private static final String[] TABLES = { "sms_sp_sign_summary", "sms_sp_province_summary", "sms_sp_city_summary",
			"sms_sp_summary", "aim_sp_summary", "sms_sp_day_summary", "sms_sp_delay_day", "aim_sp_province_summary",
			"inter_sp_summary", "inter_sp_country_summary" };
	private static final Map<String, String> PNOW = new HashMap<String, String>();
	private static Jedis redis;

	@BeforeClass
	public static void start() throws Exception {
		for (String t : TABLES) {
			sql("delete from " + t + " where spid between 9700 and 9709");
		}
		redis = jedis(0);
		seed("signc_sum", 60, "ss_9700_970_1_【测试】_" + DAY);
		seed("provc_sum", 30, "sf_9701_970_1_广东_" + DAY);
		seed("city_sum", 30, "as_9702_970_广州_" + DAY);
		seed("sp_sum", 30, "ss_9703_" + DAY, "ss_9703"); // 第二个字段段数不够, 代码跳过
		seed("aim_sp_sum", 30, "js_9704_" + DAY + "_88_1");
		seed("sp_day_sum", 30, "sps_9705_" + DAY);
		seed("deley_sp_sum", 30, "as_10_9706_" + DAY);
		seed("provc_aim_sum", 30, "af_9707_970_1_广东_" + DAY);
		seed("inter_sp_sum", 30, "ss_9708_" + DAY);
		seed("country_sum", 30, "ss_9709_970_US_" + DAY);
		RedisMain.main(new String[0]);
	}

	@AfterClass
	public static void end() {
		redis.close();
	}

	@Test
	public void signSummary() throws Exception {
		done("signc_sum", "select submit_succ from sms_sp_sign_summary where spid=9700 and channelid=970 and otype=1 and sign='【测试】' and stat_time=?", "3", null);
		assertEquals(0L, (long) redis.llen("signc_sum_indb"));
	}

	@Test
	public void provinceSummary() throws Exception {
		done("provc_sum", "select submit_fail from sms_sp_province_summary where spid=9701 and channelid=970 and otype=1 and province='广东' and stat_time=?", "3", null);
	}

	@Test
	public void citySummary() throws Exception {
		done("city_sum", "select arrive_succ from sms_sp_city_summary where spid=9702 and channelid=970 and city='广州' and stat_time=?", "3", "citysum/citysum_succ_");
	}

	@Test
	public void spSummarySkipsShortField() throws Exception {
		done("sp_sum", "select succ from sms_sp_summary where spid=9703 and stat_time=?", "3", "spsum/spsum_succ_");
	}

	@Test
	public void aimSpSummary() throws Exception {
		done("aim_sp_sum", "select show_succ from aim_sp_summary where spid=9704 and modeid='88' and otype=1 and stat_time=?", "3", "aimsum/aimsum_succ_");
	}

	@Test
	public void spDaySummary() throws Exception {
		done("sp_day_sum", "select succ_phone from sms_sp_day_summary where spid=9705 and stat_time=?", "3", "spdaysum/spdaysum_succ_");
	}

	@Test
	public void spDelaySummary() throws Exception {
		done("deley_sp_sum", "select concat_ws(',',ten_less,arrive_succ) from sms_sp_delay_day where spid=9706 and createtime=?", "3,3", null);
	}

	@Test
	public void aimProvinceSummary() throws Exception {
		done("provc_aim_sum", "select arrive_fail from aim_sp_province_summary where spid=9707 and channelid=970 and otype=1 and province='广东' and stat_time=?", "3", null);
	}

	@Test
	public void interSpSummary() throws Exception {
		done("inter_sp_sum", "select succ from inter_sp_summary where spid=9708 and stat_time=?", "3", "interspsum/spsum_succ_");
	}

	@Test
	public void countrySummary() throws Exception {
		done("country_sum", "select submit_succ from inter_sp_country_summary where spid=9709 and channelid=970 and country_code='US' and stat_time=?", "3", "countrysum/countrysum_succ_");
	}

	// 生产者的做法: HSET <x>_flag <pnow> 0, HINCRBY <x>_<pnow> <field> n; pnow 早一个间隔
	private static void seed(String prefix, int interval, String... fields) {
		String pnow = String.valueOf(System.currentTimeMillis() / 1000 / interval * interval - interval);
		PNOW.put(prefix, pnow);
		redis.hset(prefix + "_flag", pnow, "0");
		for (String f : fields) {
			redis.hincrBy(prefix + "_" + pnow, f, 3);
		}
	}

	// 等到行入库且时间片已删; 再查值, 及 succ 文件(summary_path 下, 按天)里有本次的统计日
	private static void done(String prefix, String select, String expected, String succ) throws Exception {
		String pnow = PNOW.get(prefix);
		assertTrue(prefix, await(90, () -> !query(select, DAY).isEmpty() && !redis.exists(prefix + "_" + pnow)
				&& !redis.hexists(prefix + "_flag", pnow)));
		List<Map<String, Object>> rows = query(select, DAY);
		assertEquals(1, rows.size());
		assertEquals(expected, String.valueOf(rows.get(0).values().iterator().next()));
		if (succ != null) {
			File f = new File("var/summary/" + succ + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".txt");
			assertTrue(f.getPath(), f.exists() && Files.readAllLines(f.toPath()).stream().anyMatch(l -> l.contains(DAY)));
		}
	}
}
