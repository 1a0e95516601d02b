/*
 * Stores submit records that await a report. Each line is parsed into a field map, checked for a
 * usable SPID, deduplicated through a Redis counter and saved via SmsSubmitNoReportDAO.process. A
 * failed save deletes the dedup key, so a later copy of the line is processed again, and writes
 * the raw line to the submit-fail file; exceptions also write the line there.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSubmitNoReportDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SubmitNoReportLogParser extends LogParser {

	private static Logger logger = Logger.getLogger(SubmitNoReportLogParser.class);

	private static String submit_fail_path = SystemMessage.getString("submit_fail_noreport_path");

	private FileIntervalWriter writer = new FileIntervalWriter(submit_fail_path, "submit_fail_noreport_");

	// 去重缓存时长(分钟)
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);

	private static String repeat_path = SystemMessage.getString("repeat_path");

	private FileIntervalWriter repeat_writer = new FileIntervalWriter(repeat_path, "submit_repeat_");

	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();

			Map obj = parse(msg);

			String spId = (String) obj.get("SPID");
			if (spId == null || "".equals(spId) || "null".equals(spId)) {
				logger.warn("process line " + msg + " spid in null");
				return;
			}
			// 保存前redis 判断是否已保存过
			StringBuilder sb = new StringBuilder();
			// The dedup key combines TASKID, MDN, NUM and MESSAGEID, so t1, 138, 1 and m9 give
			// "u_t1_138_1_m9".
			sb.append("u_").append((String) obj.get("TASKID")).append("_").append((String) obj.get("MDN")).append("_")
					.append((String) obj.get("NUM")).append("_").append((String) obj.get("MESSAGEID"));

			String msgId = sb.toString();
			// rece jedis 取出来的值是从0 开始的 给他加1 获取新的值
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM, msgId);
			// The expiry is reset on every sighting; with the default of 60 minutes this is 60 *
			// 60 = 3600, counted from the latest copy.
			JedisUtil.expire(REDIS_MSGID_DATABASE_NUM, msgId, repeat_cache_time * 60);
			if (flag > 1) {
				logger.info(msgId + " is repeat");
				return;
			}

			int result = processLine(obj, msg);
			if (result != 0) {
				if (result == 2) {
					return;
				}
				// The key is deleted before the fail record is written, so a resend of the same
				// line passes the repeat check.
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

	/**
	 * Returns 0 when the DAO reports success or the map is null or empty, and 1 when the DAO
	 * returns false or throws.
	 */
	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsSubmitNoReportDAO submitDbHandler = new SmsSubmitNoReportDAO();
				// 保存提交给数据
				boolean b = submitDbHandler.process(record);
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
