/*
 * A Quartz job that stores yesterday's send counts per spId and pa_id. It reads channel_<day> for
 * submit counts and channel_alarm_<day> for arrive counts, grouping each as spId, then pa_id, then
 * StatBean. For every pair in the arrive hash it writes one record through SmsSpSendNumDAO,
 * combining the submit counts of the first hash with the arrive counts of the second. Afterwards
 * it deletes the channel_alarm_ hash dated seven days back.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.BaseDAO;
import cn.com.talrolor.channel.dao.SmsSpSendNumDAO;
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

public class StatSpAlarmNumJob implements Job {

	private static Logger logger = Logger.getLogger(StatSpAlarmNumJob.class);

	/**
	 * FastDateFormat is thread-safe, so one shared static instance can serve concurrent job runs.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");

	public void execute(JobExecutionContext context) throws JobExecutionException {
		stat();
	}

	public void stat() {
		// Yesterday is now minus 24 hours, formatted as yyyy-MM-dd in the default time zone.
		String yesterday = fdf.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
		stat(yesterday, "channel_alarm_");
	}

	private void stat(String day, String prefix) {
		try {
			logger.info("execute job start===========");
			// 获取7天前的时间
			String time_7_day_ago = fdf.format(new Date(
					System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000));
			Map<String, Map<String, StatBean>> submit_map = getMap(day, "channel_");
			Map<String, Map<String, StatBean>> stat_map = getMap(day, prefix);
			// Only pairs present in the arrive hash are written; pairs found only in the submit
			// hash are ignored. If a pair is missing from the submit hash, bean1 or sub_submit_map
			// is null. The resulting exception ends the run in the catch below, skipping later
			// records and the cleanup delete.
			if (stat_map != null && stat_map.size() > 0) {
				for (Iterator<String> it = stat_map.keySet().iterator(); it.hasNext();) {
					String spId = it.next();
					Map<String, StatBean> sub_map = stat_map.get(spId);
					Map<String, StatBean> sub_submit_map = submit_map.get(spId);
					for (Iterator<String> iter = sub_map.keySet().iterator(); iter.hasNext();) {
						long begin = System.currentTimeMillis();
						String pa_id = iter.next();
						StatBean bean = sub_map.get(pa_id);
						BaseDAO handler = new SmsSpSendNumDAO();
						Map<String, String> record = new HashMap<String, String>();
						record.put("STAT_TIME", day);
						record.put("PA_ID", pa_id);
						record.put("SPID", spId);
						StatBean bean1 = sub_submit_map.get(pa_id);
						record.put("SUBMIT_TOTAL", String.valueOf(bean1.getSubmit_total()));
						record.put("SUBMIT_SUCC", String.valueOf(bean1.getSubmit_succ()));
						record.put("SUBMIT_FAIL", String.valueOf(bean1.getSubmit_fail()));
						record.put("ARRIVE_TOTAL", String.valueOf(bean.getArrive_total()));
						record.put("ARRIVE_SUCC", String.valueOf(bean.getArrive_succ()));
						record.put("ARRIVE_FAIL", String.valueOf(bean.getArrive_fail()));
						// Only a false result from the DAO is logged, together with its duration.
						boolean b = handler.process(record);
						if (!b) {
							long duration = System.currentTimeMillis() - begin;
							logger.info(b + ":process line " + record + " (" + duration + "ms)");
						}
					}
				}
			}

			// Removes only the channel_alarm_ hash dated seven days back; channel_ hashes are not
			// deleted here.
			String key = prefix + time_7_day_ago;
			JedisUtil.delObject(key);
		} catch (Exception e) {
			logger.warn(e);
		}
		logger.info("execute job end=============");
	}

	/**
	 * Fields have the form spId_pa_id_..._type. Field 100_7_10_sbmtotal with value 5 sets
	 * submit_total to 5 on the bean for spId 100 and pa_id 7. Fields with fewer than three parts
	 * are skipped and an empty spId is stored as -1. A non-numeric value throws out to the caller,
	 * and an empty or missing hash gives an empty map.
	 */
	private Map<String, Map<String, StatBean>> getMap(String day, String prefix) {
		String key = prefix + day;
		Map<String, String> map = JedisUtil.hgetAll(key);
		Map<String, Map<String, StatBean>> stat_map = new HashMap<String, Map<String, StatBean>>();
		if (map != null && map.size() > 0) {
			logger.info("map size:" + map.size());
			for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
				String field = it.next();
				String value = map.get(field);
				logger.info("field:" + field + ",value:" + value);
				String strs[] = field.split("_");
				if (strs != null && strs.length >= 3) {
					String spId = strs[0];
					String pa_id = strs[1];
					String type = strs[strs.length - 1];// channel_ 的字段是 spId_paId_sendtime_type, 类型取最后一段
					if (spId == null || "".equals(spId)) {
						spId = "-1";
					}
					Map<String, StatBean> sub_map = stat_map.get(spId);
					if (sub_map != null) {
						StatBean statBean = sub_map.get(pa_id);
						if (statBean == null) {
							statBean = new StatBean();
							sub_map.put(pa_id, statBean);
						}
						// Values are set, not added, so two fields that differ only in their
						// middle parts overwrite each other in hash iteration order.
						setStatBean(type, Long.valueOf(value), statBean);
					} else {
						sub_map = new HashMap<String, StatBean>();
						StatBean statBean = new StatBean();
						statBean = setStatBean(type, Long.valueOf(value), statBean);
						sub_map.put(pa_id, statBean);
						stat_map.put(spId, sub_map);
					}
				}
			}
		}
		return stat_map;
	}

	// 保存StatBean
	private StatBean setStatBean(String type, long value, StatBean statBean) {
		// Unknown type suffixes leave the bean unchanged. The bean is returned so a caller can
		// assign and store it in one step.
		if ("sbmtotal".equals(type)) {
			statBean.setSubmit_total(value);
		} else if ("sbmsucc".equals(type)) {
			statBean.setSubmit_succ(value);
		} else if ("sbmfail".equals(type)) {
			statBean.setSubmit_fail(value);
		} else if ("arvtotal".equals(type)) {
			statBean.setArrive_total(value);
		} else if ("arvsucc".equals(type)) {
			statBean.setArrive_succ(value);
		} else if ("arvfail".equals(type)) {
			statBean.setArrive_fail(value);
		}
		return statBean;
	}

}
