package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.jedis;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.sql;
import static cn.com.talrolor.JobTestSupport.syncFile;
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
 * RedisMain 的各汇总线程及 cmpp 回复同步: 按生产者的格式(<x>_flag + <x>_<pnow>)预置一个已过一个统计间隔的时间片,
 * 线程首轮即入库(及写 summary_path 下的 succ 文件), 并删除所消费的 key
 */
public class RedisMainSummaryTest {

	// 每次运行换一个统计日: DAO 把行 id 缓存在 Redis, 旧缓存会指向已删除的行
	private static final LocalDate DATE = LocalDate.of(2001, 1, 1).plusDays(new Random().nextInt(30000));
	/**
	 * yyyyMMdd form of DATE, for example 20010101.
	 */
	private static final String DAY = DATE.format(DateTimeFormatter.BASIC_ISO_DATE);
	// 2020 年起的统计日, 生产者也可能写成六位 yyMMdd
	private static final LocalDate DATE20 = LocalDate.of(2020, 1, 1).plusDays(new Random().nextInt(29000));
	// 2010-2019 年的统计日写成六位 yyMMdd(以 1 开头, DAO 补全为 20yyMMdd)
	private static final String DAY1 = LocalDate.of(2010, 1, 1).plusDays(new Random().nextInt(3650)).format(DateTimeFormatter.ofPattern("yyMMdd"));
	private static final String PHONE = "13998000001";
	/**
	 * Slice per prefix. A prefix seeded twice keeps the later value, and that is the one done()
	 * waits for.
	 */
	private static final Map<String, String> PNOW = new HashMap<String, String>();
	private static Jedis redis;

