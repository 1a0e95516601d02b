/*
 * Periodically folds delivery-delay counters staged in Redis into per-SP rows of a delay summary
 * table. Each pass reads the flag hash deley_sp_sum_flag, whose fields are timestamps in seconds.
 * It first sums the counters of every bucket at least one interval old into one record per spId
 * and stat time, then writes each record once through SmsDelayDaySummaryDAO, and only then deletes
 * the buckets it read. Failed writes are queued as JSON in delay_sp_sum_retry and retried by
 * restat at the end of the same pass.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsDelayDaySummaryDAO;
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

/**
 * sp延时统计job
 */
public class SmsSpDelaySummaryThread extends HookThread {
	
	private static Logger logger = LoggerFactory.getLogger(SmsSpDelaySummaryThread.class);
	
	/**
	 * Sets only the bucket width for the readiness check in stat; the run loop sleeps a fixed five
	 * seconds between passes.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = 
			SystemMessage.getInteger("redis.summary.interval", 30);//sp日统计间隔
	
	private static String RESTAT_MQ="delay_sp_sum_retry";//spsummary的重统计队列

	
	@Override
	public void run() {
		// stat runs before restat so this pass's failures are retried at once; exceptions are
		// swallowed so the loop only ends when stop is set.
		while (!stop) {
			try {
				stat();//更新sp延时统计数据
				restat();//重统计
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(5000);//sleep5s
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsSpDelaySummaryThread  is stop");
		down = true;
	}
	
	
	private void stat(){
		try {
			logger.debug("execute SmsSpDelaySummaryThread start===========");
			// Keyed by spId_statTime; each value is the record being built, mapping column names
			// to counts held as strings.
			Map<String,Map<String, String>> roundSpSum_map = new HashMap<String,Map<String, String>>();//累加分钟容器
			// Used as a set of the buckets read in this pass, and only these are deleted at the
			// end; the value "1" carries no meaning.
			Map<String,String> pnow_map = new HashMap<String,String>();//已统计的时间戳
			String key = "deley_sp_sum_flag";
			Map<String,String> map = JedisUtil.hgetAll(key);
			SmsDelayDaySummaryDAO smsDelaySummaryDAO = new SmsDelayDaySummaryDAO();
			if(map != null && map.size() >0){
				long be = System.currentTimeMillis();
				logger.info(key+",map size:"+map.size());
				Iterator<String> it = map.keySet().iterator();
				// stop is not checked here, so once started, a pass reads every bucket.
				while (it.hasNext()) {
					String pnow = it.next();//时间戳（秒），比如1545138900
					try{
						Long.valueOf(pnow);
					}catch(NumberFormatException e){
						// A non-numeric field is removed from the flag hash at once and is not
						// counted.
						JedisUtil.hdel(key, new String[]{pnow});
						continue;
					}
					// Now is floored to the interval: with 30 and now 1545138925 this gives
					// 1545138900. Bucket 1545138900 (difference 0) waits, while 1545138870
					// (difference 30) is read. Waiting buckets are not added to pnow_map, so they
					// survive this pass.
					long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;//1545138900
					if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL){ 
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL); //tick没到不统计
						continue;
					}
					String field = "deley_sp_sum_"+pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if(spSum_map != null && spSum_map.size() >0){
						logger.info(field+"累加前roundSpSum_map size:"+roundSpSum_map.size());
						logger.info(field+",deley_sp_map size:"+spSum_map.size());
						Iterator<String> iter = spSum_map.keySet().iterator();
						while (iter.hasNext()) {
							String k = iter.next();
							String v = spSum_map.get(k);
							logger.info("key:"+k+",value:"+v);
							String[] ss = k.split("_");
							// Only arrival fields are summed, shaped as or af, then delay band,
							// spId and stat time, e.g. as_5_S_T. Fields of other shapes are
							// ignored, but their bucket is still deleted.
							if(ss != null && ss.length >=4 && ("as".equals(ss[0])|| "af".equals(ss[0]))){
								String spId = ss[2];
								String stat_time = ss[3];
								String newKey =spId+"_"+stat_time; 
								// The same spId and stat time can appear in several buckets and
								// under several bands, so all of them merge into one record here.
								Map<String, String> record = roundSpSum_map.get(newKey);//累积
								if(record == null){
									record = new HashMap<String,String>();
									roundSpSum_map.put(newKey, record);
									arriveTotal(ss, record, v);
								}else{
									arriveTotalAdd(ss, record, v);
								}
							}
						}
					}
					// Marks the bucket for deletion even when its hash was empty or held no
					// arrival fields.
					pnow_map.put(pnow, "1");
				}
				long du_1 = System.currentTimeMillis() - be;
				logger.info("累加耗时=========du_1："+du_1+"(ms)");
				if(roundSpSum_map != null && roundSpSum_map.size() >0){//处理
					logger.info("累加后,roundSpSum_map size:"+roundSpSum_map.size());
					Iterator<String> iter = roundSpSum_map.keySet().iterator();
					while (iter.hasNext()) {//入库累加的数据
						long start = System.currentTimeMillis();
						String k = iter.next();
						Map<String, String> record = roundSpSum_map.get(k);
						logger.info("key:"+k+",value:"+record);
						// A result of "0" leads to an insert; any other value is used as the row
						// id for the update.
						String id = smsDelaySummaryDAO.checkRepeatDelay(record);
						boolean b = true;
						if("0".equals(id)){
							b = smsDelaySummaryDAO.insertDelay(record);//插入
							logger.info("执行插入操作,result:"+b);
						}else{
							b = smsDelaySummaryDAO.updateDelay(record, id);//更新本次统计数据
							logger.info("执行更新操作,result:"+b);
						}
						if(!b){
							JSONObject json = new JSONObject();
							// The record already holds strings, so the queued JSON keeps them as
							// strings when restat parses it back.
							json.putAll(record);
							logger.info(json+" not update,put reUpdate mq");
							JedisUtil.lpush(RESTAT_MQ, new String[]{json.toJSONString()});
						}
						long duration = System.currentTimeMillis() - start;
						logger.info(b+":process line " + record+" (" + duration + "ms)");
					}
				}
				// Deletion runs only after every record was written or queued. An exception
				// earlier skips it, leaving all buckets and flags in place, so the next pass reads
				// and sums them again.
				if(pnow_map != null && pnow_map.size() >0){
					logger.info("pnow_map size:"+pnow_map.size());
					//删除统计后的数据
					Iterator<String> iter = pnow_map.keySet().iterator();
					while (iter.hasNext()) {
						String pnow = iter.next();
						String field = "deley_sp_sum_"+pnow;
						//删除缓存
						JedisUtil.del(new String[]{field});
						JedisUtil.hdel(key, new String[]{pnow});
					}
				}
			}
		} catch (Exception e) {
			logger.warn("exception:"+e.getMessage(),e);
		}
		logger.debug("execute job end=============");
	}
	
	/**
	 * For three-part fields type_spId_statTime, sets SPID and STAT_TIME, plus ALL_NUMBER for ss or
	 * SUBMIT_FAIL for sf, to v. Any other type sets only the two identifiers.
	 */
	private void submitTotal(String[] ss,Map<String, String> record,String v){
		
		String spId = ss[1];
		String stat_time = ss[2];
		record.put("SPID", spId);
		record.put("STAT_TIME", stat_time);
		
		if("ss".equals(ss[0])){
			record.put("ALL_NUMBER", v);
		}else if("sf".equals(ss[0])){
			record.put("SUBMIT_FAIL", v);
		}
	}
	
