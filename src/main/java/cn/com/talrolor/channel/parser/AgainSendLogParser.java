/*
 * Resends messages. Each JSON message is deduplicated by its UUID through a Redis counter, its
 * content is looked up in the database, and the record is pushed onto the Redis list of the
 * channel named in resend_channelId. parseMsg pauses for a configured delay before every message.
 * The batch method and the diff overload both delegate to it.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.ReturnCodeResendDAO;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.log4j.Logger;

public class AgainSendLogParser extends LogParser {

	private static Logger logger = Logger.getLogger(AgainSendLogParser.class);
	
	/**
	 * Minutes; the value is multiplied by 60 for expire, so the default of 60 becomes 3600
	 * seconds.
	 */
	private static Integer repeat_cache_time = SystemMessage
			.getInteger("repeat_cache_time", 60); // 相同uuid的缓存时间(单位:分钟)
	private static Integer again_send_sleep_time = SystemMessage
			.getInteger("again_send_sleep_time", 50); // 处理前暂停时间(单位:毫秒)
	
	@Override
	public void parseMsg(String msg) {
		
		try {
			// The pause comes before parsing, so duplicates and bad messages also wait. With the
			// default of 50 ms, a batch of 100 messages takes at least 5 seconds.
			Thread.sleep(again_send_sleep_time);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		try {

			long begin = System.currentTimeMillis();

			JSONObject obj = JSONObject.parseObject(msg);
			String uuid = (String) obj.get("UUID");
			
			// A missing UUID, an empty one or the literal text "null" drops the message with only
			// a warning.
			if (uuid == null || "".equals(uuid) || "null".equals(uuid)) {
				logger.warn("process line " + msg + " uuid in null");
				return;
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("uuid_").append(uuid);
			String msgId = sb.toString();
			
			//增加相同的uuid判断
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM,
					msgId);
			// incr returns 1 the first time a key is seen, and the expiry is renewed on every
			// sighting. A UUID that reappears every 30 minutes with the default setting therefore
			// never expires and stays rejected.
			JedisUtil.expire(REDIS_MSGID_DATABASE_NUM, msgId,
					repeat_cache_time * 60);
			if (flag > 1 ){
				logger.info(msgId + " is repeat");
				return;
			}
			
			//正常情况
			int result = processLine(obj, msg);
			long duration = System.currentTimeMillis() - begin;
			logger.info("result:" + result + ",process line " + msg + " ("
					+ duration + "ms)");

		} catch (Exception e) {
			logger.error(msg+"_" + e.getMessage(), e);
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	public int processLine(JSONObject record , String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {

				ReturnCodeResendDAO dao = new ReturnCodeResendDAO();
				String mdn = (String)record.get("mdn");
				String taskId = (String)record.get("taskId");
				// Content stored for this task and number is tried first; if it is null or empty,
				// the task-level content is used instead.
				String content = dao.getSubmitContent(taskId ,mdn);
				if (content == null || "".equals(content)) { //content为空时再按任务获取内容
					content = dao.getTaskContent(taskId);
				}
				// Without content, nothing is pushed and the result is 1.
				if (content == null || "".equals(content) ) {
					result =1;
				}else {
					result =0;
					String resend_channelId = (String)record.get("resend_channelId");
					// resend_channelId and UUID are removed so the pushed JSON holds only the
					// remaining fields plus content. The channel id selects the list key, for
					// example channel 12 gives "pm_12".
					record.remove("resend_channelId");
					record.remove("UUID");
					record.put("content", content);

					long begin = System.currentTimeMillis();
					logger.info(resend_channelId + ",START lpush:"
							+ record);
					Long queue_size = JedisUtil.lpush(Constants.CHANNEL_QUEUE_INDEX,  "pm_" + resend_channelId,new String[]{record.toJSONString()});
					logger.info(resend_channelId + ",len:"
							+ queue_size + ",lpush:" + record + "("
							+ (System.currentTimeMillis() - begin)
							+ "ms)");
				}
			}
		} catch (Exception e) {
			// Any exception, from the DAO or from Redis, turns into result 1 and a warning.
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}

}