	@BeforeClass
	public static void start() throws Exception {
		// Each test uses its own spid band (9700-9709, 9800-9899, 9740-9769, 9710-9739). Deleting
		// a whole band clears earlier runs.
		for (String t : new String[] { "sms_sp_sign_summary", "sms_sp_province_summary", "sms_sp_city_summary",
				"sms_sp_summary", "aim_sp_summary", "sms_sp_day_summary", "sms_sp_delay_day", "aim_sp_province_summary",
				"inter_sp_summary", "inter_sp_country_summary" }) {
			sql("delete from " + t + " where spid between 9700 and 9709");
		}
		for (String t : new String[] { "mms_sp_summary", "mms_sp_province_summary", "sms_null_mobile_check_summary",
				"inter_sms_sp_delay_ratio", "sms_sp_delay_ratio", "sms_errcode_summary", "sms_resend_errcode_summary",
				"mms_sp_tem_summary" }) {
			sql("delete from " + t + " where spid between 9800 and 9899");
		}
		for (String t : new String[] { "pa_day_count", "sms_sign_auto_extract", "sms_cmpp_reply", "sms_reply_socket" }) {
			sql("delete from " + t + " where sp_id between 9800 and 9899");
		}
		for (String t : new String[] { "inter_sp_summary", "sms_resend_errcode_summary", "aim_sp_province_summary",
				"sms_sp_city_summary", "sms_sp_day_summary", "mms_sp_summary" }) {
			sql("delete from " + t + " where spid between 9740 and 9769");
		}
		sql("delete from pa_day_count where sp_id between 9740 and 9769");
		sql("delete from sms_phonepool_summary where phone=?", PHONE);
		clean();
		sql("insert into sms_phonepool(phone,city) values(?,'杭州')", PHONE);
		// Price 0.045 is the value channelSummaryWithChannelPrice expects in pa_day_count.
		sql("insert into sms_send_channel_info(id,price,protocol_type) values(980,'0.045',1)");
		// Expected reply callmdn is the user's callmdn plus the subport: 1069098 + 01 = 106909801.
		// The row must be gone from sms_cmpp_reply afterwards.
		sql("insert into sms_cmpp_reply(sp_id,mdn,callmdn,subport,taskid,sn,content,reply_time) values('9810','13998000002','10690000','01','t9810','cmpp:x:01','TD','2024-01-15 12:30:00')");
		// 9820/9821 无默认码号(非扩展 SP), 只配了移动或联通码号
		syncFile("sp/sp_file", "spId=9810\tsp_type=1", "spId=9820\tmobil_num=1069982", "spId=9821\tunicom_num=1065982");
		// Each SP with replies also needs a user entry, even with no callmdn.
		syncFile("user/user_file", "spId=9810\tcallmdn=1069098", "spId=9820", "spId=9821");
		redis = jedis(0);
		redis.set("cmpp_reply_9810", "1");
		// The expected callmdn of each row here is exactly the value inserted, including rows with
		// empty subport and sn.
		for (String[] r : new String[][] { { "9820", "13998820001", "10699820001", "01", "cmpp:x:01" }, { "9820", "13998820002", "10699820002", "02", "s02" },
				{ "9820", "13998820003", "10659820003", "", "" }, { "9821", "13998820004", "10699820004", "", "" } }) {
			sql("insert into sms_cmpp_reply(sp_id,mdn,callmdn,subport,taskid,sn,content,reply_time) values(?,?,?,?,'t9820',?,'TD','2024-01-15 12:30:00')", (Object[]) r);
			// Set for every SP whose replies are inserted. clean() deletes these keys.
			redis.set("cmpp_reply_" + r[0], "1");
		}
		sql("insert into sms_api_sn_new(taskid,spid,mdn,sn,createtime) values('t9820','9820','13998820002','02',now())");
		sql("insert into sms_send_channel_info(id,price,protocol_type) values(982,'0.05',1)");
		// Only a unicom price, so the otype-2 field of sp 9820 must end with a NULL price.
		sql("insert into channel_price(channelid,unicom_price) values(982,300)");
		seed("signc_sum", 60, "ss_9700_970_1_【测试】_" + DAY);
		sql("delete from sms_sp_sign_summary where spid between 9850 and 9889");
		seed("provc_sum", 30, "sf_9701_970_1_广东_" + DAY);
		// 再早一个间隔的时间片: 后处理的那个查到已有行, 把行 id 缓存在 Redis
		String older = String.valueOf(Long.parseLong(PNOW.get("provc_sum")) - 30);
		// The 3 counted here plus the 3 from seed() gives submit_fail 6.
		redis.hset("provc_sum_flag", older, "0");
		redis.hincrBy("provc_sum_" + older, "sf_9701_970_1_广东_" + DAY, 3);
		seed("city_sum", 30, "as_9702_970_广州_" + DAY);
		seed("sp_sum", 30, "ss_9703_" + DAY, "ss_9703"); // 第二个字段段数不够, 代码跳过
		seed("aim_sp_sum", 30, "js_9704_" + DAY + "_88_1");
		seed("sp_day_sum", 30, "sps_9705_" + DAY);
		// One as_10 field counts into both ten_less and arrive_succ, giving "3,3".
		seed("deley_sp_sum", 30, "as_10_9706_" + DAY);
		seed("inter_sp_sum", 30, "ss_9708_" + DAY, "ss_9708"); // 第二个字段段数不够, 跳过
		seed("country_sum", 30, "ss_9709_970_US_" + DAY);
		seed("sp_mms_sum", 30, "ss_9800_" + DAY);
		seed("provc_mms_sum", 30, "as_9801_980_2_广东_" + DAY);
		// Supplier "a-b" in the field is expected as "a_b" in the table.
		seed("null_check_sum", 30, "nmcs_9802_1705293000000_a-b_1");
		// The city in the field is ignored. The expected city comes from the sms_phonepool row.
		seed("phonepool_sum", 30, "ss_" + PHONE + "_未知_2_" + DAY);
		seed("inter_deley_sum", 30, "as_10_9803_980_" + DAY + "1230", "as_10_9803_980"); // 第二个缺统计时间, 跳过
		// The fields after the day are sp, province, otype and intertype. The first one is
		// expected as "3,0.045,广东,2,1".
		seed("pa_day_sum", 30, "ss_980_" + DAY + "_9804_广东_2_1", "ss_982_" + DAY + "_9820_广东_2_1");
		seed("deley_sum", 30, "as_10_9806_980_" + DAY, "as_10_9806_980"); // ArriveLogParser.smsSpChannelDelay 写的格式; 第二个缺统计时间, 跳过
		seed("sp_errcode_sum", 30, "allnumber_9807_" + DAY + "_980_【测试】_广东_UNDELIV_2",
				"allnumber_9807_" + DAY + "_980_【测试】_UNDELIV"); // 第二个缺省份, 应跳过
		seed("again_errcode_sum", 30, "againCode_9808_" + DAY + "_980_【测试】_UNDELIV");
		seed("tem_mms_sum", 30, "ss_9811_980_2_tpl1_" + DAY);
		String sign = "D_9812_【测试】_980_" + DAY + "_abc";
		seed("sign_saes2", 60, sign);
		// The content key is read during extraction and must be gone after it.
		redis.set(sign + "_content", "【测试】你好");
		String day6 = DATE20.format(DateTimeFormatter.ofPattern("yyMMdd"));
		seed("inter_sp_sum", 30, "ss_9740_" + day6);
		seed("again_errcode_sum", 30, "againCode_9741_" + day6 + "_974_【测试】_UNDELIV");
		seed("provc_aim_sum", 30, "af_9742_974_1_广东_" + day6);
		seed("city_sum", 30, "as_9743_974_广州_" + day6);
		seed("sp_day_sum", 30, "sps_9744_" + day6);
		seed("sp_mms_sum", 30, "ss_9745_" + day6);
		// 旧格式(无 intertype)的通道字段, 两个时间片各一次
		String paOlder = String.valueOf(Long.parseLong(PNOW.get("pa_day_sum")) - 30);
		// 3 in each slice, so the single row ends at 6 with intertype 0.
		redis.hincrBy("pa_day_sum_" + PNOW.get("pa_day_sum"), "ss_974_" + DAY + "_9746_广东_2", 3);
		redis.hset("pa_day_sum_flag", paOlder, "0");
		redis.hincrBy("pa_day_sum_" + paOlder, "ss_974_" + DAY + "_9746_广东_2", 3);
		// 9710-9739: 同一 sp/日 已有的行, 再来 spid 带尾逗号、缺 otype、缺 modeid、六位统计日的计数
		for (String t : new String[] { "aim_sp_summary", "sms_sp_delay_day", "inter_sms_sp_delay_ratio", "sms_errcode_summary" }) {
			sql("delete from " + t + " where spid between 9710 and 9739");
		}
		sql("delete from sms_phonepool_summary where phone like '139987100%'");
		// Existing rows start at 3. The seeded 3 brings them to the expected 6.
		sql("insert into sms_sp_delay_day(createtime,spid,arrive_succ) values(?,'9710',3)", DAY);
		sql("insert into inter_sms_sp_delay_ratio(createtime,spid,channelid,arrive_succ) values(str_to_date(?,'%Y%m%d%H%i'),'9710','971',3)", DAY + "1230");
		sql("insert into sms_errcode_summary(stat_time,spid,errcode,channelid,sign,allnumber,province) values(?,'9710','UNDELIV','971','【测试】',3,'广东')", DAY);
		sql("insert into sms_phonepool_summary(stat_time,phone,city,otype,succ) values(?,'13998710002','杭州','2',3)", "20" + DAY1);
		// Both fields lack modeid and land on one row as succ 3 and fail 3.
		seed("aim_sp_sum", 30, "ss_9710_" + DAY + "__1", "sf_9710_" + DAY + "__1");
		// A trailing comma on spid still matches the row for 9710: ten_less 3, arrive_succ 3 + 3 =
		// 6.
		seed("deley_sp_sum", 30, "as_10_9710,_" + DAY);
		seed("inter_deley_sum", 30, "as_10_9710,_971_" + DAY + "1230");
		seed("sp_errcode_sum", 30, "allnumber_9710_" + DAY + "_971_【测试】_广东_UNDELIV");
		// 13998710001 has no row and ends at 3. 13998710002 has a row with 3 and ends at 6. Both
		// use 20 + DAY1 as their date.
		seed("phonepool_sum", 30, "ss_13998710001_杭州_2_" + DAY1, "ss_13998710002_杭州_2_" + DAY1);
		// 各线程自己的重试队列(入库失败时写入的记录格式)
		redis.del("provc_mms_sum_retry", "null_check_sum_retry", "inter_deley_sum_retry");
		// The retry queues are emptied first, so each holds only the one record pushed here.
		redis.lpush("provc_mms_sum_retry", "{\"SPID\":\"9813\",\"CHANNELID\":\"980\",\"OTYPE\":\"2\",\"PROVINCE\":\"广东\",\"STAT_TIME\":\"" + DAY + "\",\"ARRIVE_SUCC\":\"20\"}");
		redis.lpush("null_check_sum_retry", "{\"SPID\":\"9814\",\"MONITORTIME\":\"2024-01-15 12:30:00\",\"SUPPLIER\":\"a_b\",\"SUCCESS\":\"5\",\"SUMMARYTYPE\":\"1\"}");
		redis.lpush("inter_deley_sum_retry", "{\"SPID\":\"9815\",\"CHANNELID\":\"980\",\"STAT_TIME\":\"" + DAY + "1230\",\"ARRIVE_SUCCESS\":\"7\"}");
		RedisMain.main(new String[0]);
	}