	/**
	 * Same layout as submitTotal, but adds v to an existing count; a missing or empty count is
	 * replaced by v. Example: ALL_NUMBER "4" plus "3" gives "7".
	 */
	private void submitTotalAdd(String[] ss,Map<String, String> record,String v){
		
		String spId = ss[1];
		String stat_time = ss[2];
		record.put("SPID", spId);
		record.put("STAT_TIME", stat_time);
		
		if("ss".equals(ss[0])){
			String oldv = record.get("ALL_NUMBER");
			if(oldv!= null && !"".equals(oldv)){
				record.put("ALL_NUMBER", (Integer.valueOf(oldv)+Integer.valueOf(v))+"");
			}else{
				record.put("ALL_NUMBER", v);
			}
		}else if("sf".equals(ss[0])){
			String oldv = record.get("SUBMIT_FAIL");
			if(oldv!= null && !"".equals(oldv)){
				record.put("SUBMIT_FAIL", (Integer.valueOf(oldv)+Integer.valueOf(v))+"");
			}else{
				record.put("SUBMIT_FAIL", v);
			}
		}
	}
	
	/**
	 * Starts a record from the first arrival field seen for a spId and stat time. It sets the
	 * status column (ARRIVE_SUCCESS or ARRIVE_FAIL) and the delay band column chosen by ss[1] both
	 * to v. A band other than 5, 10, 20, 30, 60, 300, 600 or other sets no band column.
	 */
	private void arriveTotal(String[] ss,Map<String, String> record,String v){
		
		String type = ss[1];
		String spId = ss[2];
		String stat_time = ss[3];
		record.put("SPID", spId);
		record.put("STAT_TIME", stat_time);
		
		if("as".equals(ss[0])){
			record.put("ARRIVE_SUCCESS", v);
		}else if("af".equals(ss[0])){
			record.put("ARRIVE_FAIL", v);
		}
		
		if("5".equals(type)){
			record.put("FIVE_LESS", v);
		}else if("10".equals(type)){
			record.put("TEN_LESS", v);
		}else if("20".equals(type)){
			record.put("TEN_TO_TWENTY", v);
		}else if("30".equals(type)){
			record.put("TWENTY_TO_THIRTY", v);
		}else if("60".equals(type)){
			record.put("THIRTY_TO_SISTY", v);
		}else if("300".equals(type)){
			record.put("FIVE_MIN", v);
		}else if("600".equals(type)){
			record.put("TEN_MIN", v);
		}else if("other".equals(type)){
			record.put("SISTY_MORE", v);
		}
		
	}
	
