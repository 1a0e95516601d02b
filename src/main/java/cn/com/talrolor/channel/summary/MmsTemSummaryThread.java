/*
 * Copies per-content MMS counters from Redis into the database and retries failed writes. run
 * calls stat and then restat every interval until stop is set. stat reads the closed buckets
 * listed in the tem_mms_sum_flag hash, maps each counter field to a record and inserts or updates
 * it. A failure goes to the tem_mms_sum_retry list, which restat drains straight after. Records
 * written successfully go to the success writer, and records that give up go to the fail writer
 * with a UUID.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.MmsTemSummaryDAO;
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

public class MmsTemSummaryThread extends HookThread {

	private static Logger logger = Logger.getLogger(MmsTemSummaryThread.class);
	// 流水写入REDIS间隔

	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	private static String RESTAT_MQ = "tem_mms_sum_retry";
	/** 失败存储路径 */
	private static String temSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail")
			+ File.separator + "temmmssum";
	private FileIntervalWriter writer = new FileIntervalWriter(temSum_fail_path, "temmmssum_fail_");
	/** 成功存储路径 */
	private static String temSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/mms_summary")
			+ File.separator + "temmmssum";
	/**
	 * Receives every record written successfully in stat or restat, using a .txt suffix and the
	 * yyyyMMdd date pattern.
	 */
	private FileIntervalWriter writer_succ = new FileIntervalWriter(temSum_succ_path, "temmmssum_succ_",
			".txt", "yyyyMMdd");

	@Override
	public void run() {
		// A stop request takes effect only after the current stat, restat and sleep complete.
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
		logger.info("SmsProvinceSummaryThread  is stop");
		down = true;
	}

	/**
	 * 从redis读取统计数据,更新数据库
	 */
	private void stat() {
		try {
			String key = "tem_mms_sum_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			MmsTemSummaryDAO mmsTemSummaryDAO = new MmsTemSummaryDAO();
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				String pnow, field;
				while (it.hasNext()) {
					pnow = it.next();
					logger.info(pnow);
					try {
						// Only checks that the bucket name is numeric; any other name is deleted
						// from the flag hash.
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {
						JedisUtil.hdel(key, pnow);
						continue;
					}
					// For interval 30 and a time of 100045 seconds this yields 100020, the start
					// of the open bucket.
					long pnow_1 = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
					// Bucket 100020 differs by 0 and is left for later; bucket 99990 differs by 30
					// and is processed.
					if ((pnow_1 - Integer.valueOf(pnow)) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}

					field = "tem_mms_sum_" + pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if (spSum_map != null && spSum_map.size() > 0) {
						logger.info(field + ",spProvince_map size:" + spSum_map.size());
						String k, v;
						Iterator<String> iter = spSum_map.keySet().iterator();
						while (iter.hasNext()) {
							long start = System.currentTimeMillis();
							k = iter.next();
							v = spSum_map.get(k);
							logger.info("key:" + k + ",value:" + v);
							// Field names read type_spid_channel_otype_content_stattime; fewer
							// than six parts skips the field, and an underscore inside a part
							// shifts the later parts.
							String[] ss = k.split("_");
							if (ss != null && ss.length >= 6) {
								String type = ss[0];
								String spId = ss[1];
								String channelid = ss[2];
								String otype = ss[3];
								String content = ss[4];
								String stat_time = ss[5];
								Map<String, Object> record = new HashMap<String, Object>();
								record.put("SPID", spId);
								record.put("CHANNELID", channelid);
								record.put("OTYPE", otype);
								record.put("CONTENT", content);
								record.put("STAT_TIME", stat_time);
								
								// Only the counter named by the prefix is set; unknown prefixes
								// leave just the key columns.
								if ("ss".equals(type)) {

									record.put("SUCC", v);
								} else if ("sf".equals(type)) {

									record.put("FAIL", v);
								} else if ("as".equals(type)) {

									record.put("ARRIVE_SUCC", v);
								} else if ("af".equals(type)) {

									record.put("ARRIVE_FAIL", v);
								}

								// A true result leads to an insert; false leads to an update,
								// which is given no id.
								boolean repeat_b =  mmsTemSummaryDAO.checkRepeat(record);
								boolean b = true;
								if (repeat_b) {
									b = mmsTemSummaryDAO.insert(record);
								} else {
									b = mmsTemSummaryDAO.update(record);
								}
								String json = new JSONObject(record).toJSONString();
								// Failures are queued before the bucket hash is deleted below, so
								// they survive that delete.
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
					}

					// The hash is deleted before the flag, so a flag left over after an error only
					// meets an empty hash next pass and is then cleared.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);

				}

			}
		} catch (Exception e) {
			logger.warn(e);
		}
	}

	/**
	 * 解决统计后修改表不成功问题
	 */
	private void restat() {
		try {
			// The length is fixed at the start, so records pushed back in this pass are left for
			// the next cycle.
			Long len = JedisUtil.llen(RESTAT_MQ);
			if (len != null && len > 0) {
				logger.info("restat size:" + len);
				MmsTemSummaryDAO mmsTemSummaryDAO = new MmsTemSummaryDAO();
				for (int i = 0; i < len; i++) {
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					boolean repeat_b = mmsTemSummaryDAO.checkRepeat(record);
					boolean b = true;
					if (repeat_b) {
						b = mmsTemSummaryDAO.insert(record);
					} else {
						b = mmsTemSummaryDAO.update(record);
					}
					if (!b) {
						logger.info("record:" + record + " not update");
						Integer retry = record.getInteger("retry");
						if (retry == null) {
							retry = 0;
						}
						// The count read is the number of earlier failed retries; values up to 300
						// requeue, so the fail file gets the record on its 302nd failed retry.
						record.put("retry", retry + 1);
						if (retry <= 300) {
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
							// After ten failed retries, each requeue also waits one second.
							if (retry >= 10) {
								Thread.sleep(1000);
							}

						} else {
							logger.info(record.toJSONString());
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
					} else {
						writer_succ.writeRecord(json);
					}
				}
			}
		} catch (Exception e) {
			// An exception ends the pass; records still in the list are retried next cycle.
			logger.warn(e);
		}
	}

}