	@AfterClass
	public static void clean() throws Exception {
		sql("delete from sms_phonepool where phone=?", PHONE);
		sql("delete from sms_send_channel_info where id=980");
		sql("delete from sms_send_channel_info where id=982");
		sql("delete from channel_price where channelid=982");
		sql("delete from sms_api_sn_new where spid between '9820' and '9849'");
		try (Jedis j = jedis(0)) {
			j.del("cmpp_reply_9810", "cmpp_reply_9820", "cmpp_reply_9821");
		}
	}

	@Test
	public void signSummary() throws Exception {
		done("signc_sum", "select submit_succ from sms_sp_sign_summary where spid=9700 and channelid=970 and otype=1 and sign='【测试】' and stat_time=?", "3", DAY);
		assertEquals(0L, (long) redis.llen("signc_sum_indb"));
	}

	// 801 个字段: 入库队列超过 800 条, 由多个 worker 入库, 也先取母版签名, 签名里的下划线不使字段错位
	@Test
	public void signSummaryByWorkersKeepsSignWithUnderscore() throws Exception {
		// signc_sum uses a 60-second interval, so this slice is one interval before the seeded
		// one.
		String older = String.valueOf(Long.parseLong(PNOW.get("signc_sum")) - 60);
		// 800 fields plus the one below makes 801, past the 800-entry threshold.
		for (int i = 0; i < 800; i++) {
			redis.hincrBy("signc_sum_" + older, "ss_9851_985_1_【签" + i + "】_" + DAY, 1);
		}
		redis.hincrBy("signc_sum_" + older, "ss_9850_985_1_【云_测】_" + DAY, 3);
		redis.hset("signc_sum_flag", older, "0");
		String select = "select submit_succ from sms_sp_sign_summary where spid=9850 and channelid=985 and otype=1 and sign='【云_测】' and stat_time=?";
		// 等这一轮全部入库, 别的用例看到的入库队列是空的
		assertTrue(await(200, () -> !redis.hexists("signc_sum_flag", older) && redis.llen("signc_sum_indb") == 0));
		// A worker may still be writing after the queue drains, so the row gets its own short
		// wait.
		assertTrue(await(5, () -> !query(select, DAY).isEmpty()));
		assertEquals("3", String.valueOf(query(select, DAY).get(0).get("submit_succ")));
	}

