/*
 * Sums yesterday's per-SP, per-channel submit and delivery counts from a Redis hash into database
 * rows, then deletes the hash from seven days earlier. Quartz calls execute, which calls stat(),
 * which picks yesterday's date and the "channel_" prefix and hands both to stat(day, prefix). That
 * method reads every hash field, splits it into spId, channel, sendtime and count type, and fills
 * one StatBean per sendtime, spId and channel through setStatBean. It then turns each bean into a
 * column map and passes it to SpSmsStatisticDAO or SmsSpChannelDAO, depending on checkRepeat.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpChannelDAO;
import cn.com.talrolor.channel.dao.SpSmsStatisticDAO;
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
 * 按SP、通道汇总前一天的提交与送达统计
 *
 */
public class StatSpChannelNumJob implements Job {
	private static Logger logger = Logger.getLogger(StatSpChannelNumJob.class);
	/**
	 * The pattern yyyy-MM-dd must match the date suffix of the Redis keys that this job reads and
	 * deletes.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		stat();
	}

	public void stat() {
		// 86400000 ms is 24 hours, so this formats the date of exactly one day before now, in the
		// default time zone.
		String yesterday = fdf.format(new Date(System.currentTimeMillis() - 86400000L));
		String prefix = "channel_";
		stat(yesterday, prefix);
	}

	private void stat(String day, String prefix) {
		logger.info("execute job start===========");
		try {
			String time_7_day_ago = fdf.format(new Date(System.currentTimeMillis() - 86400000L * 7));
			String key = prefix + day;
			Map<String, String> map = JedisUtil.hgetAll(key);
			// Nesting is sendtime, then spId, then the second field segment, then a StatBean
			// holding the counts of that combination.
			Map<String, Map<String, Map<String, StatBean>>> stat_map = new HashMap<>();
			if (map != null && map.size() > 0) {
				logger.info("map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String field = it.next();
					String value = map.get(field);
					logger.info("field:" + field + ",value:" + value);
					// A field such as "7_3_T_sbmsucc" with value "40" yields spId 7, channel 3,
					// sendtime T and submit_succ 40. Fields with fewer than four parts are
					// skipped, and parts after the fourth are ignored, so sendtime itself must not
					// contain "_".
					String[] strs = field.split("_");
					if (strs != null && strs.length >= 4) {
						String spId = strs[0];
						String pa_id = strs[1];
						String sendtime = strs[2];
						String type = strs[3];
						// A field that starts with "_" splits to an empty first part, so its
						// counts are grouped under spId "-1".
						if (spId == null || "".equals(spId)) {
							spId = "-1";
						}
						Map<String, Map<String, StatBean>> sub_map = stat_map.get(sendtime);
						if (sub_map != null) {
							Map<String, StatBean> sub_sub_map = sub_map.get(spId);
							if (sub_sub_map != null) {
								StatBean statBean = sub_sub_map.get(pa_id);
								if (statBean == null) {
									statBean = new StatBean();
									sub_sub_map.put(pa_id, statBean);
								}
								// setStatBean overwrites rather than adds. A value that is not a
								// number throws here, and the catch below then ends the run, so
								// the remaining rows and the seven-day delete are skipped.
								setStatBean(type, Long.valueOf(value), statBean);
							} else {
								sub_sub_map = new HashMap<>();
								StatBean statBean = new StatBean();
								statBean = setStatBean(type, Long.valueOf(value), statBean);
								sub_sub_map.put(pa_id, statBean);
								sub_map.put(spId, sub_sub_map);
								stat_map.put(sendtime, sub_map);
							}
						} else {
							sub_map = new HashMap<>();
							Map<String, StatBean> sub_sub_map = new HashMap<>();
							StatBean statBean = new StatBean();
							statBean = setStatBean(type, Long.valueOf(value), statBean);
							sub_sub_map.put(pa_id, statBean);
							sub_map.put(spId, sub_sub_map);
							stat_map.put(sendtime, sub_map);
						}
					}
				}
			}
			if (stat_map != null && stat_map.size() > 0) {
				//{sendtime:{spId:{pa_id:stat}}}
				Iterator<String> it = stat_map.keySet().iterator();
				while (it.hasNext()) {
					String sendtime = it.next();
					Map<String, Map<String, StatBean>> sub_map = stat_map.get(sendtime);
					Iterator<String> iter = sub_map.keySet().iterator();
					while (iter.hasNext()) {
						long begin = System.currentTimeMillis();
						String spId = iter.next();
						Map<String, StatBean> sub_sub_map = sub_map.get(spId);
						Iterator<String> iter1 = sub_sub_map.keySet().iterator();
						while (iter1.hasNext()) {
							String pa_id = iter1.next();
							StatBean bean = sub_sub_map.get(pa_id);
							SpSmsStatisticDAO handler = new SpSmsStatisticDAO();
							Map<String, String> record = new HashMap<>();
							record.put("STAT_TIME", sendtime);
							record.put("CHANNELID", pa_id);
							record.put("SPID", spId);
							// Both totals are derived as success plus failure, for example 40 + 2
							// = 42, and ignore any stored sbmtotal or arvtotal value.
							record.put("SUBMIT_TOTAL", String.valueOf((bean.getSubmit_succ() + bean.getSubmit_fail())));
							record.put("SUBMIT_SUCC", String.valueOf(bean.getSubmit_succ()));
							record.put("SUBMIT_FAIL", String.valueOf(bean.getSubmit_fail()));
							record.put("ARRIVE_TOTAL", String.valueOf(bean.getArrive_succ() + bean.getArrive_fail()));
							record.put("ARRIVE_SUCC", String.valueOf(bean.getArrive_succ()));
							record.put("ARRIVE_FAIL", String.valueOf(bean.getArrive_fail()));

							// When checkRepeat returns true the row goes to
							// SpSmsStatisticDAO.process, otherwise to SmsSpChannelDAO.process.
							// Only false results are logged.
							boolean checkRepeat = handler.checkRepeat(record);
							if (checkRepeat) {
								boolean b = handler.process(record);
								if (!b) {
									// begin is reset per spId, not per row, so the logged duration
									// covers every channel handled so far under that spId.
									long duration = System.currentTimeMillis() - begin;
									logger.info(b + ":process line " + record + " (" + duration + "ms)");
								}
							} else {
								SmsSpChannelDAO smsSpChannelDAO = new SmsSpChannelDAO();
								boolean b = smsSpChannelDAO.process(record);
								if (!b) {
									long duration = System.currentTimeMillis() - begin;
									logger.info(b + ":process line " + record + " (" + duration + "ms)");
								}
							}
						}
					}
				}
			}
			//删除七天之前的key信息
			key = prefix + time_7_day_ago;
			// Runs even when yesterday's hash was empty or missing, but not after an exception.
			JedisUtil.delObject(key);
		} catch (Exception e) {
			logger.warn(e);
		}
		logger.info("execute job end=============");
	}

	/**
	 * Maps a count-type suffix to the matching StatBean setter and returns the same bean. Unknown
	 * suffixes leave the bean unchanged.
	 */
	private StatBean setStatBean(String type, long value, StatBean statBean) {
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
