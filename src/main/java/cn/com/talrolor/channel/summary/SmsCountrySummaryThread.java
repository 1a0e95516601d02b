/*
 * Moves per-bucket message counters from Redis into a country summary table through
 * SmsCountrySummaryDAO. Every cycle, run calls stat once, then restat, then sleeps one interval.
 * stat reads the flag hash "country_sum_flag" and summarises each bucket older than one interval
 * from its "country_sum_<bucket>" hash, then deletes the bucket. Rows that fail to write go onto
 * the list "country_sum_retry", which restat replays with a slowed, high retry limit. Written rows
 * are appended to a success file, and rows that give up are written to a failure file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsCountrySummaryDAO;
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

public class SmsCountrySummaryThread extends HookThread{

	private static Logger logger = Logger.getLogger(SmsCountrySummaryThread.class);
	
	/**
	 * Seconds, defaulting to 30. It is the sleep between cycles, the bucket width and the minimum
	 * age a bucket needs before it is read.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval",30);
	
	/**
	 * Redis list of JSON rows whose insert or update failed. stat pushes to it and restat replays
	 * it.
	 */
	private static String RESTAT_MQ = "country_sum_retry";
	
	private static String countrySum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator + "countrysum" ; 
    
    /**
     * Destination for rows that exceed the retry limit, each tagged with a UUID.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(countrySum_fail_path,"countrysum_fail_");
    
    private static String countrySum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary") + File.separator + "countrysum" ; 
    
    /**
     * Destination for the JSON of each row reported as written, from both stat and restat.
     */
    private FileIntervalWriter writer_succ = new FileIntervalWriter(countrySum_succ_path,"countrysum_succ_",".txt","yyyyMMdd");
    
    @Override
    public void run(){
    	
    	while(!stop){
    		try {
				// stat runs once per cycle. With ten or more flag fields it takes every eligible
				// bucket in a single pass, so no drain loop is needed.
				stat();
				restat();
			} catch (Exception e) {
				e.printStackTrace();
			}
    		try {
				// The interval is converted to milliseconds; the default of 30 gives 30000 ms.
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	logger.info("SmsCountrySummaryThread  is stop");
    	// Sets the inherited down flag only once the loop has exited and no further stat or restat
    	// call will begin.
    	down = true;
    }
    
    @SuppressWarnings({ "unchecked","rawtypes" })
	private void stat(){
    	try {
    		logger.debug("execute job start===========");
    		
    		String key = "country_sum_flag";
    		Map<String,String> map = JedisUtil.hgetAll(key);
    		
    		SmsCountrySummaryDAO smsCountrySummaryDAO = new SmsCountrySummaryDAO();
    		
    		if(map != null && map.size() > 0){
    			logger.info(key+",map size:"+map.size());
    			Iterator<String> it = map.keySet().iterator();
    			
    			// There is no cap here: the threshold only decides whether counts are merged
    			// before writing.
    			if(map.size() >= 10){

    				Map<String,String> summary_record = new HashMap<String,String>();
    				List<String> list = new ArrayList<String>();
    				while(!stop && it.hasNext()){
    					
    					String pnow = it.next();
    					logger.info(pnow);
    					try {
    						// Only a numeric check. A non-numeric flag field is deleted from the
    						// flag hash and not summarised.
    						Long.valueOf(pnow);
    					} catch (NumberFormatException e) {
    						JedisUtil.hdel(key, pnow);
    						continue;
    					}
    					// Current epoch seconds floored to a bucket boundary. For example, 1000 s
    					// with an interval of 30 gives 990.
    					long pnow_1 = (System.currentTimeMillis()/1000)/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
    					// A bucket less than one interval old may still be receiving counts, so it
    					// is skipped and kept. With 990, bucket 970 is skipped and bucket 960 is
    					// read.
    					if(pnow_1 - Integer.valueOf(pnow)< REDIS_SUMMARY_INTERVAL){
    						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
    						continue;
    					}
    					
    					String field = "country_sum_"+pnow;
    					
    					// Fields are counter keys shaped
    					// type_spId_channelid_country_code_stat_time, and values are counts.
    					Map<String,String> spSum_map = JedisUtil.hgetAll(field);
    					
    					if(spSum_map != null && spSum_map.size() > 0){
    						logger.info(field+",spCountry_map size:"+spSum_map.size());
    						Iterator<String> iter = spSum_map.keySet().iterator();
    						while (iter.hasNext()) {
    							String k = iter.next();
    							String v = spSum_map.get(k);
    							
    							logger.info("key:"+k+",value:"+v);
    							
    							if(!summary_record.containsKey(k)){
    								summary_record.put(k, v);
    							}else{
    								String ov = summary_record.get(k);
    								// Equal keys from different buckets are summed as integers;
    								// for example, "3" and "4" give "7".
    								int nv = Integer.valueOf(ov) + Integer.valueOf(v);
    								summary_record.put(k, String.valueOf(nv));
    							}
    							
    						}		
    					}
    					// Only buckets that passed both checks are deleted later.
    					list.add(pnow);
    				}	

    				
    				//日志汇总
    				Iterator<String> sum_it = summary_record.keySet().iterator();
    				while(sum_it.hasNext()){
    					
    					long start = System.currentTimeMillis();
    					String k = sum_it.next();
						String v = summary_record.get(k);
						logger.info("countrySummary key:"+k+",value:"+v);
						
						
						// A key with fewer than five parts produces no row, yet its bucket is
						// still deleted.
						String[] ss = k.split("_");
    					if(ss != null && ss.length>=5){
    						
    						String type = ss[0];
    						String spId = ss[1];
    						String channelid = ss[2];

    						String country_code = ss[3];
    						String stat_time = ss[4];
    						
    						Map<String, Object> record = new HashMap<String, Object>();
    						
    						record.put("SPID", spId);
    						record.put("CHANNELID", channelid);
    						record.put("COUNTRY_CODE", country_code);
    						record.put("STAT_TIME", stat_time);
    						
    						// The type prefixes ss, sf, as and af pick the count column. Any other
    						// prefix leaves only the key columns in the row.
    						if("ss" .equals(type)){
								record.put("SUCC", v);
							}else if("sf" .equals(type)){
								record.put("FAIL", v);
							}else if("as" .equals(type)){
								record.put("ARRIVE_SUCC", v);
							}else if("af" .equals(type)){
								record.put("ARRIVE_FAIL", v);
							}
    						
    						
    						// A returned id of "0" means the row is inserted. Any other id is
    						// passed to update to pick the row to change.
    						String id = smsCountrySummaryDAO.checkRepeat(record);
    						boolean b = true;
    						if("0".equals(id)){
    							b  = smsCountrySummaryDAO.insert(record);
    						}else{
    							b = smsCountrySummaryDAO.update(record,id);
    						}
    						String json =new JSONObject(record).toJSONString();
    						// A row that did not write is queued for restat; a row that wrote is
    						// logged to the success file.
    						if(!b){
    							logger.info(json+" not update,put reUpdate mq");
    							JedisUtil.lpush(RESTAT_MQ, json);
    						}else{
    							writer_succ.writeRecord(json);
    						}
    						
    						long duration = System.currentTimeMillis() - start;
    						
    						logger.info(b+":process line "+record + " ("+duration+"ms)");
    					}
    				}
    				
    				// Buckets are removed only after every merged row is handled. An exception
    				// earlier leaves them for the next cycle.
    				for(int i=0 ; i<list.size();i++){	
    					
    					String pnow = list.get(i);
    					logger.info("delete:"+pnow);
    				
    					String field = "country_sum_"+pnow;

    					JedisUtil.del(field);
    				
    					JedisUtil.hdel(key, pnow);
    				}
    				
    				
    			}else{
    				
    				// Below ten flag fields, each bucket is written directly, one row per counter.
    				while(!stop && it.hasNext()){
        				String pnow = it.next();
        				logger.info(pnow);
        				try {
    						Long.valueOf(pnow);
    					} catch (NumberFormatException e) {
    						JedisUtil.hdel(key, pnow);
    						continue;
    					}
        				long pnow_1 = (System.currentTimeMillis()/1000)/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
        				if(pnow_1 - Integer.valueOf(pnow)< REDIS_SUMMARY_INTERVAL){
        					logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
        					continue;
        				}
        				
        				String field = "country_sum_"+pnow;
        				
    					Map<String,String> spSum_map = JedisUtil.hgetAll(field);
    					
    					if(spSum_map != null && spSum_map.size() > 0){
    						logger.info(field+",spProvince_map size:"+spSum_map.size());
    						Iterator<String> iter = spSum_map.keySet().iterator();
    						while (iter.hasNext()) {
    							long start = System.currentTimeMillis();
    							String k = iter.next();
    							String v = spSum_map.get(k);
    							
    							logger.info("key:"+k+",value:"+v);
    							
    							
    							String[] ss = k.split("_");
        						if(ss != null && ss.length>=5){
        							
        							String type = ss[0];
        							String spId = ss[1];
        							String channelid = ss[2];

        							String country_code = ss[3];
        							String stat_time = ss[4];
        							
        							Map<String, Object> record = new HashMap<String, Object>();
        							
        							record.put("SPID", spId);
        							record.put("CHANNELID", channelid);
        							record.put("COUNTRY_CODE", country_code);
        							record.put("STAT_TIME", stat_time);
        							
        							if("ss" .equals(type)){
    									record.put("SUCC", v);
    								}else if("sf" .equals(type)){
    									record.put("FAIL", v);
    								}else if("as" .equals(type)){
    									record.put("ARRIVE_SUCC", v);
    								}else if("af" .equals(type)){
    									record.put("ARRIVE_FAIL", v);
    								}
        							
        							
        							String id = smsCountrySummaryDAO.checkRepeat(record);
        							boolean b = true;
        							if("0".equals(id)){
        								b  = smsCountrySummaryDAO.insert(record);
        							}else{
        								b = smsCountrySummaryDAO.update(record,id);
        							}
        							String json = new JSONObject(record).toJSONString();
        							if(!b){
        								logger.info(json+" not update,put reUpdate mq");
        								JedisUtil.lpush(RESTAT_MQ, json);
        							}else{
        								writer_succ.writeRecord(json);
        							}
        							long duration = System.currentTimeMillis() - start;
        							
        							logger.info(b+":process line "+record + " ("+duration+"ms)");
        						}
    						}		
    					}
    					// The bucket is cleared whether its rows were written or queued for retry.
    					JedisUtil.del(field);
    					JedisUtil.hdel(key, pnow);
            		}
    				
    			}
    			
    		}
    		
		} catch (Exception e) {
			logger.warn(e);
		}
		logger.debug("execute job end=============");
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private void restat(){
    	
    	try {
    		// The count is taken once, so rows re-queued during this pass wait for the next cycle.
    		Long len = JedisUtil.llen(RESTAT_MQ);
    		
			if(len != null && len > 0){
				logger.info("restat size:"+len);
				
				SmsCountrySummaryDAO smsCountrySummaryDAO = new SmsCountrySummaryDAO();
				
				for (int i = 0; i < len; i++) {
					// lpush adds at the head and rpop takes from the tail, so replay is oldest
					// first.
					String json = JedisUtil.rpop(RESTAT_MQ);
					
					JSONObject record = JSON.parseObject(json);
					String id = smsCountrySummaryDAO.checkRepeat(record);
					boolean b = true;
					
					if("0".equals(id)){
						b = smsCountrySummaryDAO.insert(record);
					}else{
						b = smsCountrySummaryDAO.update(record,id);
					}
					
					if(!b){
						logger.info("record:"+record+" not update");
						
						// retry is the stored count before this failure. The queued row carries
						// that count plus one, or 1 when there was none.
						Integer retry = record.getInteger("retry");
						if(retry == null){
							record.put("retry", 1);
						}else{
							record.put("retry", retry + 1);
						}
						
						// Stored counts up to 3600 re-queue, so a row is replayed until it carries
						// 3601. Only the next failure after that sends it to the failure file.
						if(retry == null || retry <= 3600){
							//在放到mq
							JedisUtil.lpush(RESTAT_MQ,record.toJSONString());
							// From a stored count of 10 onward, each re-queue pauses one second,
							// which slows a pass that is made of repeated failures. An interrupt
							// during this pause ends the pass in the catch below.
							if(retry != null && retry >=10){
								
								Thread.sleep(1000);
							}
						}else{
							//记录文件
							logger.info(record.toJSONString());
							
							String uuid = UUID.randomUUID().toString().replace("-","").toLowerCase();
							// The row is given a 32-character lowercase hex id before it is
							// written to the failure file.
							record.put("UUID", uuid);
							
							writer.writeRecord(record.toJSONString());
						}
						
					}else{
						// Writes the popped text unchanged, including any retry count it carried.
						writer_succ.writeRecord(json);
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e);
		}
    	
    }
    
    
}