	@Test
	public void citySummary() throws Exception {
		done("city_sum", "select arrive_succ from sms_sp_city_summary where spid=9702 and channelid=970 and city='广州' and stat_time=?", "3", DAY);
		succFile("citysum/citysum_succ_");
	}

	@Test
	public void spSummarySkipsShortField() throws Exception {
		done("sp_sum", "select succ from sms_sp_summary where spid=9703 and stat_time=?", "3", DAY);
		succFile("spsum/spsum_succ_");
	}

	@Test
	public void aimSpSummary() throws Exception {
		done("aim_sp_sum", "select show_succ from aim_sp_summary where spid=9704 and modeid='88' and otype=1 and stat_time=?", "3", DAY);
		succFile("aimsum/aimsum_succ_");
	}

	// 缺 modeid 的两个计数汇总到同一行
	@Test
	public void aimSpSummaryWithoutModeId() throws Exception {
		done("aim_sp_sum", "select concat_ws(',',succ,fail) from aim_sp_summary where spid=9710 and stat_time=?", "3,3", DAY);
	}

	@Test
	public void spDaySummary() throws Exception {
		done("sp_day_sum", "select succ_phone from sms_sp_day_summary where spid=9705 and stat_time=?", "3", DAY);
		succFile("spdaysum/spdaysum_succ_");
	}

