/*
 * Moves per-interval international SP counters from Redis into the database using the same
 * closed-bucket schedule as the delay summary. Interval times come from the hash inter_sp_sum_flag
 * and counters from inter_sp_sum_<time>. Each counter becomes a single-column record that is
 * inserted or updated, and its JSON goes to a success file. Failed writes go to the
 * inter_sp_sum_retry list, which restat retries; once a record has been retried more than 3600
 * times, it is written with a UUID to a fail file instead. Counter hashes are deleted after each
 * interval whatever the outcome.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.InterSpSummaryDAO;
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

public class InterSpSummaryThread extends HookThread {

	private static Logger logger = Logger.getLogger(InterSpSummaryThread.class);

	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);

	private static String RESTAT_MQ = "inter_sp_sum_retry";

	/**
	 * Failed records are written under the fail_path setting plus interspsum, through writer.
	 */
	private static String spSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail")+ File.separator+"interspsum";

	private FileIntervalWriter writer = new FileIntervalWriter(spSum_fail_path, "spsum_fail_");

	private static String spSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary")+ File.separator+"interspsum";
	/**
	 * Receives the JSON of every successful write from both stat and restat; built with a .txt
	 * suffix and a yyyyMMdd pattern.
	 */
	private FileIntervalWriter writer_succ = new FileIntervalWriter(spSum_succ_path, "spsum_succ_", ".txt","yyyyMMdd");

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

			String key = "inter_sp_sum_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			InterSpSummaryDAO interSpSummaryDAO = new InterSpSummaryDAO();
			
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				// Also checks stop, so shutdown can break off between intervals. An interval not
				// yet reached keeps its flag and counters in Redis.
				for (Iterator<String> it = map.keySet().iterator(); it.hasNext() && !stop;) {
					String pnow = it.next();
					logger.info(pnow);
					try {
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {//跳过非数字字段
						JedisUtil.hdel(key, pnow);
						continue;
					}
					// Same closed-bucket test as the delay summary: with interval 30 at 1000 s the
					// bucket start is 990, so only intervals of 960 or earlier are read.
					long pnow_1 = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
					if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field = "inter_sp_sum_" + pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if (spSum_map != null && spSum_map.size() > 0) {
						logger.info(field + ",interSpSum_map size:" + spSum_map.size());
						for (Iterator<String> iter = spSum_map.keySet().iterator(); iter.hasNext();) {
							long start = System.currentTimeMillis();
							String k = iter.next();
							String v = spSum_map.get(k);
							logger.info("key:" + k + ",value:" + v + ",pnow:" + pnow);
							String[] ss = k.split("_");
							// Each counter yields SPID, STAT_TIME and one count column; for
							// example, as_SP1_T1 = 42 sets ARRIVE_SUCC to 42. Unknown types carry
							// only SPID and STAT_TIME.
							if (ss != null && ss.length >= 3) {//key 为 类型_spId_统计时间 格式
								String type = ss[0];
								String spId = ss[1];
								String stat_time = ss[2];
								Map record = new HashMap();
								record.put("SPID", spId);
								record.put("STAT_TIME", stat_time);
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
								}
								boolean repeat_b = interSpSummaryDAO.checkRepeat(record);
								boolean b = true;
								if (repeat_b) {
									b = interSpSummaryDAO.insert(record);
								} else {
									b = interSpSummaryDAO.update(record);
								}
								// Serialised before the branch so that the same JSON goes to
								// either the retry list or the success file.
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
					// Removed after processing regardless of failures; failed records survive only
					// in RESTAT_MQ.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
				}
			}

		} catch (Exception e) {
			logger.warn(e);
		}
		logger.debug("execute job end=============");
	}
	
	private void restat(){
		try{
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len!=null&&len>0){
				logger.info("restat size:" + len);
				InterSpSummaryDAO interSpSummaryDAO = new InterSpSummaryDAO();
				// Bounded by the length read at the start, so re-queued records are not retried
				// again within this pass.
				for(int i=0;i<len;i++){
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					boolean repeat_b = interSpSummaryDAO.checkRepeat(record);
					boolean b = true;
					if (repeat_b) {
						b = interSpSummaryDAO.insert(record);
					} else {
						b = interSpSummaryDAO.update(record);
					}
					if(!b){
						logger.info("record:"+ record + " not update");
						Integer retry = record.getInteger("retry");
						if (retry == null) {
							record.put("retry", 1);
						} else {
							record.put("retry", retry+1);
						}
						// Uses retry as read, before the increment. A record is re-queued while
						// that value is null or at most 3600, and one read with 3601 goes to the
						// fail file instead.
						if(retry == null || retry<=3600){//3600次未处理成功，写入文件
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
							// From a read value of 10 on, each re-queue pauses for a second, which
							// also delays the rest of this pass and the next stat.
							if(retry != null && retry>=10){
								Thread.sleep(1000);
							}
						}else{
							logger.info(record.toJSONString());
							// A random hex id with the dashes removed, added to the record as UUID
							// before it goes to the fail file.
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
					}else{
						// Writes the popped string as-is, including any retry count from earlier
						// passes.
						writer_succ.writeRecord(json);
					}
				}
			}
		}catch(Exception e){
			// Logs only the exception's string form. Entries not yet popped stay queued for the
			// next cycle.
			logger.warn(e);
		}
	}

}
