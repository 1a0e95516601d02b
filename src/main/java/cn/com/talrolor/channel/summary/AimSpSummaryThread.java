/*
 * Moves per-time-slice counters from Redis into an SP summary table through AimSpSummaryDAO. A
 * Redis flag hash lists pending slice timestamps. For each slice at least one interval old, stat
 * parses every counter key into a record and inserts or updates the matching row. Successes go to
 * a dated success file and failures are pushed onto a retry list. The slice hash and its flag are
 * then deleted. restat drains the retry list with a per-record attempt count, sending records that
 * keep failing to a failure file. run calls stat then restat and sleeps one slice interval.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.AimSpSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 按SP汇总redis中的统计数据并写入数据库，失败记录进入重试队列，超过重试次数后写入失败文件
 * 
 */
public class AimSpSummaryThread extends HookThread {

	private static Logger logger = Logger.getLogger(AimSpSummaryThread.class);
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	private static String RESTAT_MQ = "aim_sum_retry";
	private static String spSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator + "aimsum";
	private FileIntervalWriter writer = new FileIntervalWriter(spSum_fail_path, "aimsum_fail_");
	private static String spSum_succ_path = SystemMessage.getString("aim_summary_path", "/data/sms/summary") + File.separator + "aimsum";
	private FileIntervalWriter writer_succ = new FileIntervalWriter(spSum_succ_path, "aimsum_succ_", ".txt", "yyyyMMdd");

	@Override
	public void run() {

		while (!stop) {
			try {
				stat();
				restat();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsSpSummaryThread  is stop");
		down = true;
	}

	private void stat() {
		try {
			logger.debug("execute job start===========");
			String key = "aim_sp_sum_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			AimSpSummaryDAO aimSpSummaryDAO = new AimSpSummaryDAO();
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				String pnow;
				// The stop flag is checked per slice, so a stop request ends the pass before the
				// next slice is started.
				while (!stop && it.hasNext()) {
					pnow = it.next();
					logger.info(pnow);
					try {
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {
						// 删除脏数据
						JedisUtil.hdel(key, pnow);
						continue;
					}
					// 只处理前一个时间片的数据
					long pnow_1 = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
					if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}
					// 将某个时间片的统计数据拉出来
					String field = "aim_sp_sum_" + pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if (spSum_map != null && spSum_map.size() > 0) {
						logger.info(field + ",aimSum_map size:" + spSum_map.size());
						Iterator<String> iter = spSum_map.keySet().iterator();

						while (iter.hasNext()) {
							long start = System.currentTimeMillis();
							String k, v;
							k = iter.next();
							v = spSum_map.get(k);
							logger.info("key:" + k + ",value:" + v + ",pnow:" + pnow);
							// key格式: type_spid_stat_time_modeid[_otype]
							String[] ss = k.split("_");
							if (ss == null || ss.length < 4) {
								continue;
							}
							String type = ss[0];
							String spId = ss[1];
							String stat_time = ss[2];
							String modeid = ss[3];
							// otype可选，缺省为0
							String otype = "0";
							if (ss.length > 4) {
								otype = ss[4];
							}

							Map record = new HashMap<String, String>();
							record.put("SPID", spId);
							record.put("STAT_TIME", stat_time);
							record.put("MODEID", modeid);
							record.put("OTYPE", otype);

							// Ten type prefixes map to count columns. An unknown prefix still
							// produces a record, but with no count field.
							if ("ss".equals(type)) {
								record.put("SUCC", v);
							} else if ("sf".equals(type)) {
								record.put("FAIL", v);
							} else if ("as".equals(type)) {
								record.put("ARRIVE_SUCC", v);
							} else if ("af".equals(type)) {
								record.put("ARRIVE_FAIL", v);
							} else if ("total".equals(type)) {
								record.put("TOTAL", v);
							} else if ("allnumber".equals(type)) {
								record.put("ALLNUMBER", v);
							} else if ("js".equals(type)) {
								record.put("SHOW_SUCC", v);
							} else if ("jf".equals(type)) {
								record.put("SHOW_FAIL", v);
							} else if ("zs".equals(type)) {
								record.put("BUMP_SUCC", v);
							} else if ("zf".equals(type)) {
								record.put("BUMP_FAIL", v);
							}

							// A checkRepeat result of "0" leads to insert; any other value is
							// treated as the existing row id for update.
							String id = aimSpSummaryDAO.checkRepeat(record);
							boolean b = true;
							if ("0".equals(id)) {
								b = aimSpSummaryDAO.insert(record);
							} else {
								b = aimSpSummaryDAO.update(record, id);
							}
							String json = new JSONObject(record).toJSONString();
							if (!b) {
								logger.info(json + " not update,put reUpdate mq");
								JedisUtil.lpush(RESTAT_MQ, json);
							} else {
								writer_succ.writeRecord(json);
							}
							long duration = System.currentTimeMillis() - start;
							logger.info(b + ":process line " + record + " (" + duration + "ms)");

						}

					}

					// These run even when the slice hash was empty, so the flag for an empty slice
					// is cleared too.
					JedisUtil.del(field);// 删除当前时间片的数据
					JedisUtil.hdel(key, pnow);// 删除标志

				}

			}
		} catch (Exception e) {
			logger.warn(e);
		}
		logger.debug("execute job end=============");

	}

	private void restat() {
		try {
			Long len = JedisUtil.llen(RESTAT_MQ);
			if (len == null || len <= 0) {
				return;
			}

			logger.info("restat size:" + len);
			AimSpSummaryDAO aimSpSummaryDAO = new AimSpSummaryDAO();
			// The length is captured before popping. Failures re-pushed on the left fall behind
			// the original entries and wait for a later pass.
			for (int i = 0; i < len; i++) {
				String json = JedisUtil.rpop(RESTAT_MQ);
				JSONObject record = JSON.parseObject(json);
				String id = aimSpSummaryDAO.checkRepeat(record);
				boolean b = true;
				if ("0".equals(id)) {
					b = aimSpSummaryDAO.insert(record);
				} else {
					b = aimSpSummaryDAO.update(record, id);
				}

				if (!b) {
					logger.info("record:" + record + " not update");
					// A missing retry count is stored as 1 and read as 0. Requeueing continues
					// until the value read exceeds 3600, after which the record gets a UUID and is
					// written to the failure file.
					Integer retry = record.getInteger("retry");
					if (retry == null) {
						record.put("retry", 1);
						retry = 0;
					} else {
						record.put("retry", retry + 1);
					}
					if (retry <= 3600) {
						JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
						if (retry >= 10) {
							Thread.sleep(1000);
						}
					} else {
						logger.info(record.toJSONString());
						String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
						record.put("UUID", uuid);// 用于标识失败记录

						writer.writeRecord(record.toJSONString());
					}
				} else {
					writer_succ.writeRecord(json);
				}

			}
		} catch (Exception e) {
			logger.warn(e);
		}
	}

}
