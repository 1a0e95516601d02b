package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 需要: MariaDB(含 sms_return_code_resend 表), Redis 127.0.0.1:6379
 */
public class ReturnCodeReSendHandlerTest {

	@BeforeClass
	public static void seed() throws Exception {
		DbUtil.configure();
		sql("delete from sms_return_code_resend where channel_id='9901'");
		sql("insert into sms_return_code_resend(channel_id,errcode,resend_channel_id,access_num) values('9901','MK:0001','9902',1)");
		// Called after the insert, so the seeded 9901/MK:0001 to 9902 row already exists when it
		// runs.
		ChannelBackCodeHandler.getInstance().process();
		// 走 Redis 队列以便检查 again_send 内容
		Field f = ReturnCodeReSendHandler.class.getDeclaredField("mq_type");
		f.setAccessible(true);
		// mq_type is static, so this switch to Redis lasts for every later test in this JVM.
		f.set(null, "redis");
	}

	@AfterClass
	public static void clean() throws Exception {
		sql("delete from sms_return_code_resend where channel_id='9901'");
	}

	private static void sql(String s) throws Exception {
		Connection conn = DbUtil.getConnection();
		try {
			conn.createStatement().executeUpdate(s);
		} finally {
			conn.close();
		}
	}

	private static Map report(String result, String desc) {
		Map m = new HashMap();
		m.put("SPID", "100");
		m.put("TASKID", "2401151230000001");
		m.put("MDN", "13800138000");
		m.put("CALLMDN", "1069001");
		m.put("CHANNELID", "9901");
		m.put("RESULT", result);
		m.put("DESC", desc);
		return m;
	}

	/** 配置了的通道+错误码: 转重发, again_send 带重发通道 */
	@Test
	public void configuredFailureIsResent() throws Exception {
		assertTrue(ReturnCodeReSendHandler.process(report("1", "MK:0001"), "2"));
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		try {
			JSONObject json = JSONObject.parseObject(jedis.lpop("again_send"));
			assertEquals("9902", json.getString("resend_channelId"));
			assertEquals("13800138000", json.getString("mdn"));
			assertEquals("2401151230000001", json.getString("taskId"));
		} finally {
			jedis.close();
		}
	}

	/** 成功回执或未配置的错误码不重发 */
	@Test
	public void successOrUnconfiguredCodeNotResent() {
		// MK:0001 is configured for 9901, but RESULT "0" is still not resent. Only the failing
		// result "1" triggers a resend.
		assertFalse(ReturnCodeReSendHandler.process(report("0", "MK:0001"), "2"));
		// A failing result with a code that has no row for 9901 is not resent.
		assertFalse(ReturnCodeReSendHandler.process(report("1", "UNDELIV"), "2"));
	}
}
