/*
 * Copies per-province MMS counters from Redis into the database and retries writes that fail. Each
 * cycle of run calls stat, which walks the bucket times listed in the provc_mms_sum_flag hash and
 * skips the bucket that is still open. It turns every counter field into a record and inserts or
 * updates it. restat then replays failed records from the provc_mms_sum_retry list. Records that
 * succeed go to the success writer, and records that use up their retries go to the fail writer.
 * stat runs first, so its failures are retried in the same cycle.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.MmsProvinceSummaryDAO;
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

public class MmsProvinceSummaryThread extends HookThread {

	private static Logger logger = Logger.getLogger(MmsProvinceSummaryThread.class);
	// 流水写入REDIS间隔

	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	private static String RESTAT_MQ = "provc_mms_sum_retry";
	/** 失败存储路径 */
	private static String provinceSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail")
			+ File.separator + "provincemmssum";
	private FileIntervalWriter writer = new FileIntervalWriter(provinceSum_fail_path, "provincemmssum_fail_");
	/** 成功存储路径 */
	private static String provinceSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/mms_summary")
			+ File.separator + "provincemmssum";
	/**
	 * Receives every record whose insert or update succeeds, from stat or from restat.
	 */
	private FileIntervalWriter writer_succ = new FileIntervalWriter(provinceSum_succ_path, "provincemmssum_succ_",
			".txt", "yyyyMMdd");

	@Override
	public void run() {
		// stop is checked only between cycles, so stopping waits until the current stat, restat
		// and sleep are done.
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
			String key = "provc_mms_sum_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			MmsProvinceSummaryDAO mmsProvinceSummaryDAO = new MmsProvinceSummaryDAO();
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				String pnow, field;
				while (it.hasNext()) {
					pnow = it.next();
					logger.info(pnow);
					try {
						// Parsed only as a check: a non-numeric flag field is deleted so later
						// passes skip it.
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {
						JedisUtil.hdel(key, pnow);
						continue;
					}
					// Current time in seconds, rounded down to a multiple of the interval: with
					// interval 30 and time 100045 this gives 100020.
					long pnow_1 = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
					// Skips the bucket still being filled: against 100020, bucket 100020 differs
					// by 0 and waits, while bucket 99990 differs by 30 and is processed.
					if ((pnow_1 - Integer.valueOf(pnow)) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}

					field = "provc_mms_sum_" + pnow;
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
							// Field names read type_spid_channel_otype_province_stattime; a name
							// with fewer than six parts is skipped, and parts past the sixth are
							// ignored.
							String[] ss = k.split("_");
							if (ss != null && ss.length >= 6) {
								String type = ss[0];
								String spId = ss[1];
								String channelid = ss[2];
								String otype = ss[3];
								String province = ss[4];
								String stat_time = ss[5];
								Map<String, Object> record = new HashMap<String, Object>();
								record.put("SPID", spId);
								record.put("CHANNELID", channelid);
								record.put("OTYPE", otype);
								record.put("PROVINCE", province);
								record.put("STAT_TIME", stat_time);
								// The prefix picks the single count column this record carries; an
								// unknown prefix leaves only the key columns.
								if ("ss".equals(type)) {

									record.put("SUCC", v);
								} else if ("sf".equals(type)) {

									record.put("FAIL", v);
								} else if ("as".equals(type)) {

									record.put("ARRIVE_SUCC", v);
								} else if ("af".equals(type)) {

									record.put("ARRIVE_FAIL", v);
								}

								// A result of "0" leads to an insert; any other value is passed to
								// update as the row id.
								String id = mmsProvinceSummaryDAO.checkRepeat(record);
								boolean b = true;
								if ("0".equals(id)) {
									b = mmsProvinceSummaryDAO.insert(record);
								} else {
									b = mmsProvinceSummaryDAO.update(record, id);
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
					}

					// This runs after the loop, so failed records are already in the retry list.
					// The hash is deleted before its flag, so a flag that is left behind only
					// finds an empty hash on the next pass.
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
			// The length is read once, so this pass pops only records queued before it; records
			// pushed back wait for the next cycle.
			Long len = JedisUtil.llen(RESTAT_MQ);
			if (len != null && len > 0) {
				logger.info("restat size:" + len);
				MmsProvinceSummaryDAO mmsProvinceSummaryDAO = new MmsProvinceSummaryDAO();
				for (int i = 0; i < len; i++) {
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String id = mmsProvinceSummaryDAO.checkRepeat(record);
					boolean b = true;
					if ("0".equals(id)) {
						b = mmsProvinceSummaryDAO.insert(record);
					} else {
						b = mmsProvinceSummaryDAO.update(record, id);
					}
					if (!b) {
						logger.info("record:" + record + " not update");
						Integer retry = record.getInteger("retry");
						if (retry == null) {
							retry = 0;
						}
						// The stored count is the number of earlier failed retries. A record is
						// requeued while the count is at most 3600, so it reaches the fail file on
						// its 3602nd failed retry.
						record.put("retry", retry + 1);
						if (retry <= 3600) {
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
							// From the eleventh failed retry on, each requeue waits one second.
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
			// Any exception, even one from the sleep, ends the pass; records not yet popped stay
			// in the list.
			logger.warn(e);
		}
	}

}
