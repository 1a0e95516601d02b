/*
 * Periodically turns per-SP counters staged in Redis into rows of a day summary table. Each pass
 * reads the flag hash sp_day_sum_flag, whose fields are timestamps in seconds. For every bucket at
 * least one interval old, it reads hash sp_day_sum_<timestamp>, maps each counter field to one
 * column, and inserts or updates the row through SmsSpDaySummaryDAO. Failed writes are queued as
 * JSON in sp_day_sum_retry, which restat drains later in the same pass; written records go to a
 * success file, and records that keep failing go to a fail file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpDaySummaryDAO;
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
 * sp日统计job
 */
public class SmsSpDaySummaryThread extends HookThread {
	
	private static Logger logger = Logger.getLogger(SmsSpDaySummaryThread.class);
	
	/**
	 * In seconds; used both as the sleep between passes and as the width of a timestamp bucket,
	 * default 30.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = 
			SystemMessage.getInteger("redis.summary.interval", 30);//sp日统计间隔
	
	private static String RESTAT_MQ="sp_day_sum_retry";//spsummary的重统计队列

	// 统计失败写文件目录，用于重做
	private static String spSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail")
			+ File.separator + "spdaysum";
	/**
	 * Receives records that used up their retries in restat, under fail_path/spdaysum with the
	 * prefix spdaysum_fail_.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(
			spSum_fail_path, "spdaysum_fail_");
	
	private static String spSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary")
			+ File.separator + "spdaysum";
	
	/**
	 * Receives the JSON of every record written, from both stat and restat, using the date pattern
	 * yyyyMMdd.
	 */
	private FileIntervalWriter writer_succ = new FileIntervalWriter(
			spSum_succ_path, "spdaysum_succ_",".txt","yyyyMMdd");
	
