package cn.com.talrolor.channel.main;

import static cn.com.talrolor.JobTestSupport.await;
import static cn.com.talrolor.JobTestSupport.lines;
import static cn.com.talrolor.JobTestSupport.publish;
import static cn.com.talrolor.JobTestSupport.query;
import static cn.com.talrolor.JobTestSupport.sql;
import static cn.com.talrolor.JobTestSupport.syncFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main 的其余主题: alarm_log, sms_reply, updateBlackPhone, updateTaskStatus, sms_channel_speed
 * 种子数据用 SP 9200-9299, 通道 920-929, 号码 1390000xxxx
 */
public class MainOtherTopicsTest {

	/**
	 * Each run gets a unique prefix. cleanup() deletes ALARM_LOG rows whose content starts with
	 * "t5b".
	 */
	private static final String STAMP = "t5b" + System.currentTimeMillis();
	private static final String MAIL = STAMP + "@127.0.0.1";

	@BeforeClass
	public static void start() throws Exception {
		// 接入号文件: 第2行移动; 企业,码号,通道
		syncFile("channel_access_num/access_num", "", "10692923", "");
		// Each line is enterprise,access number,channel. 9151 and 9152 share 10692915 on channel
		// 915, which gives the several-SP match tested below.
		syncFile("sp_word_channel_accessnum/sp_accessnum", "9201,10692922,922", "9151,10692915,915", "9152,10692915,915");
		// Both files are synced before main starts. The database seeds are written afterwards, so
		// the tests await their effects.
		Main.main(new String[0]);
		cleanup();
		sql("insert into alarm_sms(phone) values('13900009200')");
		sql("insert into alarm_email values('alarm@127.0.0.1','127.0.0.1','pw','通道告警',?)", MAIL);
		// 920 has no SP. 921 is bound to 9201, which is the channel-bound match in
		// replyIsRecordedAnsweredAndBlacklisted.
		sql("insert into sms_send_channel_info(id,succ_rate_status,sp_id) values(920,0,null),(921,0,'9201')");
		sql("insert into sms_sp_info(id,status,mobile_num,mobile_suffix,unsubscribe_sms) values(9201,1,'10692921','9201','1')");
		sql("insert into sms_reply_word(sp_id,word) values('9201','TD')");
		// The keyword list is pipe-separated. Each of the three replies uses one of TD, T and N.
		sql("insert into sms_reply_request(sp_id,keyword,content) values('9201','TD|T|N','您已退订')");
		// The row starts at status 1, and updateTaskStatus must change it to 4.
		sql("insert into SMS_SEND_TASK(id,sp_id,status) values(9200000001,'9200',1)");
	}

	@AfterClass
	public static void cleanup() throws Exception {
		sql("delete from alarm_sms where phone='13900009200'");
		sql("delete from alarm_email where send_email='alarm@127.0.0.1'");
		sql("delete from ALARM_LOG where alarm_content like 't5b%'");
		sql("delete from sms_send_channel_info where id between 920 and 929");
		sql("delete from sms_sp_info where id between 9200 and 9299");
		sql("delete from sms_reply_word where sp_id='9201'");
		sql("delete from sms_reply_request where sp_id='9201'");
		sql("delete from SMS_REPLY_RECORD where sp_id='9201'");
		sql("delete from sms_black_object where spid='9201'");
		sql("delete from SMS_SEND_TASK where id=9200000001");
		sql("delete from SMS_CHANNEL_SPEED_MONITOR where channelid='923'");
		// The values are 4-digit strings, so this string range selects the same ids as 9150..9199.
		sql("delete from SMS_SUBMIT where sp_id between '9150' and '9199'");
		sql("delete from SMS_REPLY_RECORD where sp_id between '9150' and '9199'");
	}

	@Test
	public void alarmSendsSmsAndMailAndStatusUpdatesChannel() throws Exception {
		String content = STAMP + "通道920到达率低";
		publish("alarm_log", "{\"msgType\":\"1\",\"alarmType\":\"1\",\"alarmObjectType\":\"1,2\",\"alarmContent\":\"" + content + "\"}");
		publish("alarm_log", "{\"msgType\":\"0\",\"dbColName\":\"succ_rate_status\",\"channelId\":\"920\",\"status\":\"1\"}");
		// alarmObjectType "1,2" yields two rows for one alarm: one SMS row and one mail row.
		assertTrue("ALARM_LOG sms+mail", await(60, () -> query("select 1 from ALARM_LOG where alarm_content=?", content).size() == 2));
		assertEquals(1, query("select 1 from ALARM_LOG where alarm_content=? and alarm_object_type='1' and alarm_object like '%13900009200%'", content).size());
		assertEquals(1, query("select 1 from ALARM_LOG where alarm_content=? and alarm_object_type='2' and alarm_object like ?", content, "%" + MAIL + "%").size());
		assertTrue("sms gateway", logHas("var/stubs/http.log", "POST /sms/send", "MessageContent=" + content, "13900009200"));
		assertTrue("mail", logHas("var/stubs/smtp.log", "to=[<" + MAIL + ">]"));
		assertTrue("channel status", await(30, () -> "1".equals(String.valueOf(
				query("select succ_rate_status s from sms_send_channel_info where id=920").get(0).get("s")))));
	}

