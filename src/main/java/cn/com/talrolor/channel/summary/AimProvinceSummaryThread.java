/*
 * Moves per-time-slice counters from Redis into a province summary table through
 * AimProvinceSummaryDAO. A Redis hash of flags lists the pending slice timestamps. stat reads each
 * finished slice's counter hash, parses every counter key into a record, and inserts or updates
 * the matching row. It then deletes the slice hash and its flag. Records the DAO fails to write
 * are pushed as JSON onto a retry list. restat drains that list, writing successes to a dated
 * success file and giving up after many attempts by appending to a failure file. run alternates
 * stat and restat with a sleep of one slice interval.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.AimProvinceSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 按省份汇总redis中的统计数据并写入数据库，失败记录进入重试队列，超过重试次数后写入失败文件
 * 
 */
public class AimProvinceSummaryThread extends HookThread {

	private static Logger logger = Logger.getLogger(AimProvinceSummaryThread.class);
	/**
	 * Slice length in seconds, default 30. It serves both as the time-slice width for the flags
	 * and as the pause between passes.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Redis list of failed records as JSON. stat pushes on the left and restat pops from the
	 * right, so the oldest failure is retried first.
	 */
	private static String RESTAT_MQ = "aim_provc_sum_retry";
	private static String provinceSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator + "aimprovincesum";
	private FileIntervalWriter writer = new FileIntervalWriter(provinceSum_fail_path, "aimprovincesum_fail_");
	private static String provinceSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary") + File.separator + "aimprovincesum";
	private FileIntervalWriter writer_succ = new FileIntervalWriter(provinceSum_succ_path, "aimprovincesum_succ_", ".txt", "yyyyMMdd");

