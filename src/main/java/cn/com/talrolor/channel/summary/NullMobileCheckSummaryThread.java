/*
 * Moves null-mobile-check counters from Redis into the database through NullMobileCheckDAO, one
 * pass per interval until stop is set. stat walks the bucket times listed in the
 * null_check_sum_flag hash. For each bucket at least one interval old, it turns every counter into
 * a row, updates the row when checkRepeat finds a match and inserts it otherwise, then deletes the
 * bucket. Rows whose write returns false are pushed as JSON onto a retry list. restat then drains
 * that list in the same pass and re-queues failures with a growing retry count.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.NullMobileCheckDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class NullMobileCheckSummaryThread extends HookThread {
	private final Logger logger = Logger.getLogger(NullMobileCheckSummaryThread.class);
	/**
	 * Bucket width in seconds (default 30). It is also the sleep between passes and the minimum
	 * age a bucket must reach before stat processes it.
	 */
	private final Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval",30);// 30

	/**
	 * Redis list that stat and restat push to with lpush and restat reads with rpop; it holds JSON
	 * record maps whose database write failed.
	 */
	private final String RESTAT_MQ = "null_check_sum_retry";
	/**
	 * Minute precision only; stat appends ":00", so MONITORTIME always has zero seconds.
	 */
	private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");

	private final NullMobileCheckDAO nullMobileCheckDAO = new NullMobileCheckDAO();

	public void run() {
		while (!stop) {
			try {
				// Any exception is logged and the loop still sleeps and runs again.
				stat();
				restat();
			} catch (Exception e) {
				logger.error("Thread run stat pr restat error:" + e.getMessage(), e);

			}
			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				logger.error("Thread Sleep error:" + e.getMessage(), e);
			}
		}
		logger.info("NullMobileCheckSummaryThread is stop");
		down = true;
	}




	private void stat() {
		try {
			String key = "null_check_sum_flag";
			// Field names are bucket start times in epoch seconds; the hash values are never read.
			Map<String, String> map = JedisUtil.hgetAll(key);
			if(map != null && map.size() >0){
				logger.info(key+",map size:"+map.size());
				for(String pnow : map.keySet()){
					logger.info("null_check_sum_flag:"+pnow);

					try {
						// Non-numeric fields are removed from the flag hash so later passes do not
						// check them again.
						Long.valueOf(pnow);
					}catch (NumberFormatException e){
						JedisUtil.hdel(key,pnow);
						continue;
					}

					// Current time rounded down to the bucket width. With an interval of 30 and a
					// clock of 1000s this gives 990: bucket "960" is processed (990-960=30), while
					// bucket "990" is skipped until a later pass.
					long pnow_1 = System.currentTimeMillis() / 1000L / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
					if (pnow_1 - Integer.parseInt(pnow) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}

					String field = "null_check_sum_" + pnow;

					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if(spSum_map != null && spSum_map.size() > 0){
						logger.info(field + ",spProvince_map size:" + spSum_map.size());

						for(String k : spSum_map.keySet()){
							long start = System.currentTimeMillis();
							String v = spSum_map.get(k);
							logger.info("key:"+k+",value:"+v);

							// Keys have the form type_spId_timestamp_supplier_summaryType. For
							// example, "nmcs_101_<ms>_ab-cd_1" gives SPID 101, SUPPLIER "ab_cd"
							// and SUCCESS set to the value. Keys with fewer than five parts are
							// skipped, yet still deleted with the bucket.
							String[] ss = k.split("_");
							if(ss.length >= 5){
								String type = ss[0];
								String spId = ss[1];
								String timestamp = ss[2];
								String supplier = ss[3];
								String summaryType = ss[4];
								Map<String,String> record = new HashMap<>();
								record.put("SPID", spId);
								// The timestamp part is read as epoch milliseconds.
								String monitorTime = FAST_DATE_FORMAT.format(new Date(Long.parseLong(timestamp))) + ":00";
								record.put("MONITORTIME", monitorTime);
								record.put("SUPPLIER", supplier.replace("-", "_"));

								// Only nmcs and nmcf set a count column; any other type yields a
								// record with neither SUCCESS nor FAIL.
								if("nmcs".equals(type)){
									record.put("SUCCESS", v);
								} else if("nmcf".equals(type)){
									record.put("FAIL", v);
								}

								record.put("SUMMARYTYPE",summaryType);

								// A positive id means a matching row exists, and that row is
								// updated by id.
								int repeatedId = nullMobileCheckDAO.checkRepeat(record);
								boolean b;
								if (repeatedId > 0) {
									// 修改
									b = nullMobileCheckDAO.updateData(record, repeatedId);

								} else {
									// 写库
									b = nullMobileCheckDAO.insertData(record);
								}

								if (!b) {
									String json = JSON.toJSONString(record);
									logger.info(json + " not update,put reUpdate mq");
									JedisUtil.lpush(RESTAT_MQ, json);
								}
								long duration = System.currentTimeMillis() - start;
								logger.info(b + ":process line " + record + " (" + duration + "ms)");
							}

						}

					}
					// The bucket hash and its flag are removed once every key is handled, even
					// when the hash was empty. Failed records survive only on the retry list.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
				}


			}

		} catch (Exception e) {
			logger.warn("stat error:" + e.getMessage(), e);
		}

	}

    private void restat() {
        // 重新统计
        try {
            // The length is read once. lpush adds at the head while rpop takes from the tail, so
            // records re-queued in this pass wait for the next pass.
            Long len = JedisUtil.llen(RESTAT_MQ);
            if (len != null && len > 0) {
                logger.info("restat size:" + len);
                for (int i = 0; i < len; i++) {
                    String json = JedisUtil.rpop(RESTAT_MQ);
                    Map<String, String> record = JSON.parseObject(json, new TypeReference<Map<String, String>>() {
					});

                    int repeatedId = nullMobileCheckDAO.checkRepeat(record);
					boolean b;
					if (repeatedId > 0) {
						// 修改
						b = nullMobileCheckDAO.updateData(record, repeatedId);
					} else {
						// 写库
						b = nullMobileCheckDAO.insertData(record);
					}

                    if (!b) {
                        logger.info("record:" + record + " not update");
                         String retry = record.get("retry");
                         // Trace: a record from stat has no retry, so times is 0 and it is
                         // re-queued with "1". Each further failure adds one. A record read with
                         // times 6 is logged and dropped, so restat writes a record at most seven
                         // times.
                         int times = StringUtils.isEmpty(retry) ? 0 :  Integer.parseInt(retry);
                         if (times == 0) {
                            record.put("retry", "1");
                        } else {
                            record.put("retry", String.valueOf(times + 1));
                        }

                        if (times <= 5) {
                            JedisUtil.lpush(RESTAT_MQ, JSONObject.toJSONString(record));

                        }else {
                            logger.info("重试次数超过5次，不再重试, msg:"+record);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the drain for this pass; records not yet popped stay on the list.
            logger.warn("restat error:" + e.getMessage(), e);
        }
    }

    
	
}