	@Override
	public void run() {
		// stat runs before restat so failures from this pass are retried at once; exceptions are
		// swallowed so the loop only ends when stop is set.
		while (!stop) {
			try {
				stat();//更新sp统计数据
				restat();//重统计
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
	
	
	private void stat(){
		try {
			logger.debug("execute job start===========");
			String key = "sp_day_sum_flag";
			Map<String,String> map = JedisUtil.hgetAll(key);
			SmsSpDaySummaryDAO smsSpDaySummaryDAO = new SmsSpDaySummaryDAO();
			if(map != null && map.size() >0){
				logger.info(key+",map size:"+map.size());
				Iterator<String> it = map.keySet().iterator();
				// stop is checked only between buckets, so a bucket already started is finished
				// and deleted.
				while (!stop && it.hasNext()) {
					String pnow = it.next();//时间戳（秒），比如1545138900
					logger.info(pnow);
					try{
						// A non-numeric field is removed from the flag hash so later passes do not
						// see it again.
						Long.valueOf(pnow);
					}catch(NumberFormatException e){
						JedisUtil.hdel(key, new String[]{pnow});
						continue;
					}
					// Now is floored to the interval: with 30 and now 1545138925 this gives
					// 1545138900. Bucket 1545138900 (difference 0) is skipped, while 1545138870
					// (difference 30) is summed.
					long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;//1545138900
					if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL){ 
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL); //tick没到不统计
						continue;
					}
					String field = "sp_day_sum_"+pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if(spSum_map != null && spSum_map.size() >0){
						logger.info(field+",spSum_map size:"+spSum_map.size());
						Iterator<String> iter = spSum_map.keySet().iterator();
						while (iter.hasNext()) {
							long start = System.currentTimeMillis();
							String k = iter.next();
							String v = spSum_map.get(k);
							logger.info("key:"+k+",value:"+v+",pnow:"+pnow);
							// Fields have the form type_spId_statTime; parts after the third are
							// ignored and shorter fields are skipped. An unknown type still
							// produces a record holding only SPID and STAT_TIME.
							String[] ss = k.split("_");
							if(ss != null && ss.length >=3){
								String type = ss[0];
								String spId = ss[1];
								String stat_time = ss[2];
								Map<String,Object> record = new HashMap<String,Object>();
								record.put("SPID", spId);
								record.put("STAT_TIME", stat_time);
								
								if("ss".equals(type)){
									record.put("SUCC", v);
								}else if("sf".equals(type)){
									record.put("FAIL", v);
								}else if("as".equals(type)){
									record.put("ARRIVE_SUCC", v);
								}else if("af".equals(type)){
									record.put("ARRIVE_FAIL", v);
								}else if("aps".equals(type)){
									record.put("ARRIVE_SUCC_PHONE", v);
								}else if("apf".equals(type)){
									record.put("ARRIVE_FAIL_PHONE", v);
								}else if("sps".equals(type)){
									record.put("SUCC_PHONE", v);
								}else if("spf".equals(type)){
									record.put("FAIL_PHONE", v);
								}else if("pps".equals(type)){
									record.put("PUSH_SUCC", v);
								}
								// A result of "0" leads to an insert; any other value is used as
								// the row id for the update.
								String id = smsSpDaySummaryDAO.checkRepeat(record);
								boolean b = true;
								if("0".equals(id)){
									b = smsSpDaySummaryDAO.insert(record);//插入更新
								}else{
									b = smsSpDaySummaryDAO.update(record, id);
								}
								String json = new JSONObject(record).toJSONString();
								if(!b){
									logger.info(json+" not update,put reUpdate mq");
									JedisUtil.lpush(RESTAT_MQ, new String[]{json});
								}else{
									writer_succ.writeRecord(json);
								}
								long duration = System.currentTimeMillis() - start;
								logger.info(b+":process line " + record+" (" + duration + "ms)");
							}
						}
					}
					//删除缓存
					JedisUtil.del(new String[]{field});
					// Both deletes run even if single records failed, because those are already in
					// the retry list. An exception before this point leaves the bucket for the
					// next pass.
					JedisUtil.hdel(key, new String[]{pnow});
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		logger.debug("execute job end=============");
	}
	
	
	/**
	 * 重统计spsummary
	 */
	private void restat(){
		try{
			// len is read once and that many entries are popped from the right, while re-queued
			// entries are pushed on the left, so retries land behind the entries still waiting.
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len != null && len > 0){
				logger.info("restat size:"+len);
				SmsSpDaySummaryDAO smsSpDaySummaryDAO = new SmsSpDaySummaryDAO();
				for(int i=0;i< len;i++){
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String id = smsSpDaySummaryDAO.checkRepeat(record);
					boolean b = true;
					if("0".equals(id)){
						b = smsSpDaySummaryDAO.insert(record);//插入更新
					}else{
						b = smsSpDaySummaryDAO.update(record, id);
					}
					if(!b){
						logger.info("record:"+record+" not update");
						// The retry count travels inside the JSON record; absent means this is the
						// first failure, which gives 1.
						Integer retry = record.getInteger("retry");
						if(retry == null){
							record.put("retry", 1);
						}else{
							record.put("retry", retry+1);//重试次数
						}
						retry = record.getInteger("retry");
						// Up to 3600 re-queues are allowed, and from the tenth each failure sleeps
						// one second. After that, the record gets a random 32-character hex UUID
						// and goes to the fail file instead.
						if(retry <= 3600){
							JedisUtil.lpush(RESTAT_MQ, new String[]{record.toJSONString()});//重新update
							if(retry >= 10){
								Thread.sleep(1000);//重试10次以上sleep
							}
						}else{
							logger.info(record.toJSONString());
							String uuid = UUID.randomUUID().toString().replace("-","").toLowerCase();//流水
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
					}else{//成功的当前写到日志中
						writer_succ.writeRecord(json);
					}
				}
			}
		}catch(Exception e){
			logger.warn(e);
		}
	}
	
}
