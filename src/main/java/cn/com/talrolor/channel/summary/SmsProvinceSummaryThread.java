/*
 * Moves per-interval province counters from Redis into the database on a background thread. A
 * Redis flag hash lists bucket numbers, and each bucket at least one interval old has a hash of
 * counters. Each counter key holds a type, sp id, channel id, otype, province and stat time.
 * stat() writes each counter as an insert or an update of the row that checkRepeat finds, queueing
 * failures as JSON on a Redis retry list. restat() replays that list, logging successes to a daily
 * file and, past the retry limit, to a failure file. run() repeats stat while many flags remain,
 * then calls restat, then sleeps one interval.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsProvinceSummaryDAO;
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

public class SmsProvinceSummaryThread extends HookThread{
private static Logger logger = Logger.getLogger(SmsProvinceSummaryThread.class);
	
	/**
	 * Interval in seconds, used as the sleep between cycles and as the bucket width that marks a
	 * bucket ready.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Redis list of JSON records whose database write failed, pushed with lpush and replayed by
	 * restat.
	 */
	private static String RESTAT_MQ = "provc_sum_retry";
	private static String provinceSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator + "provincesum";
	/**
	 * Gets records that passed the retry limit, tagged with a random UUID.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(provinceSum_fail_path,"provincesum_fail_");
	
	private static String provinceSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary") + File.separator + "provincesum";
	/**
	 * Gets each record restat stored, with a new file each day.
	 */
	private FileIntervalWriter writer_succ = new FileIntervalWriter(provinceSum_succ_path,"provincesum_succ_", ".txt", "yyyyMMdd");
	
	@Override
	public void run() {
		// Runs until the inherited stop flag is set, then raises down to mark the thread as done.
		while(!stop){
			// A pass with 60 flags returns 40 and another pass follows; a pass with 25 flags
			// returns 5 and the loop moves on to restat.
			try {
				while(!stop && stat() >= 20);
				
				restat();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Sleeping after every cycle, even a failed one, limits retries against an outage
				// to once per interval.
				Thread.sleep(REDIS_SUMMARY_INTERVAL*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsProvinceSummaryThread  is stop");
		down = true;
	}
	
	/**
	 * Summarises ready buckets and returns map.size() - 20 when it batched them, else 0; an
	 * exception is logged and gives 0. The batched path merges all ready buckets first, and the
	 * other path writes each counter as it is read.
	 */
	private int stat(){
		try{
			logger.debug("execute job start===========");
			String key = "provc_sum_flag";
			Map<String,String> map = JedisUtil.hgetAll(key);
			SmsProvinceSummaryDAO smsProvinceSummaryDAO = new SmsProvinceSummaryDAO();
			if(null != map && map.size() > 0){
				logger.info(key + ",map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				if(map.size() >= 20){
					Map<String,String> summary_record = new HashMap<String,String>();
					List<String> list = new ArrayList<String>();
					while(!stop && it.hasNext()){
						String pnow = it.next();
						logger.info(pnow);
						try{
							// A non-numeric bucket name is deleted from the flag hash so it is not
							// checked again.
							Long.valueOf(pnow); //pnow可能是非数字
						}catch (NumberFormatException e) {
							JedisUtil.hdel(key, pnow);
							continue; 
						}
						// Example with interval 30 at 2005 s: now is 1980, bucket 1965 is 15
						// behind and waits, and bucket 1950 is 30 behind and is processed.
						long now = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
						if((now-Integer.valueOf(pnow))<REDIS_SUMMARY_INTERVAL){
							logger.info("now:"+now+",pnow"+pnow+",duration less:" + REDIS_SUMMARY_INTERVAL);
							continue;
						}
						String field = "provc_sum_" + pnow;
						Map<String, String> spSum_map = JedisUtil.hgetAll(field);
						if(null != spSum_map && spSum_map.size() > 0){
							logger.info(field + ",spProvince_map size:" + spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();
							while(iter.hasNext()){
								String k = iter.next();
								String v = spSum_map.get(k);
								logger.info("key:"+k+",value:" + v + ",pnow:" + pnow);
										
								// Counts for one key across buckets add up, e.g. "10" and "5"
								// become "15"; a non-integer value throws and ends the pass before
								// any deletion.
								if (!summary_record.containsKey(k)) {
									summary_record.put(k, v);
								} else {
									String ov = summary_record.get(k);
									int nv = Integer.valueOf(ov) + Integer.valueOf(v);
									summary_record.put(k, String.valueOf(nv));
								}
								
							}
						}
							
						// Only buckets that passed the age check are recorded, so only they are
						// deleted below.
						list.add(pnow);
					}
					Iterator<String> sum_it = summary_record.keySet().iterator();
					while(sum_it.hasNext()){
						long start = System.currentTimeMillis();
						String k = sum_it.next();
						String v = summary_record.get(k);
						logger.info("summary key:"+k+",value:" + v);

						String[] ss = k.split("_");
						// Keys need at least six parts; shorter keys are dropped without a
						// database write, and parts beyond the sixth are ignored.
						if(null != ss && ss.length >= 6){
							String type = ss[0];
							String spId = ss[1];
							String channelid = ss[2];
							String otype = ss[3];
							String province = ss[4];
							String stat_time = ss[5];
							Map record = new HashMap();
							record.put("SPID", spId);
							record.put("CHANNELID", channelid);
							record.put("OTYPE", otype);
							record.put("PROVINCE", province);
							record.put("STAT_TIME", stat_time);
							
							// The type prefix chooses the count column, and an unknown prefix
							// writes a record without any count.
							if("ss".equals(type)){
								record.put("SUCC", v);
							}else if("sf".equals(type)){
								record.put("FAIL", v);
							}else if("as".equals(type)){
								record.put("ARRIVE_SUCC", v);
							}else if("af".equals(type)){
								record.put("ARRIVE_FAIL", v);
							}
							// "0" means no matching row and leads to an insert; any other value is
							// the id to update.
							String id = smsProvinceSummaryDAO.checkRepeat(record);
							boolean b = true;
							if("0".equals(id)){
								b = smsProvinceSummaryDAO.insert(record);
							}else{
								b = smsProvinceSummaryDAO.update(record, id);
							}
							String json = new JSONObject(record).toJSONString();
							// A failed write is only queued here; restat retries it later.
							if(!b){
								logger.info(json + " not update,put reUpdate mq");
								JedisUtil.lpush(RESTAT_MQ, json);
							}
							
							long duration = System.currentTimeMillis()-start;
							logger.info(b + ":process line " + record + " ("+duration+"ms)");
						}					
					}
					// Deletion runs after all writes, so a failure part-way leaves every bucket in
					// Redis for the next pass.
					for(int i =0; i < list.size(); i++){
						String pnow = list.get(i);
						logger.info("provc delete:" + pnow);
						String field = "provc_sum_" + pnow;
						JedisUtil.del(field);
						JedisUtil.hdel(key, pnow);
					}
					return map.size() - 20;
				}else{
					// Fewer than 20 flags: each ready bucket is written and deleted in turn.
					while(!stop && it.hasNext()){
						String pnow = it.next();
						logger.info(pnow);
						try{
							Long.valueOf(pnow); //pnow可能是非数字
						}catch (NumberFormatException e) {
							JedisUtil.hdel(key, pnow);
							continue; 
						}
						long now = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
						if((now-Integer.valueOf(pnow))<REDIS_SUMMARY_INTERVAL){
							logger.info("now:"+now+",pnow"+pnow+",duration less:" + REDIS_SUMMARY_INTERVAL);
							continue;
						}
						String field = "provc_sum_" + pnow;
						Map<String, String> spSum_map = JedisUtil.hgetAll(field);
						if(null != spSum_map && spSum_map.size() > 0){
							logger.info(field + ",spProvince_map size:" + spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();
							while(iter.hasNext()){
								long start = System.currentTimeMillis();
								String k = iter.next();
								String v = spSum_map.get(k);
								logger.info("key:"+k+",value:" + v + ",pnow:" + pnow);
										
								String[] ss = k.split("_");
								if(null != ss && ss.length >= 6){
									String type = ss[0];
									String spId = ss[1];
									String channelid = ss[2];
									String otype = ss[3];
									String province = ss[4];
									String stat_time = ss[5];
									Map record = new HashMap();
									record.put("SPID", spId);
									record.put("CHANNELID", channelid);
									record.put("OTYPE", otype);
									record.put("PROVINCE", province);
									record.put("STAT_TIME", stat_time);
									
									if("ss".equals(type)){
										record.put("SUCC", v);
									}else if("sf".equals(type)){
										record.put("FAIL", v);
									}else if("as".equals(type)){
										record.put("ARRIVE_SUCC", v);
									}else if("af".equals(type)){
										record.put("ARRIVE_FAIL", v);
									}
									String id = smsProvinceSummaryDAO.checkRepeat(record);
									boolean b = true;
									if("0".equals(id)){
										b = smsProvinceSummaryDAO.insert(record);
									}else{
										b = smsProvinceSummaryDAO.update(record, id);
									}
									String json = new JSONObject(record).toJSONString();
									if(!b){
										logger.info(json + " not update,put reUpdate mq");
										JedisUtil.lpush(RESTAT_MQ, json);
									}
									
									long duration = System.currentTimeMillis()-start;
									logger.info(b + ":process line " + record + " ("+duration+"ms)");
								}					
							}
						}
						// Runs even when some of the bucket's writes were sent to the retry list.
						JedisUtil.del(field);
						JedisUtil.hdel(key, pnow);
					}
					return 0;
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage(),e);
		}
		logger.debug("execute job end=============");
		return 0;
	}
	/**
	 * Pops exactly the number of entries counted at the start, so records pushed back in this pass
	 * are left for the next cycle.
	 */
	private void restat(){
		try{
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(null != len && len > 0){
				logger.info("restat size:" + len);
				SmsProvinceSummaryDAO smsProvinceSummaryDAO = new SmsProvinceSummaryDAO();
				for(int i = 0; i < len; i++){
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String id = smsProvinceSummaryDAO.checkRepeat(record);
					boolean b = true;
					if("0".equals(id)){
						b = smsProvinceSummaryDAO.insert(record);
					}else{
						b = smsProvinceSummaryDAO.update(record, id);
					}
					
					if(!b){
						logger.info("record:"+record+" not update");
						// The count is read before it is raised, and the first failure here stores
						// 1. Requeueing continues while the stored value is at most 3600; the
						// attempt that finds 3601 sends the record to the failure file.
						Integer retry = record.getInteger("retry");
						if(retry == null){
							record.put("retry", 1);
						}else{
							record.put("retry", retry+1);
						}
						if(retry == null || retry <= 3600){
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
							
							// Once the stored count reaches ten, each requeue waits one second.
							if(retry != null && retry >= 10){
								Thread.sleep(1000L);
							}
						}else{
							logger.info(record.toJSONString());
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString()); // 失败样本
						}
					}else{
						// The popped JSON is written unchanged, including any retry count.
						writer_succ.writeRecord(json);
					}
				}
				
			}
			
		}catch(Exception e){
			logger.warn(e);
		}
		
	}
	
}