	@Test
	public void spDelaySummary() throws Exception {
		done("deley_sp_sum", "select concat_ws(',',ten_less,arrive_succ) from sms_sp_delay_day where spid=9706 and createtime=?", "3,3", DAY);
	}

	// spid 带尾逗号的计数加到该 sp 已有的行
	@Test
	public void delayOfSpidWithTrailingComma() throws Exception {
		done("deley_sp_sum", "select concat_ws(',',ten_less,arrive_succ) from sms_sp_delay_day where spid=9710 and createtime=?", "3,6", DAY);
		done("inter_deley_sum", "select concat_ws(',',ten_less,arrive_succ) from inter_sms_sp_delay_ratio where spid=9710 and channelid=971 and createtime=str_to_date(?,'%Y%m%d%H%i')", "3,6", DAY + "1230");
	}

	// 与省份汇总同一 sp/通道/类型/省份/日: 省份行 id 已缓存后再汇总, 仍写入自己的表和行
	@Test
	public void aimProvinceSummaryBesideProvince() throws Exception {
		String province = "select concat_ws(',',submit_fail,arrive_fail) from sms_sp_province_summary where spid=9701 and channelid=970 and otype=1 and province='广东' and stat_time=?";
		done("provc_sum", province, "6,0", DAY);
		seed("provc_aim_sum", 30, "af_9701_970_1_广东_" + DAY);
		done("provc_aim_sum", "select arrive_fail from aim_sp_province_summary where spid=9701 and channelid=970 and otype=1 and province='广东' and stat_time=?", "3", DAY);
		// Checked again after the aim summary: the province row must still read "6,0".
		done("provc_sum", province, "6,0", DAY);
	}

	@Test
	public void interSpSummary() throws Exception {
		done("inter_sp_sum", "select succ from inter_sp_summary where spid=9708 and stat_time=?", "3", DAY);
		succFile("interspsum/spsum_succ_");
	}

	@Test
	public void countrySummary() throws Exception {
		done("country_sum", "select submit_succ from inter_sp_country_summary where spid=9709 and channelid=970 and country_code='US' and stat_time=?", "3", DAY);
		succFile("countrysum/countrysum_succ_");
	}

	@Test
	public void mmsSpSummary() throws Exception {
		done("sp_mms_sum", "select succ from mms_sp_summary where spid=9800 and stat_time=?", "3", DAY);
	}

	@Test
	public void mmsProvinceSummary() throws Exception {
		done("provc_mms_sum", "select arrive_succ from mms_sp_province_summary where spid=9801 and channelid=980 and otype=2 and province='广东' and stat_time=?", "3", DAY);
	}

	@Test
	public void nullMobileCheckSummary() throws Exception {
		done("null_check_sum", "select concat_ws(',',supplier,success,summary_type) from sms_null_mobile_check_summary where spid=9802", "a_b,3,1");
	}

	@Test
	public void phonePoolSummaryTakesCityFromPhonePool() throws Exception {
		done("phonepool_sum", "select concat_ws(',',city,otype,succ) from sms_phonepool_summary where phone=? and stat_time=?", "杭州,2,3", PHONE, DAY);
	}

	// 六位统计日: 新行与已有行都按补全后的日期入库
	@Test
	public void phonePoolSummaryOfSixDigitDay() throws Exception {
		done("phonepool_sum", "select succ from sms_phonepool_summary where phone='13998710001' and stat_time=str_to_date(?,'%Y%m%d')", "3", "20" + DAY1);
		done("phonepool_sum", "select succ from sms_phonepool_summary where phone='13998710002' and stat_time=str_to_date(?,'%Y%m%d')", "6", "20" + DAY1);
	}