	@Override
	public void run() {

		while (!stop) {
			try {
				long len = stat();
				// stat returns the flag count minus 20 when it took the batch path, otherwise 0.
				// For example, 45 flags give 25, so stat runs again at once instead of sleeping.
				// 30 flags give 10, which ends the inner loop.
				while (!stop && len >= 20) {
					len = stat();
				}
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

	private int stat() {
		try {
			logger.debug("execute aim provc job start===========");
			String key = "provc_aim_sum_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			AimProvinceSummaryDAO aimProvinceSummaryDAO = new AimProvinceSummaryDAO();
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				String pnow;
				// With 20 or more pending slices, counters from all finished slices are summed per
				// key before any database write. This gives one write per key instead of one per
				// key per slice.
				if (map.size() >= 20) {
					Map<String, String> summary_record = new HashMap<String, String>();
					List<String> list = new ArrayList<String>();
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
						// Current epoch seconds rounded down to a slice boundary. With interval 30
						// at 1005 s this gives 990. Slice 990 (difference 0) is still open and
						// skipped, while slice 960 (difference 30) is processed.
						long pnow_1 = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
						if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL) {
							logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
							continue;
						}
						// 将某个时间片的统计数据拉出来
						String field = "provc_aim_sum_" + pnow;
						Map<String, String> spSum_map = JedisUtil.hgetAll(field);
						if (spSum_map != null && spSum_map.size() > 0) {
							logger.info(field + ",aimProvince_map size:" + spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();
							String k, v;
							while (iter.hasNext()) {
								k = iter.next();
								v = spSum_map.get(k);
								logger.info("key:" + k + ",value:" + v + ",pnow:" + pnow);
								// 多个时间片中相同key的数值累加
								if (!summary_record.containsKey(k)) {
									summary_record.put(k, v);
								} else {
									String ov = summary_record.get(k);
									int nv = Integer.valueOf(ov) + Integer.valueOf(v);
									summary_record.put(k, String.valueOf(nv));
								}

							}

						}
						list.add(pnow);
					}

					Iterator<String> sum_it = summary_record.keySet().iterator();
					while (sum_it.hasNext()) {
						long start = System.currentTimeMillis();
						String k, v;
						k = sum_it.next();
						v = summary_record.get(k);
						logger.info("summary key:" + k + ",value:" + v);
						// key格式: type_spid_channelid_otype_province_stat_time
						String[] ss = k.split("_");
						if (ss == null || ss.length < 6) {
							continue;
						}
						String type = ss[0];
						String spId = ss[1];
						String channelid = ss[2];
						String otype = ss[3];
						String province = ss[4];
						String stat_time = ss[5];

						Map record = new HashMap<String, String>();
						record.put("SPID", spId);
						record.put("CHANNELID", channelid);
						record.put("OTYPE", otype);
						record.put("PROVINCE", province);

						record.put("STAT_TIME", stat_time);
						// The type prefix picks which count column gets the value. Any other
						// prefix still produces a record, but with no count field.
						if ("ss".equals(type)) {
							record.put("SUCC", v);
						} else if ("sf".equals(type)) {
							record.put("FAIL", v);
						} else if ("as".equals(type)) {
							record.put("ARRIVE_SUCC", v);
						} else if ("af".equals(type)) {
							record.put("ARRIVE_FAIL", v);
						}

						// checkRepeat returning "0" means no existing row, so the record is
						// inserted; any other value is the id of the row to update.
						String id = aimProvinceSummaryDAO.checkRepeat(record);
						boolean b = true;
						if ("0".equals(id)) {
							b = aimProvinceSummaryDAO.insert(record);
						} else {
							b = aimProvinceSummaryDAO.update(record, id);
						}
						String json = new JSONObject(record).toJSONString();
						if (!b) {
							logger.info(json + " not update,put reUpdate mq");
							// Only failures are queued. On this path, successful records are not
							// written to the success file.
							JedisUtil.lpush(RESTAT_MQ, json);
						}
						long duration = System.currentTimeMillis() - start;
						logger.info(b + ":process line " + record + " (" + duration + "ms)");
					}

					// Slice hashes and flags are removed only after all summed records are
					// written. An exception before this point leaves them in Redis, and the next
					// pass reads them again.
					for (int i = 0; i < list.size(); i++) {
						pnow = list.get(i);
						logger.info("aim provc delete:" + pnow);
						String field = "provc_aim_sum_" + pnow;
						JedisUtil.del(field);// 删除当前时间片的数据
						JedisUtil.hdel(key, pnow);// 删除标志
					}

					return map.size() - 20;

				} else {
					// With fewer than 20 slices, each slice's counters are written directly. Each
					// slice's hash and flag are then deleted right after its own writes.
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
						String field = "provc_aim_sum_" + pnow;
						Map<String, String> spSum_map = JedisUtil.hgetAll(field);
						if (spSum_map != null && spSum_map.size() > 0) {
							logger.info(field + ",aim Province_map size:" + spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();

							while (iter.hasNext()) {
								long start = System.currentTimeMillis();
								String k, v;
								k = iter.next();
								v = spSum_map.get(k);
								logger.info("key:" + k + ",value:" + v + ",pnow:" + pnow);
								// key格式: type_spid_channelid_otype_province_stat_time
								String[] ss = k.split("_");
								if (ss == null || ss.length < 6) {
									continue;
								}
								String type = ss[0];
								String spId = ss[1];
								String channelid = ss[2];
								String otype = ss[3];
								String province = ss[4];
								String stat_time = ss[5];

								Map record = new HashMap<String, String>();
								record.put("SPID", spId);
								record.put("CHANNELID", channelid);
								record.put("OTYPE", otype);
								record.put("PROVINCE", province);

								record.put("STAT_TIME", stat_time);
								if ("ss".equals(type)) {
									record.put("SUCC", v);
								} else if ("sf".equals(type)) {
									record.put("FAIL", v);
								} else if ("as".equals(type)) {
									record.put("ARRIVE_SUCC", v);
								} else if ("af".equals(type)) {
									record.put("ARRIVE_FAIL", v);
								}

								String id = aimProvinceSummaryDAO.checkRepeat(record);
								boolean b = true;
								if ("0".equals(id)) {
									b = aimProvinceSummaryDAO.insert(record);
								} else {
									b = aimProvinceSummaryDAO.update(record, id);
								}
								String json = new JSONObject(record).toJSONString();
								if (!b) {
									logger.info(json + " not update,put reUpdate mq");
									JedisUtil.lpush(RESTAT_MQ, json);
								}
								long duration = System.currentTimeMillis() - start;
								logger.info(b + ":process line " + record + " (" + duration + "ms)");

							}

						}

						JedisUtil.del(field);// 删除当前时间片的数据
						JedisUtil.hdel(key, pnow);// 删除标志
					}

				}

			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		logger.debug("execute job end=============");

		return 0;
	}

	private void restat() {
		try {
			Long len = JedisUtil.llen(RESTAT_MQ);
			if (len == null || len <= 0) {
				return;
			}
			logger.info("restat size:" + len);
			AimProvinceSummaryDAO aimProvinceSummaryDAO = new AimProvinceSummaryDAO();
			// The list length is read once, so at most that many entries are popped in this pass.
			// Failures pushed back onto the left are not popped again before the original entries
			// are done.
			for (int i = 0; i < len; i++) {
				String json = JedisUtil.rpop(RESTAT_MQ);
				JSONObject record = JSON.parseObject(json);
				String id = aimProvinceSummaryDAO.checkRepeat(record);
				boolean b = true;
				if ("0".equals(id)) {
					b = aimProvinceSummaryDAO.insert(record);
				} else {
					b = aimProvinceSummaryDAO.update(record, id);
				}

				if (!b) {
					logger.info("record:" + record + " not update");
					// The stored count rises by one on each failure. The local value lags by one,
					// so a record is requeued while that value is between 0 and 3600. Once it
					// reaches 3601, the record gets a UUID and goes to the failure file instead.
					Integer retry = record.getInteger("retry");
					if (retry == null) {
						record.put("retry", 1);
						retry = 0;
					} else {
						record.put("retry", retry + 1);
					}
					if (retry <= 3600) {
						JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
						// From the tenth retry onward each requeue pauses one second, which slows
						// the loop when the database keeps failing.
						if (retry >= 10) {
							Thread.sleep(1000);
						}
					} else {
						logger.info(record.toJSONString());
						String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
						record.put("UUID", uuid);// 用于标识失败记录

						writer.writeRecord(record.toJSONString());
					}
				}else{
					// The popped JSON, including any retry count, goes to the success file.
					writer_succ.writeRecord(json);
				}

			}
		} catch (Exception e) {
			logger.warn(e);
		}
	}

}
