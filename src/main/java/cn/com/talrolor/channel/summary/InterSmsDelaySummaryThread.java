/*
 * Moves per-interval international delay counters from Redis hashes into the database once per
 * interval, then retries rows that failed. The hash inter_deley_sum_flag lists interval start
 * times. For each interval whose bucket has closed, the counter hash inter_deley_sum_<time> is
 * read, each entry is turned into a record by submitTotal or arriveTotal, and the record is
 * inserted or updated through the DAO. Failed records go onto a Redis list that restat drains in
 * the same cycle. Each closed interval's counter hash and flag field are deleted afterwards,
 * whatever the outcome.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.InterSmsDelaySummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterSmsDelaySummaryThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(InterSmsDelaySummaryThread.class);

	/**
	 * Bucket width in seconds, default 30. It is also the sleep between cycles and the minimum age
	 * before an interval is summarised.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);

	/**
	 * Redis list of record JSON awaiting another write. Records are pushed on the left and popped
	 * on the right, so the oldest comes first.
	 */
	private static String RESTAT_MQ = "inter_deley_sum_retry";


	@Override
	public void run() {
		while (!stop) {
			try {
				// stat runs before restat, so records that stat fails to write are retried in the
				// same cycle.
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
		logger.info("SmsDelaySummaryThread  is stop");
		down = true;
	}

	private void stat() {
		try {
			logger.debug("execute SmsDelaySummaryThread start===========");
			String key = "inter_deley_sum_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			InterSmsDelaySummaryDAO interSmsDelaySummaryDAO = new InterSmsDelaySummaryDAO();
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
					String pnow = it.next();
					try {
						// Only a numeric field name is a valid interval. Anything else is removed
						// from the flag hash so it is not seen again.
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {//跳过非数字字段
						JedisUtil.hdel(key, pnow);
						continue;
					}
					// Start of the current bucket in epoch seconds. At 1000 s with interval 30
					// this is 990. Interval 975 gives a gap of 15 < 30 and waits; 960 gives 30 and
					// is processed, so only closed buckets are read.
					long pnow_1 = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
					if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field = "inter_deley_sum_" + pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if (spSum_map != null && spSum_map.size() > 0) {
						logger.info(field + ",inter_deley_map size:" + spSum_map.size());
						for (Iterator<String> iter = spSum_map.keySet().iterator(); iter.hasNext(); ) {
							long start = System.currentTimeMillis();
							String k = iter.next();
							String v = spSum_map.get(k);
							logger.info("key:" + k + ",value:" + v);
							String[] ss = k.split("_");
							// ss/sf keys carry type_spId_channel_time (4 parts), while as/af keys
							// add a delay band after the type and need 5 parts. Shorter keys are
							// skipped but still deleted with the hash below.
							if (ss != null && ss.length >= ("as".equals(ss[0]) || "af".equals(ss[0]) ? 5 : 4)) {//submit 为四位
								Map record = new HashMap();
								if ("ss".equals(ss[0]) || "sf".equals(ss[0])) {
									submitTotal(ss, record, v);
								}else if ("as".equals(ss[0]) || "af".equals(ss[0])) {
									arriveTotal(ss, record, v);
								}

								boolean repeat_b = interSmsDelaySummaryDAO.checkRepeat(record);
								boolean b = true;
								if (repeat_b) {
									b = interSmsDelaySummaryDAO.insert(record);
									logger.info("执行插入操作,result:" + b);
								} else {
									b = interSmsDelaySummaryDAO.update(record);
									logger.info("执行更新操作,result:" + b);
								}
								// A failed write is queued as JSON to the retry list, because the
								// counter hash is deleted below regardless of the outcome.
								if (!b) {
									String json = new JSONObject(record).toJSONString();
									logger.info(json + " not update,put reUpdate mq");
									JedisUtil.lpush(RESTAT_MQ, json);
								}
								long duration = System.currentTimeMillis() - start;
								logger.info(b + ":process line " + record + " (" + duration + "ms)");
							}
						}
					}
					// Deleted even when some records failed; those records survive only in the
					// retry list.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
				}
			}
		} catch (Exception e) {
			logger.warn("exception:" + e.getMessage(), e);
		}
		logger.debug("execute job end=============");
	}

	/**
	 * Maps a key such as ss_SP1_CH1_T1 to SPID SP1, CHANNELID CH1 and STAT_TIME T1, with the count
	 * stored as ALL_NUMBER for ss or SUBMIT_FAIL for sf.
	 */
	private void submitTotal(String[] ss, Map record, String v) {
		String spId = ss[1];
		String channelid = ss[2];
		String stat_time = ss[3];
		record.put("SPID", spId);
		record.put("CHANNELID", channelid);
		record.put("STAT_TIME", stat_time);
		if ("ss".equals(ss[0])) {
			record.put("ALL_NUMBER", v);
		}else if("sf".equals(ss[0])){
			record.put("SUBMIT_FAIL", v);
		}
	}

	/**
	 * Arrive keys put the delay band second, as in as_10_SP1_CH1_T1. The same count is stored
	 * twice: once as ARRIVE_SUCCESS or ARRIVE_FAIL, and once in the column for its band (5, 10,
	 * 20, 30, 60 or other). An unknown band fills only the success or fail column.
	 */
	private void arriveTotal(String[] ss, Map record,String v){
		String type = ss[1];
		String spId = ss[2];
		String channelid = ss[3];
		String stat_time = ss[4];
		record.put("SPID", spId);
		record.put("CHANNELID", channelid);
		record.put("STAT_TIME", stat_time);
		if ("as".equals(ss[0])) {
			record.put("ARRIVE_SUCCESS", v);
		}else if ("af".equals(ss[0])) {
			record.put("ARRIVE_FAIL", v);
		}
		if ("5".equals(type)) {
			record.put("FIVE_LESS", v);
		} else if ("10".equals(type)) {
			record.put("TEN_LESS", v);
		} else if ("20".equals(type)) {
			record.put("TEN_TO_TWENTY", v);
		} else if ("30".equals(type)) {
			record.put("TWENTY_TO_THIRTY", v);
		} else if ("60".equals(type)) {
			record.put("THIRTY_TO_SISTY", v);
		} else if ("other".equals(type)) {
			record.put("SISTY_MORE", v);
		}
	}
	/**
	 * Handles only the entries present at the start, since the length is read first. Records
	 * re-pushed during this pass wait for the next cycle.
	 */
	private void restat(){
		try{
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len!=null&&len>0){
				logger.info("restat size:" + len);
				InterSmsDelaySummaryDAO interSmsDelaySummaryDAO = new InterSmsDelaySummaryDAO();
				for(int i=0;i<len;i++){
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					boolean repeat_b = interSmsDelaySummaryDAO.checkRepeat(record);
					boolean b = true;
					if (repeat_b) {
						b = interSmsDelaySummaryDAO.insert(record);
					} else {
						b = interSmsDelaySummaryDAO.update(record);
					}
					if(!b){
						logger.info("record:"+ record + " not update");
						// The check uses retry as read, before the increment. A record is
						// re-queued while that value is null or at most 5, and is dropped after a
						// failure where it already carries 6.
						Integer retry = record.getInteger("retry");
						if (retry == null) {
							record.put("retry", 1);
						} else {
							record.put("retry", retry+1);
						}
						if(retry == null || retry<=5){
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
						}
					}
				}
			}
		}catch(Exception e){
			// An exception ends this pass, and entries not yet popped stay in the list for the
			// next cycle.
			logger.warn(e.getMessage());
		}
	}

}