	/**
	 * Adds v to both the status column and the band column, parsed with Integer.valueOf; a missing
	 * or empty column just takes v. Example: as_5_S_T=3 followed by af_5_S_T=2 gives
	 * ARRIVE_SUCCESS 3, ARRIVE_FAIL 2 and FIVE_LESS 5, so band columns count success and failure
	 * together. A non-numeric value throws NumberFormatException, which ends the pass in stat's
	 * catch.
	 */
	private void arriveTotalAdd(String[] ss,Map<String, String> record,String v){
		
		String type = ss[1];
		String spId = ss[2];
		String stat_time = ss[3];
		record.put("SPID", spId);
		record.put("STAT_TIME", stat_time);
		
		if("as".equals(ss[0])){
			String oldv = record.get("ARRIVE_SUCCESS");
			if(oldv!= null && !"".equals(oldv)){
				record.put("ARRIVE_SUCCESS", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("ARRIVE_SUCCESS", v);
			}
		}else if("af".equals(ss[0])){
			String oldv = record.get("ARRIVE_FAIL");
			if(oldv!= null && !"".equals(oldv)){
				record.put("ARRIVE_FAIL", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("ARRIVE_FAIL", v);
			}
		}
		
		if("5".equals(type)){
			String oldv = record.get("FIVE_LESS");
			if(oldv!= null && !"".equals(oldv)){
				record.put("FIVE_LESS", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("FIVE_LESS", v);
			}
		}else if("10".equals(type)){
			String oldv = record.get("TEN_LESS");
			if(oldv!= null && !"".equals(oldv)){
				record.put("TEN_LESS", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("TEN_LESS", v);
			}
		}else if("20".equals(type)){
			String oldv = record.get("TEN_TO_TWENTY");
			if(oldv!= null && !"".equals(oldv)){
				record.put("TEN_TO_TWENTY", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("TEN_TO_TWENTY", v);
			}
		}else if("30".equals(type)){
			String oldv = record.get("TWENTY_TO_THIRTY");
			if(oldv!= null && !"".equals(oldv)){
				record.put("TWENTY_TO_THIRTY", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("TWENTY_TO_THIRTY", v);
			}
		}else if("60".equals(type)){
			String oldv = record.get("THIRTY_TO_SISTY");
			if(oldv!= null && !"".equals(oldv)){
				record.put("THIRTY_TO_SISTY", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("THIRTY_TO_SISTY", v);
			}
		}else if("300".equals(type)){
			String oldv = record.get("FIVE_MIN");
			if(oldv!= null && !"".equals(oldv)){
				record.put("FIVE_MIN", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("FIVE_MIN", v);
			}
		}else if("600".equals(type)){
			String oldv = record.get("TEN_MIN");
			if(oldv!= null && !"".equals(oldv)){
				record.put("TEN_MIN", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("TEN_MIN", v);
			}
		}else if("other".equals(type)){
			String oldv = record.get("SISTY_MORE");
			if(oldv!= null && !"".equals(oldv)){
				record.put("SISTY_MORE", String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
			}else{
				record.put("SISTY_MORE", v);
			}
		}
		
	}
	
	
	
	
	/**
	 * 重统计spdelaysummary
	 */
	private void restat(){
		try{
			// len is read once and that many entries are popped from the right, while re-queued
			// entries go on the left, so retries land behind the entries still waiting.
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len != null && len > 0){
				logger.info("restat size:"+len);
				SmsDelayDaySummaryDAO smsDelaySummaryDAO = new SmsDelayDaySummaryDAO();
				for(int i=0;i< len;i++){
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String id = smsDelaySummaryDAO.checkRepeatDelay(record);
					boolean b = true;
					if("0".equals(id)){
						b = smsDelaySummaryDAO.insertDelay(record);//插入更新
					}else{
						b = smsDelaySummaryDAO.updateDelay(record, id);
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
						// Up to 300 re-queues are allowed, and from the tenth each failure sleeps
						// one second. Beyond 300 the record is not pushed back, so after the log
						// line above it leaves the queue.
						if(retry <= 300){
							JedisUtil.lpush(RESTAT_MQ, new String[]{record.toJSONString()});//重新update
							if(retry >= 10){
								Thread.sleep(1000);//重试10次以上sleep
							}
						}
					}
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
		}
	}
	
}