	@Test
	public void interDelaySummary() throws Exception {
		done("inter_deley_sum", "select concat_ws(',',ten_less,arrive_succ) from inter_sms_sp_delay_ratio where spid=9803 and channelid=980 and createtime=str_to_date(?,'%Y%m%d%H%i')", "3,3", DAY + "1230");
	}

	// 重试队列的记录只由其所属线程入库, 不被相邻线程取走
	@Test
	public void retryRecordsStayWithTheirThread() throws Exception {
		// All three queues must drain before the rows are checked.
		assertTrue(await(90, () -> redis.llen("provc_mms_sum_retry") + redis.llen("null_check_sum_retry") + redis.llen("inter_deley_sum_retry") == 0));
		assertEquals("20", String.valueOf(query("select arrive_succ from mms_sp_province_summary where spid=9813").get(0).get("arrive_succ")));
		assertEquals("5", String.valueOf(query("select success from sms_null_mobile_check_summary where spid=9814").get(0).get("success")));
		assertEquals("7", String.valueOf(query("select arrive_succ from inter_sms_sp_delay_ratio where spid=9815").get(0).get("arrive_succ")));
		// The provc_mms and inter_deley records must not land in a neighbouring thread's table.
		assertTrue(query("select 1 from sms_null_mobile_check_summary where spid=9813").isEmpty());
		assertTrue(query("select 1 from sms_sp_delay_ratio where spid=9815").isEmpty());
	}

	@Test
	public void channelSummaryWithChannelPrice() throws Exception {
		done("pa_day_sum", "select concat_ws(',',submitresp_succ,price,province,otype,intertype) from pa_day_count where sp_id=9804 and channelid=980 and total_time=?", "3,0.045,广东,2,1", DAY);
	}

	// 通道只配了联通价: 移动的价格未配, 不按 0 计
	@Test
	public void channelSummaryWithoutOtypePrice() throws Exception {
		done("pa_day_sum", "select ifnull(price,'null') from pa_day_count where sp_id=9820 and channelid=982 and total_time=?", "null", DAY);
	}

	// 不带省份和运营商类型(入库为 NULL)的行: 后一个时间片查到它并累加, 不另插一行
	@Test
	public void channelSummaryWithoutProvinceAddsToItsRow() throws Exception {
		String older = String.valueOf(Long.parseLong(PNOW.get("pa_day_sum")) - 30);
		// The older slice must be consumed first. Otherwise the row may hold only 3.
		assertTrue(await(90, () -> !redis.hexists("pa_day_sum_flag", older)));
		done("pa_day_sum", "select concat_ws(',',submitresp_succ,intertype) from pa_day_count where sp_id=9746 and channelid=974 and total_time=?", "6,0", DAY);
	}

	// 2020 年起的六位日期(yyMMdd)补全为 20yyMMdd 入库
	@Test
	public void sixDigitDatesFrom2020() throws Exception {
		String day = DATE20.format(DateTimeFormatter.BASIC_ISO_DATE);
		done("inter_sp_sum", "select succ from inter_sp_summary where spid=9740 and stat_time=?", "3", day);
		done("again_errcode_sum", "select allnumber from sms_resend_errcode_summary where spid=9741 and channelid=974 and stat_time=?", "3", day);
		done("provc_aim_sum", "select arrive_fail from aim_sp_province_summary where spid=9742 and channelid=974 and stat_time=?", "3", day);
		done("city_sum", "select arrive_succ from sms_sp_city_summary where spid=9743 and channelid=974 and stat_time=?", "3", day);
		done("sp_day_sum", "select succ_phone from sms_sp_day_summary where spid=9744 and stat_time=?", "3", day);
		done("sp_mms_sum", "select succ from mms_sp_summary where spid=9745 and stat_time=?", "3", day);
	}

	@Test
	public void delaySummaryOfArriveBuckets() throws Exception {
		done("deley_sum", "select concat_ws(',',ten_less,arrive_succ) from sms_sp_delay_ratio where spid=9806 and channelid=980 and createtime=?", "3,3", DAY);
	}

