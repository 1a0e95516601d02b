/*
 * Rolls per-slot signature counters from Redis into sign summary rows in three stages that run
 * repeats: stat, indb and restat. stat sums the hashes signc_sum_<slot> of up to read_number ripe
 * slots listed in signc_sum_flag into one map, pushes each entry as "<key>_<total>" onto
 * signc_sum_indb, and only then deletes those slots. indb pops that list, turns each entry into a
 * record and inserts or updates it through SmsSignSummaryDAO, using 20 worker threads when more
 * than 800 entries wait. Failed writes go as JSON onto signc_sum_retry, which restat retries with
 * a counter before writing them to a failure file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSignSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SmsSignSummaryThread extends HookThread{
	private static Logger logger = Logger.getLogger(SmsSignSummaryThread.class);
	private static Integer REDIS_SUMMARY_INTERVAL=SystemMessage.getInteger("redis.summary.interval", 30);
	private static String RESTAT_MQ = "signc_sum_retry";
	private static String signSum_fail_path =SystemMessage.getString("fail_path","/data/flume/fail") + File.separator + "signsum";
	/**
	 * Holds records whose retries are used up, under <fail_path>/signsum.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(signSum_fail_path,"signsum_fail_");
	
	private static String signSum_succ_path =SystemMessage.getString("summary_path","/data/sms/summary") + File.separator + "signsum";
	private FileIntervalWriter writer_succ = new FileIntervalWriter(signSum_succ_path,"signsum_succ_",".txt","yyyyMMdd");
	private static String INDB_MQ = "signc_sum_indb";
	private static Integer read_number = SystemMessage.getInteger("read_number",100);
	private static Integer REDIS_SIGN_SUMMARY_INTERVAL=SystemMessage.getInteger("redis.sign.summary.interval", 60);
	
	/**
	 * Number of FlexibleWorker threads that indb starts, and the count its latch waits for.
	 */
	private int FlexibleWorker_size = 20;
	
	@Override
	public void run() {
		
		while(!stop){
			int count = 0;
			 try {
				 // count is the number of slots stat consumed; stat returns 0 when it skipped,
				 // found nothing or failed.
				 count = stat();
				 indb();
				 restat();
				 
			} catch (Exception e){
				logger.error(e);
			}
			
			try {
				// Sleeps REDIS_SIGN_SUMMARY_INTERVAL seconds, 60 by default, whenever stat
				// consumed no more than read_number slots.
				if(count <=  read_number){
					Thread.sleep(REDIS_SIGN_SUMMARY_INTERVAL*1000);
				}			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsSignSummaryThread  is stop");
		down=true;
	}

	private int stat() {
		try {
			long be = System.currentTimeMillis();
			
			Long len=JedisUtil.llen(INDB_MQ);
			// New slots are summed only after indb has emptied the list from the previous round;
			// until then the slot hashes stay in Redis untouched.
			if(len!=null&&len>0) {
					logger.info("上一轮累加队列还未处理完成！len:"+len);
					return 0;

			}
			Map<String,String> roundSpSum_map = new HashMap<>();
			Map<String,String> pnow_map = new HashMap<>();
			
			String key="signc_sum_flag";		
			Map<String,String> map=JedisUtil.hgetAll(key);
			if(map!=null&&map.size()>0) {
				logger.info(key+",map size:"+map.size());
				Iterator<String> it=map.keySet().iterator();
				int count = 0;
				// Also stops early when the thread is asked to stop; slots not reached stay in the
				// flag hash for a later pass.
				while(!stop && it.hasNext()){
					String pnow=it.next();
					logger.info(pnow);
					
					//val校验时间合法性	
					try {
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {
						JedisUtil.hdel(key,pnow); 
						continue;
					}						
					//判断该时间点的短信明细拉取是否完成			
					long pnow_1 = (System.currentTimeMillis() / 1000 / REDIS_SIGN_SUMMARY_INTERVAL) * REDIS_SIGN_SUMMARY_INTERVAL; // 向下取整，按统计间隔对齐
					// With an interval of 60 and a clock of 1000 s, pnow_1 is 960, so slot 900
					// (difference 60) is summed and slot 930 (difference 30) waits.
					if(pnow_1-Integer.valueOf(pnow)< REDIS_SIGN_SUMMARY_INTERVAL){	//没有到时间点，进行下一轮判断
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+ REDIS_SIGN_SUMMARY_INTERVAL);
						continue;
					}
					//统计  signc_sum_xxx
					String field="signc_sum_"+pnow;
					Map<String,String> spSum_map=JedisUtil.hgetAll(field);
					
					if(spSum_map!=null&&spSum_map.size()>0) {
						logger.info(field+"累加前roundSpSum_map size:"+roundSpSum_map.size());
						logger.info(field+",spSign_map size:"+spSum_map.size());
						// key  ss_spId_channel_otype_sign_stattime_value
						Iterator<String> iter=spSum_map.keySet().iterator();
						while(iter.hasNext()){
							String k=iter.next();
							String v=spSum_map.get(k);
							logger.info("key:"+k+",value:"+v);
							// 累加子状态整个轮询周期的数量（累加）
							String round_value = roundSpSum_map.get(k);
							if(round_value == null || "".equals(round_value)){
								roundSpSum_map.put(k, v);
							}else{
								round_value = String.valueOf( Integer.valueOf(round_value) + Integer.valueOf(v) );
								roundSpSum_map.put(k, round_value);
							}
						}
					}
					// Recorded even when the slot hash was empty, so empty slots are cleared as
					// well.
					pnow_map.put(pnow,"1");
					count++;
					// count rises only for slots that passed both checks, so at most read_number
					// slots (100 by default) are consumed per call.
					if(count%read_number ==0){
						break;
					}
						
				}
				long be1 = System.currentTimeMillis();
				long du_1 = System.currentTimeMillis() - be;
				logger.info("累加耗时=========du_1："+du_1+"(ms)");
				if(roundSpSum_map!=null&&roundSpSum_map.size()>0) {
					logger.info("累加后,roundSpSum_map size:"+roundSpSum_map.size());			
					Iterator<String> iter=roundSpSum_map.keySet().iterator();
					while(iter.hasNext()){
						String k=iter.next();
						String v=roundSpSum_map.get(k);
						logger.info("key:"+k+",value:"+v);
						// The total is appended as the last underscore-separated token, which the
						// parser in indb reads at index 6 of the split.
						String k_v = k+"_"+v;
						JedisUtil.lpush(INDB_MQ, k_v);
					}
				}
				long du_2 = System.currentTimeMillis() - be1;
				long be2 = System.currentTimeMillis();
				logger.info("入库耗时=========du_2："+du_2+"(ms)");
				
				// Slots are deleted only after all their totals are on signc_sum_indb; an
				// exception before this point leaves them in Redis to be summed again.
				if(pnow_map!=null&&pnow_map.size()>0) {
					logger.info("pnow_map size:"+pnow_map.size());
					Iterator<String> iter=pnow_map.keySet().iterator();
					while(iter.hasNext()){
						String pnow=iter.next();	
						//清理Redis缓存
						String field="signc_sum_"+pnow;	
						JedisUtil.del(field);
						JedisUtil.hdel(key,pnow); 	
					}
				}
				long du_3 = System.currentTimeMillis() - be2;
				logger.info("删除redis耗时=========du_3："+du_3+"(ms)");
				long du_all = System.currentTimeMillis() - be;
				logger.info("=========du_all："+du_all+"(ms)");
				return count;
			}else{
				return 0;
			}
										
		}catch(Exception e) {
			logger.warn(e);
			return 0;
		}				
	}
	
	private void restat() {
		try {
			Long len=JedisUtil.llen(RESTAT_MQ);
			if(len!=null&&len>0) {
				logger.info("restat size:"+len);
				SmsSignSummaryDAO smsSignSummaryDAO=new SmsSignSummaryDAO();
				
				// Pops exactly the starting length. Failures go back on the head with lpush while
				// rpop takes from the tail, so each waiting record is tried at most once per pass.
				for(int i=0;i<len;i++) {
					String json=JedisUtil.rpop(RESTAT_MQ);
					JSONObject record=JSON.parseObject(json);
					
					// checkRepeat yields the id of an existing row or null, which chooses between
					// insert and update; indb and FlexibleWorker make the same choice.
					String id = smsSignSummaryDAO.checkRepeat(record);
					boolean b=true;		
					if(id == null){
						b = smsSignSummaryDAO.insert(record);
					}else{
						b= smsSignSummaryDAO.update(record,id);
					}
					if(!b) {
						logger.info("record:"+record+" not update");
						Integer retry=record.getInteger("retry");

						if(retry==null) {
							record.put("retry", 1);
						}else{
							record.put("retry", retry+1);
						}
						// The retry value before incrementing decides the outcome. Null and 1 to
						// 300 requeue, with a one-second pause from 10 on. A record read with 301
						// goes to the failure file with a fresh dash-free UUID.
						if(retry==null || retry<=300) {
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
							if(retry!=null && retry>=10){
								Thread.sleep(1000);		//	十次以后再重试 就sleep一下
							}						
						}
						else{
							logger.info(record.toJSONString());
							String uuid=UUID.randomUUID().toString().replace("-", "").toLowerCase();								
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}							
					}	
				}					
			}
		}catch(Exception e) {
			logger.warn(e);
		}
	}
	
	private void indb() {
		try {
			Long len = JedisUtil.llen(INDB_MQ);
			if(len!=null&&len>0) {
				logger.info("indb size:" + len);
				SmsSignSummaryDAO smsSignSummaryDAO=new SmsSignSummaryDAO();
				
				// More than 800 queued entries switches to parallel processing; the latch makes
				// indb wait until every worker has ended.
				if(len>800){
					logger.info(this.getName()+",FlexibleWorker Thread start"+",len:"+len);
					CountDownLatch cdl=new CountDownLatch(FlexibleWorker_size);
					FlexibleWorker[] flexibleWorker = new FlexibleWorker[FlexibleWorker_size];
					for (int i = 0; i < FlexibleWorker_size; i++) {
						flexibleWorker[i] = new FlexibleWorker(smsSignSummaryDAO, cdl);
						flexibleWorker[i].start();
					}
					cdl.await();
					logger.info(this.getName()+",FlexibleWorker Thread end"+",len:"+len);
				}else{
					// The sequential path pops the starting length, one entry per iteration.
					for(long i=0;i<len;i++) {
						long start =System.currentTimeMillis();
						String k_v = JedisUtil.rpop(INDB_MQ);
						// 获取母版签名
						String sign = ReplaceSignUtil.getSumSign(k_v);
						if(StringUtils.isNotBlank(sign)){
							k_v = k_v.replace(sign, "sign");
						}
						String[] ss=k_v.split("_");
						if(ss!=null&&ss.length>=7) {
							String type = ss[0];
							String spId = ss[1];
							String channelid = ss[2];
							String otype = ss[3];
							String stat_time = ss[5];
							String v = ss[6];
							
							Map record = new HashMap<>();
							record.put("SPID", spId);
							record.put("CHANNELID", channelid);
							record.put("OTYPE", otype);
							record.put("SIGN", sign);
							record.put("STAT_TIME", stat_time);					
							// The first token picks the count column: ss to SUCC, sf to FAIL, as
							// to ARRIVE_SUCC, af to ARRIVE_FAIL. Any other type writes a record
							// with no count column.
							if("ss".equals(type)){
								record.put("SUCC", v);
							}
							else if("sf".equals(type)){
								record.put("FAIL", v);
							}
							else if("as".equals(type)){
								record.put("ARRIVE_SUCC", v);
							}
							else if("af".equals(type)){
								record.put("ARRIVE_FAIL", v);
							}
							
							// SmsSignSummary 入库
							String id = smsSignSummaryDAO.checkRepeat(record);
							boolean b=true;		
							if(id == null){
								b=smsSignSummaryDAO.insert(record);
							}
							else{
								b= smsSignSummaryDAO.update(record,id);
							}
							
							// A failed write goes to the retry list as JSON, which restat later
							// parses back with the same field names.
							String json=new JSONObject(record).toJSONString();
							if(!b) {
								logger.info(json+" not update,put reUpdate mq");
								JedisUtil.lpush(RESTAT_MQ, json);
							}
							
							long duration = System.currentTimeMillis() - start;
							logger.info(b+":process line " + record + " (" + duration + "ms)");
								
						}
					}	
				}
			}
		}catch(Exception e) {
			logger.warn(e);
		}
	}
	/**
	 * Worker used by indb on large batches. All workers share one DAO instance and one latch, and
	 * each pops from signc_sum_indb until the list reads empty.
	 */
	public class FlexibleWorker extends Thread {
		
		private SmsSignSummaryDAO smsSignSummaryDAO = null;
		private CountDownLatch cdl;
		
		public FlexibleWorker(SmsSignSummaryDAO smsSignSummaryDAO, CountDownLatch cdl) {
			this.smsSignSummaryDAO = smsSignSummaryDAO;
			this.cdl=cdl;
		}
		
		@Override
		public void run() {
			try {
				// The length is re-read after every entry, so the loop ends when the shared list
				// is empty rather than after a fixed count; other workers popping at the same time
				// shrink it too.
				Long len=JedisUtil.llen(INDB_MQ);
				for(long i=0;i<len;i++) {
					long start =System.currentTimeMillis();
					String k_v = JedisUtil.rpop(INDB_MQ);
					// 获取母版签名
					String sign = ReplaceSignUtil.getSumSign(k_v);
					if(StringUtils.isNotBlank(sign)){
						k_v = k_v.replace(sign, "sign");
					}
					String[] ss=k_v.split("_");
					if(ss!=null&&ss.length>=7) {
						String type = ss[0];
						String spId = ss[1];
						String channelid = ss[2];
						String otype = ss[3];
						String stat_time = ss[5];
						String v = ss[6];
						
						Map record = new HashMap<>();
						record.put("SPID", spId);
						record.put("CHANNELID", channelid);
						record.put("OTYPE", otype);
						record.put("SIGN", sign);
						record.put("STAT_TIME", stat_time);					
						if("ss".equals(type)){
							record.put("SUCC", v);
						}
						else if("sf".equals(type)){
							record.put("FAIL", v);
						}
						else if("as".equals(type)){
							record.put("ARRIVE_SUCC", v);
						}
						else if("af".equals(type)){
							record.put("ARRIVE_FAIL", v);
						}
						
						// SmsSignSummary 入库
						String id = smsSignSummaryDAO.checkRepeat(record);
						boolean b=true;		
						// The unlocked checkRepeat is a fast path. Only the insert path takes the
						// lock on the shared DAO, so inserts by the workers of this instance run
						// one at a time.
						if(id == null){
							synchronized (smsSignSummaryDAO) {	// 别的 worker 可能刚插入同一行: 加锁后再查一次, 有则更新
								id = smsSignSummaryDAO.checkRepeat(record);
								b = id == null ? smsSignSummaryDAO.insert(record) : smsSignSummaryDAO.update(record,id);
							}
						}
						else{
							b= smsSignSummaryDAO.update(record,id);
						}
						
						String json=new JSONObject(record).toJSONString();
						if(!b) {
							logger.info(json+" not update,put reUpdate mq");
							JedisUtil.lpush(RESTAT_MQ, json);
						}
						
						long duration = System.currentTimeMillis() - start;
						logger.info(b+getName()+":process line " + record + " (" + duration + "ms)");								
					}
					len=JedisUtil.llen(INDB_MQ);
				}	
			} catch (Exception e) {
				// Any exception ends this worker's loop; the remaining entries are left to other
				// workers or a later pass.
				logger.info(e.getMessage(),e);
			}finally{
				// Counted down in finally, so the await in indb returns even if this worker
				// failed.
				cdl.countDown();
			}
		}
	}
}
