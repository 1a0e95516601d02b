/*
 * Copies yesterday's per-SP receipt-fetch counts from a Redis hash into SmsSpGetReportDAO, one
 * record per SP, then deletes the hash from seven days earlier. Quartz calls execute, which calls
 * stat().
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpGetReportDAO;
import cn.com.talrolor.util.JedisUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 按SP汇总前一天的回执获取数量
 *
 */
public class StatSpGetReportNumJob implements Job {
	private static Logger logger = Logger.getLogger(StatSpGetReportNumJob.class);
	/**
	 * Keys here use yyyyMMdd, which differs from the dashed yyyy-MM-dd used for the channel keys.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMdd");

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		stat();
	}

	public void stat() {
		try {
			logger.info("execute job start===========");
			String sendtime = fdf.format(new Date(System.currentTimeMillis() - 86400000L));
			String time_7_day_ago = fdf.format(new Date(System.currentTimeMillis() - 86400000L * 7));
			String key = "report_log_" + sendtime;
			Map<String, String> map = JedisUtil.hgetAll(key);
			if (map != null && map.size() > 0) {
				logger.info("map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					long begin = System.currentTimeMillis();
					String spId = it.next();
					// Each hash field is an spId, and its value is passed on unchanged as
					// REPORT_NUM.
					String value = map.get(spId);
					logger.info("spId:" + spId + ",value:" + value);
					SmsSpGetReportDAO handler = new SmsSpGetReportDAO();
					Map<String, String> record = new HashMap<>();
					record.put("STAT_TIME", sendtime);
					record.put("SPID", spId);
					record.put("REPORT_NUM", value);
					boolean b = handler.process(record);
					// Only failed writes are logged. A thrown exception ends the loop and skips
					// the delete below.
					if (!b) {
						long duration = System.currentTimeMillis() - begin;
						logger.info(b + ":process line " + record + " (" + duration + "ms)");
					}
				}
			}
			//删除七天之前的key信息
			key = "report_log_" + time_7_day_ago;
			JedisUtil.delObject(key);
		} catch (Exception e) {
			logger.warn(e);
		}
		logger.info("execute job end=============");
	}
}