	@Test
	public void errcodeSummarySkipsFieldWithoutProvince() throws Exception {
		done("sp_errcode_sum", "select concat_ws(',',allnumber,sign,province,errcode,otype) from sms_errcode_summary where spid=9807 and channelid=980 and stat_time=?", "3,【测试】,广东,UNDELIV,2", DAY);
		done("again_errcode_sum", "select concat_ws(',',allnumber,sign,errcode) from sms_resend_errcode_summary where spid=9808 and channelid=980 and stat_time=?", "3,【测试】,UNDELIV", DAY);
	}

	// 缺 otype 的字段加到已有行
	@Test
	public void errcodeSummaryWithoutOtype() throws Exception {
		done("sp_errcode_sum", "select allnumber from sms_errcode_summary where spid=9710 and stat_time=?", "6", DAY);
	}

	@Test
	public void mmsTemplateSummary() throws Exception {
		done("tem_mms_sum", "select submit_succ from mms_sp_tem_summary where spid=9811 and channelid=980 and otype=2 and content='tpl1' and stat_time=?", "3", DAY);
	}

	@Test
	public void signAutoExtract() throws Exception {
		done("sign_saes2", "select concat_ws(',',sign,channel_id,type,type_value,send_count,content) from sms_sign_auto_extract where sp_id=9812 and summary_date=?", "【测试】,980,1,abc,3,【测试】你好", DATE.toString());
		assertTrue(!redis.exists("D_9812_【测试】_980_" + DAY + "_abc_content"));
	}

	@Test
	public void cmppReplySync() throws Exception {
		assertTrue(await(30, () -> !query("select 1 from sms_reply_socket where sp_id='9810'").isEmpty()));
		assertEquals("106909801,TD,13998000002", query("select concat_ws(',',callmdn,content,mdn) c from sms_reply_socket where sp_id='9810'").get(0).get("c"));
		assertTrue(query("select 1 from sms_cmpp_reply where sp_id='9810'").isEmpty());
	}

	// 无默认码号的 SP: 码号不以 "null" 开头, 未配联通/电信码号的回复照样入库
	@Test
	public void cmppReplySyncWithoutDefaultCallMdn() throws Exception {
		String sps = " from sms_reply_socket where sp_id in ('9820','9821')";
		assertTrue(await(30, () -> query("select 1" + sps).size() == 4));
		assertEquals("10699820001,10699820002,10659820003,10699820004", query("select group_concat(callmdn order by mdn) c" + sps).get(0).get("c"));
	}

	// 生产者的做法: HSET <x>_flag <pnow> 0, HINCRBY <x>_<pnow> <field> 3; pnow 早一个间隔
	private static void seed(String prefix, int interval, String... fields) {
		// Same rounding as the producer. With interval 60, 1700000015 gives 1699999980 - 60 =
		// 1699999920.
		String pnow = String.valueOf(System.currentTimeMillis() / 1000 / interval * interval - interval);
		PNOW.put(prefix, pnow);
		redis.hset(prefix + "_flag", pnow, "0");
		for (String f : fields) {
			redis.hincrBy(prefix + "_" + pnow, f, 3);
		}
	}

	// 等到恰好一行入库且时间片已删, 再比较该行的值
	private static void done(String prefix, String select, String expected, Object... args) throws Exception {
		String pnow = PNOW.get(prefix);
		// The row can appear before the data key and flag are deleted, so all three are awaited.
		assertTrue(prefix, await(90, () -> !query(select, args).isEmpty() && !redis.exists(prefix + "_" + pnow)
				&& !redis.hexists(prefix + "_flag", pnow)));
		List<Map<String, Object>> rows = query(select, args);
		// A second row means a count was inserted instead of added to the existing row.
		assertEquals(prefix, 1, rows.size());
		assertEquals(prefix, expected, String.valueOf(rows.get(0).values().iterator().next()));
	}

	// summary_path 下按天的 succ 文件里有本次的统计日
	private static void succFile(String name) throws Exception {
		// The file is named by today's date. It must contain the statistics day DAY.
		File f = new File("var/summary/" + name + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".txt");
		assertTrue(f.getPath(), f.exists() && Files.readAllLines(f.toPath()).stream().anyMatch(l -> l.contains(DAY)));
	}
}