	@Test
	public void alarmSmsGoesToTheNumbersItCarries() throws Exception {
		String content = STAMP + "接口9150告警";
		publish("alarm_log", "{\"msgType\":\"1\",\"alarmType\":\"1\",\"alarmObjectType\":\"1\",\"alarmContent\":\"" + content
				+ "\",\"alarmMdn\":\"13998150001\"}");
		assertTrue(await(60, () -> !query("select 1 from ALARM_LOG where alarm_content=? and alarm_object='13998150001'", content).isEmpty()));
		assertTrue(logHas("var/stubs/http.log", "POST /sms/send", "MessageContent=" + content, "UserNumber=13998150001"));
	}

	/** 子通道接入号文件匹配到两个企业: 取其中最近给该号码发过的, 不取集合外的 */
	@Test
	public void replyMatchingSeveralSpsTakesTheOneThatSentLast() throws Exception {
		// 9153 sent last but is not in the access-number set for 915. The expected SP is 9152,
		// which sent a day earlier.
		sql("insert into SMS_SUBMIT(sp_id,mdn,callmdn,channelid,create_time) values('9153','13998150002','1069291501','915',now()),"
				+ "('9152','13998150002','1069291501','915',now()-interval 1 day)");
		reply("1069291501", "13998150002", "你好", "915");
		assertTrue(await(60, () -> !query("select 1 from SMS_REPLY_RECORD where mobile='13998150002'").isEmpty()));
		assertEquals("9152", query("select sp_id from SMS_REPLY_RECORD where mobile='13998150002'").get(0).get("sp_id"));
	}

	/** 三种匹配企业的方式: 通道绑定的企业(敏感词进黑名单), 子通道接入号文件(N 退订), 通道接入号+企业后缀(T 退订) */
	@Test
	public void replyIsRecordedAnsweredAndBlacklisted() throws Exception {
		reply("106929219201" + "5", "13900009201", "TD", "921");
		reply("10692922" + "66", "13900009202", "N", "922");
		reply("10692923" + "9201" + "7", "13900009203", "T", "923");
		// Each entry is mdn/subport. The mdn has 11 digits, so substring(12) is the subport, e.g.
		// "13900009201/5" gives "5", and "13900009202/" gives "".
		String[] expect = {"13900009201/5", "13900009202/", "13900009203/7"};
		for (String e : expect) {
			String mdn = e.split("/")[0];
			assertTrue("reply record " + e, await(60, () -> !query("select 1 from SMS_REPLY_RECORD where sp_id='9201' and mobile=? and subport=?",
					mdn, e.substring(12)).isEmpty()));
			assertTrue("black " + mdn, await(10, () -> !query("select 1 from sms_black_object where spid='9201' and mdn=?", mdn).isEmpty()));
			assertTrue("auto reply " + mdn, await(10, () -> logHas("var/stubs/http.log", "POST /reply/send", "spId=9201", "mobiles=" + mdn, "content=您已退订")));
		}
	}

	@Test
	public void replyThatIsNotJsonGoesToFailFile() throws Exception {
		// The JSON is left unterminated on purpose. The STAMP makes the line unique in the fail
		// file.
		String bad = "{\"callMdn\":" + STAMP;
		publish("sms_reply", bad);
		assertTrue(await(60, () -> logHas("var/fail/reply", bad)));
	}

	@Test
	public void blackPhoneInsertedAndDeletedInMongo() throws Exception {
		// Collection b1 stores the spid in field "s" and the mdn in field "m".
		MongoClient mongo = new MongoClient("127.0.0.1", 27017);
		DBCollection b1 = mongo.getDB("sms").getCollection("b1");
		BasicDBObject doc = new BasicDBObject("s", "9204").append("m", "13900009204");
		publish("updateBlackPhone", "{\"opt\":\"insert\",\"spid\":\"9204\",\"mdn\":\"13900009204\",\"type\":\"1\"}");
		assertTrue("inserted", await(60, () -> b1.count(doc) == 1));
		publish("updateBlackPhone", "{\"opt\":\"del\",\"spid\":\"9204\",\"mdn\":\"13900009204\",\"type\":\"1\"}");
		assertTrue("deleted", await(60, () -> b1.count(doc) == 0));
		mongo.close();
	}

	@Test
	public void taskStatusSetTo4() throws Exception {
		publish("updateTaskStatus", "9200000001");
		assertTrue(await(60, () -> "4".equals(String.valueOf(query("select status from SMS_SEND_TASK where id=9200000001").get(0).get("status")))));
	}

	@Test
	public void channelSpeedStored() throws Exception {
		// The message format is speed_<channel>_<epoch seconds>_<speed>. createtime and
		// monitortime are both formatted from that same second.
		long sec = System.currentTimeMillis() / 1000;
		publish("sms_channel_speed", "speed_923_" + sec + "_150");
		assertTrue(await(60, () -> !query("select 1 from SMS_CHANNEL_SPEED_MONITOR where channelid='923' and type='0' and speed=150"
				+ " and createtime=? and monitortime=?", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sec * 1000)),
				new SimpleDateFormat("HH:mm:ss").format(new Date(sec * 1000))).isEmpty()));
	}

	private static void reply(String callMdn, String mdn, String message, String channelId) throws Exception {
		publish("sms_reply", "{\"callMdn\":\"" + callMdn + "\",\"mdn\":\"" + mdn + "\",\"message\":\"" + message
				+ "\",\"replyTime\":\"2024-01-15 12:30:00\",\"prefix\":\"\",\"channelId\":\"" + channelId + "\"}");
	}

	// 文件(或目录下任一文件)中有一行含全部片段
	private static boolean logHas(String path, String... parts) throws Exception {
		return !lines(path, parts).isEmpty();
	}
}
