/*
 * Handles JSON lines that carry a UUID. Blank or literal "null" UUIDs are skipped, repeats within
 * the cache window are dropped through a Redis counter, and the rest go to processLine. A nonzero
 * result clears the dedup key and writes the line to the UUID-fail file, and so does any exception
 * during handling.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpdateApiTaskLogParser extends LogParser {

	private static Logger logger = Logger.getLogger(UpdateApiTaskLogParser.class);

	private static String uuid_fail_path = SystemMessage.getString("uuid_fail_path");

	private FileIntervalWriter writer = new FileIntervalWriter(uuid_fail_path, "uuid_fail_");

	// 去重缓存时长(分钟)
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);

	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();

			// fastjson's JSONObject implements Map, so the parsed line feeds processLine directly;
			// malformed JSON throws and lands in the catch below.
			Map obj = JSONObject.parseObject(msg);

			String uuid = (String) obj.get("UUID");
			if (uuid == null || "".equals(uuid) || "null".equals(uuid)) {
				logger.warn("process line " + msg + " uuid in null");
				return;
			}
			// 保存前redis 判断是否已保存过
			StringBuilder sb = new StringBuilder();
			// The key is "ud" followed by the UUID, so UUID abc gives "udabc".
			sb.append("ud").append(uuid);

			String msgId = sb.toString();
			// rece jedis 取出来的值是从0 开始的 给他加1 获取新的值
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM, msgId);
			JedisUtil.expire(REDIS_MSGID_DATABASE_NUM, msgId, repeat_cache_time * 60);
			// The first sighting yields 1 and proceeds, while any later copy before expiry counts
			// above 1 and is dropped.
			if (flag > 1) {
				logger.info(msgId + " is repeat");
				return;
			}
			long s = System.currentTimeMillis();
			int result = processLine(obj, msg);
			// Only the processLine call is timed here; the final log line measures from begin and
			// so includes the Redis round trips.
			long e = System.currentTimeMillis() - s;
			logger.info("process line " + msg + " (" + e + "ms)");
			if (result != 0) {
				JedisUtil.del(REDIS_MSGID_DATABASE_NUM, new String[]{msgId});
				writer.writeRecord(msg);
				return;
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
			writer.writeRecord(msg);
		}
	}

	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				this.parseMsg(msg);
			}
		}
	}

	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				boolean b = true;
				if (b) {
					result = 0;
				} else {
					result = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}

	@Override
	public void parseMsg(String msg, long diff) {
		this.parseMsg(msg);

	}
}
