package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 通道返回错误码换通道重发
 * 触发条件: RESULT 非0, 且 通道(CHANNELID)配置了该回执描述(DESC)的重发通道, 重发通道不是原通道。
 * 满足时推送 again_send(AgainSendLogParser 补内容后进 pm_<重发通道>), 返回true, 该回执不再入库统计;
 * 否则返回false, 按正常回执处理。
 * 回执中没有换通道次数字段, 故不检查 getChannelAccessNum 的上限。
 */
public class ReturnCodeReSendHandler {
	private static Logger log = Logger.getLogger(ReturnCodeReSendHandler.class);

	private static String mq_type = SystemMessage.getString("mq_type");

	static {
		// Main 进程中没有启动 ChannelBackCodeHandler, 这里加载配置并启动其每5分钟的重新加载
		ChannelBackCodeHandler.getInstance().start();
	}

	/**
	 * @param record 回执记录(大写key)
	 * @param type 2:回执
	 * @return true 已转重发
	 */
	public static boolean process(Map record, String type) {
		String result = (String) record.get("RESULT");
		String channelId = (String) record.get("CHANNELID");
		String desc = (String) record.get("DESC");
		String taskId = (String) record.get("TASKID");
		String mdn = (String) record.get("MDN");
		if (result == null || "".equals(result) || "0".equals(result) || channelId == null || desc == null
				|| taskId == null || "".equals(taskId) || mdn == null || "".equals(mdn)) {
			return false;
		}
		// The outer key is the original channel, the inner key the receipt description, and the
		// value the resend channel.
		Map<String, String> codeMap = ChannelBackCodeHandler.getBackCodeMap().get(channelId);
		if (codeMap == null) {
			return false;
		}
		String resend_channelId = codeMap.get(desc);
		if (resend_channelId == null || "".equals(resend_channelId) || channelId.equals(resend_channelId)) {
			return false;
		}

		// Same shape as the record ApiReportMainTest.again() builds.
		JSONObject json = new JSONObject();
		// A fresh UUID per call, so every resend is a distinct message.
		json.put("UUID", UUID.randomUUID().toString());
		json.put("resend_channelId", resend_channelId);
		json.put("cId", resend_channelId);
		json.put("spId", record.get("SPID"));
		json.put("taskId", taskId);
		json.put("mdn", mdn);
		json.put("callMdn", record.get("CALLMDN"));
		json.put("size", record.get("SIZES"));
		json.put("source", record.get("SOURCE"));
		json.put("sn", record.get("SN"));
		String msg = json.toJSONString();

		boolean b = false;
		// Any mq_type other than "rocket" falls back to the Redis list again_send in db 0, which
		// always counts as sent.
		if ("rocket".equals(mq_type)) {
			// A failed MQ send returns false, so the receipt is then handled as a normal one.
			b = SendToMQHandler.getInstance().send(msg, "again_send", "again");
		} else {
			JedisUtil.lpush(0, "again_send", msg);
			b = true;
		}
		log.info("type:" + type + ",channelId:" + channelId + ",desc:" + desc + ",resend:" + b + "," + msg);
		return b;
	}
}
