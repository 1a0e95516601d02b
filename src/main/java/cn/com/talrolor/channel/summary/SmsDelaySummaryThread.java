/*
 * Periodically rolls up SMS delay counters kept in Redis hashes into database rows, and retries
 * writes that fail. A flag hash lists time fields. Once a time is at least one interval old, its
 * counter hash is read, the keys are grouped by sp id, channel id and stat time, and the counters
 * are summed into one record per group. Each record is inserted or updated through the DAO. A
 * failed record is pushed as JSON onto a Redis list, and only after the writes are the counter
 * hashes and their flag fields deleted. The same loop then drains that list with a bounded retry
 * count.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsDelaySummaryDAO;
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

public class SmsDelaySummaryThread extends HookThread{
	private static Logger logger = LoggerFactory.getLogger(SmsDelaySummaryThread.class);
	
	/**
	 * Interval in seconds, read from config with a default of 30. Both the time alignment and the
	 * age check in stat use it, and a value of zero makes the division throw, which stat's catch
	 * logs, so nothing is summed.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30) ;//=duration
	
	/**
	 * Redis list used as a retry queue: failed records are pushed at the head and restat pops from
	 * the tail, so the oldest entry is retried first.
	 */
	private static String RESTAT_MQ = "delay_sum_retry";
	
	public SmsDelaySummaryThread() {
		super();
	}

	@Override
	public void run() {
		// stop and down come from HookThread; stop is checked once per pass, so a stop request
		// takes effect after the current stat, restat and five-second sleep, and down is set only
		// once the loop has left.
		while (!stop) {
			
			
			try {
				// stat runs before restat, so records that fail in this pass get one retry in the
				// same pass.
				stat();
				restat();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		
		logger.info("SmsDelaySummaryThread  is stop");
		down = true;
	}
	
	
	/**
	 * Every stage runs inside one try, so an exception anywhere is logged and ends the pass,
	 * leaving unprocessed data in Redis for the next call.
	 */
	private void stat(){
		
		try {
			logger.debug("execute SmsDelaySummaryThread start===========");

			//先把所有的统计时间取出来，再把各统计时间下的key汇总
			//key形如sx_type_spid_channlId_statime
			//	roundSpSum_map = { "spid_channlId_statime",map_value}
			Map<String,Map<String,String>> roundSpSum_map = new HashMap<String,Map<String,String>>();//每次循环清空
		
			// Times whose counter hash has been read; they are deleted only after every record has
			// been written, so an exception before then leaves all the data for the next pass.
			Map<String,String> pnow_map = new HashMap<String,String>();//需要被删除的key
			String key = "deley_sum_flag";
			Map<String,String>  map = JedisUtil.hgetAll(key);
			SmsDelaySummaryDAO smsDelaySummaryDAO = new SmsDelaySummaryDAO();
			if(map!= null && map.size() > 0 ){
				long be = System.currentTimeMillis();
				logger.info(key+",map size:"+map.size());
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String pnow = it.next();
					//过滤非法的数字时间
					try {
						// Only a parse check: a non-numeric field is removed from the flag hash
						// and skipped.
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {
						//统计时间不为数字时,要删除这时非法key
						JedisUtil.hdel(key, new String[]{pnow});
						continue;	
					}

					//pnow表示统计时间，下面要判断当前时间 减去 统计时间是否大于等于REDIS_SUMMARY_INTERVAL的时间间隔
					long pnow_1= (System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL);//按统计间隔对齐的当前时间(秒)
					if((pnow_1-Integer.valueOf(pnow))<REDIS_SUMMARY_INTERVAL){//距统计时间未满一个间隔就不计算
						logger.info("now:"+pnow_1+",pnow" + pnow + ",duration less:"+REDIS_SUMMARY_INTERVAL );	
						continue;
					}

					String field = "deley_sum_"+pnow;//时间作为key时，组织key的名称
				
					//存放key=field里的所有key和value
					Map<String,String> spSum_map = JedisUtil.hgetAll(field);
					// An empty or absent counter hash adds nothing, but its time still reaches
					// pnow_map below and is cleaned up.
					if(spSum_map != null &&spSum_map.size()>0 ){

						logger.info(field+"累加前roundSpSum_map size:"+roundSpSum_map.size());
						logger.info(field+",deley_map size:"+spSum_map.size());

						Iterator<String> iter = spSum_map.keySet().iterator();
						while (iter.hasNext()) {
							String k = iter.next();
							String v = spSum_map.get(k);
							logger.info("key:"+k+",value:"+v);
							//ss_xx  as_xxx af_xx
							String[] ss = k.split("_");
							if(ss!= null &&ss.length >=("as".equals(ss[0])||"af".equals(ss[0]) ? 5 : 4)){
								
																	
								if(("ss".equals(ss[0])||"sf".equals(ss[0]))){
									String spId = ss[1];
									String channelid = ss[2];
								    String stat_time = ss[3];
								    String newKey = spId+"_"+channelid+"_"+stat_time;
								    //按spid_channelid_stat_time汇总到roundSpSum_map
								    Map<String,String> record = roundSpSum_map.get(newKey);
								    if(record==null){
								    	record  = new HashMap<String, String>();
								    	roundSpSum_map.put(newKey,record);
								    	submitTotal(ss, record, v);
								    }else{
								    	submitTotalAdd(ss, record, v);
								    }
								}
								else if(("as".equals(ss[0])||"af".equals(ss[0]))){
									String type = ss[1];//as_5_spid_...
									String spId = ss[2];
									String channelid = ss[3];
								    String stat_time = ss[4];
								    String newKey = spId+"_"+channelid+"_"+stat_time;
								    
									//按spid_channelid_stat_time汇总到roundSpSum_map
								    Map<String,String> record = roundSpSum_map.get(newKey);
								    if(record==null){
								    	record  = new HashMap<String, String>();
								    	roundSpSum_map.put(newKey,record);
								    	arriveTotal(ss, record, v);
								    }else{
								    	arriveTotalAdd(ss, record, v);
								    }
								}
							}
						}
					}
					pnow_map.put(pnow,"1");
				}
				
				long du_1 = System.currentTimeMillis()-be;
				logger.info("累加耗时=========du_1："+du_1+"(ms)");
				
				if(roundSpSum_map != null && roundSpSum_map.size()>0){
					logger.info("累加后,roundSpSum_map size:"+roundSpSum_map.size());
					
					Iterator<String> iter = roundSpSum_map.keySet().iterator();
					while (iter.hasNext()) {
						long start = System.currentTimeMillis();
						String k = iter.next();
						Map<String,String> record = roundSpSum_map.get(k);
						logger.info("key:"+k+",value:"+record);
						// checkRepeatDelay returning "0" selects an insert; any other value is
						// used as the id of the row to update.
						String id = smsDelaySummaryDAO.checkRepeatDelay(record);
						boolean b = true;
						if("0".equals(id)){
							b = smsDelaySummaryDAO.insertDelay(record);
							logger.info("执行插入操作,result:"+b);
							
						}else{
							b = smsDelaySummaryDAO.updateDelay(record, id);
							logger.info("执行更新操作,result:"+b);
						}
						// A failed write is queued as JSON for restat, and its counter hash is
						// still deleted below.
						if(b==false){
							JSONObject json = new JSONObject();
							json.putAll(record);
							logger.info(json +" not update,put reUpdate mq");
							JedisUtil.lpush(RESTAT_MQ, json.toJSONString());
						}
						long duration = System.currentTimeMillis()-start;
						logger.info(b+":process line "+record+" ("+duration+"ms)");
					}
				}
				
				if(pnow_map != null && pnow_map.size()>0){
					logger.info("pnow_map size:"+pnow_map.size());
					Iterator<String> iter = pnow_map.keySet().iterator();
					while (iter.hasNext()) {
						String pnow  = iter.next();
						//清除 key = "deley_sum_" + pnow;
						String field = "deley_sum_" + pnow;
						JedisUtil.del(field);
						//删除pnow这个统计时间
						JedisUtil.hdel(key,new String[]{pnow});
					}
				}
			
			}
			
			
			
		} catch (Exception e) {
			logger.warn("exception:" + e.getMessage(),e);
		}
		logger.debug("execute job end=============");
	}
	
	/**
	 * 第一次存入到结果集中
	 */
	private void submitTotal(String[] ss, Map<String, String> record, String v) {
		// Fills a new record from an ss or sf key of the form prefix_spid_channel_time: the group
		// fields, plus ALL_NUMBER for ss or SUBMIT_FAIL for sf, with the value kept as the raw
		// string.
		String spId = ss[1];
		String channelid = ss[2];
	    String stat_time = ss[3];
	    
	    record.put("SPID", spId);
	    record.put("CHANNELID", channelid);
	    record.put("STAT_TIME", stat_time);
	    
		if("ss".equals(ss[0])){
			record.put("ALL_NUMBER",v);
		}else if("sf".equals(ss[0])){
			record.put("SUBMIT_FAIL",v);
		}
	}
	
	/**
	 * 累加存入到结果集中
	 */
	private void submitTotalAdd(String[] ss, Map<String, String> record, String v) {
		// The record may have been created by an arrival key, so the target field can still be
		// missing, and then the value is stored as is. Otherwise both strings are parsed as int
		// and summed, and a non-numeric value throws and ends stat's pass before any database
		// write.
		String spId = ss[1];
		String channelid = ss[2];
	    String stat_time = ss[3];
	    
	    record.put("SPID", spId);
	    record.put("CHANNELID", channelid);
	    record.put("STAT_TIME", stat_time);
	    
		if("ss".equals(ss[0])){
			String oldv = record.get("ALL_NUMBER");
			if(oldv==null  || "".equals(oldv)) record.put("ALL_NUMBER",v);
			else  record.put("ALL_NUMBER",Integer.valueOf(oldv)+Integer.valueOf(v)+"");
		}else if("sf".equals(ss[0])){
			String oldv = record.get("SUBMIT_FAIL");
			if(oldv==null || "".equals(oldv)) record.put("SUBMIT_FAIL",v);
			else record.put("SUBMIT_FAIL",Integer.valueOf(oldv)+Integer.valueOf(v)+"");
		}
	}

	/**
	 * 第一次存入到结果集中
	 */
	private void arriveTotal(String[] ss, Map<String, String> record, String v) {
		// Fills a new record from an arrival key such as as_5_spid_channel_time: the success or
		// fail counter gets the value, and so does the delay bucket named by the second part. An
		// unknown bucket sets only the counter.
		String type = ss[1];
		String spId = ss[2];
		String channelid = ss[3];
	    String stat_time = ss[4];
	    record.put("SPID", spId);
	    record.put("CHANNELID", channelid);
	    record.put("STAT_TIME", stat_time);
	    
		if("as".equals(ss[0])){
			record.put("ARRIVE_SUCCESS",v);
		}else if("af".equals(ss[0])){
			record.put("ARRIVE_FAIL",v);
		}
		//key形如as_5_spid_chno_time
		if("5".equals(type)){
			record.put("FIVE_LESS",v);
		}else if("10".equals(type)){
			record.put("TEN_LESS",v);
		}else if("20".equals(type)){
			record.put("TEN_TO_TWENTY",v);
		}else if("30".equals(type)){
			record.put("TWENTY_TO_THIRTY",v);
		}else if("60".equals(type)){
			record.put("THIRTY_TO_SISTY",v);
		}else if("300".equals(type)){
			record.put("FIVE_MIN",v);
		}else if("600".equals(type)){
			record.put("TEN_MIN",v);
		}else if("other".equals(type)){
			record.put("SISTY_MORE",v);
		}
		
	}
	
	/**
	 * 累加存入到结果集中
	 */
	private void arriveTotalAdd(String[] ss, Map<String, String> record, String v) {
		// Adds to existing fields in the same way. Success and failure share the delay bucket, so
		// as_5 with 3 followed by af_5 with 2 for one group gives ARRIVE_SUCCESS 3, ARRIVE_FAIL 2
		// and FIVE_LESS 5.
		String type = ss[1];
		String spId = ss[2];
		String channelid = ss[3];
	    String stat_time = ss[4];
	    record.put("SPID", spId);
	    record.put("CHANNELID", channelid);
	    record.put("STAT_TIME", stat_time);
	    
		if("as".equals(ss[0])){
			String oldv = record.get("ARRIVE_SUCCESS");
			if(oldv==null  || "".equals(oldv)) record.put("ARRIVE_SUCCESS",v);
			else record.put("ARRIVE_SUCCESS",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}else if("af".equals(ss[0])){
			String oldv = record.get("ARRIVE_FAIL");
			if(oldv==null || "".equals(oldv)) record.put("ARRIVE_FAIL",v);
			else record.put("ARRIVE_FAIL",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}
		//key形如as_5_spid_chno_time
		if("5".equals(type)){
			
			String oldv = record.get("FIVE_LESS");
			if(oldv==null || "".equals(oldv)) record.put("FIVE_LESS",v);
			else record.put("FIVE_LESS",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}else if("10".equals(type)){
			
			String oldv = record.get("TEN_LESS");
			if(oldv==null || "".equals(oldv)) record.put("TEN_LESS",v);
			else record.put("TEN_LESS",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}else if("20".equals(type)){
			
			String oldv = record.get("TEN_TO_TWENTY");
			if(oldv==null || "".equals(oldv)) record.put("TEN_TO_TWENTY",v);
			else record.put("TEN_TO_TWENTY",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}else if("30".equals(type)){
			
			String oldv = record.get("TWENTY_TO_THIRTY");
			if(oldv==null || "".equals(oldv)) record.put("TWENTY_TO_THIRTY",v);
			else record.put("TWENTY_TO_THIRTY",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}else if("60".equals(type)){
			
			String oldv = record.get("THIRTY_TO_SISTY");
			if(oldv==null || "".equals(oldv)) record.put("THIRTY_TO_SISTY",v);
			else record.put("THIRTY_TO_SISTY",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}else if("300".equals(type)){
			
			String oldv = record.get("FIVE_MIN");
			if(oldv==null || "".equals(oldv)) record.put("FIVE_MIN",v);
			else record.put("FIVE_MIN",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}else if("600".equals(type)){
			
			String oldv = record.get("TEN_MIN");
			if(oldv==null || "".equals(oldv)) record.put("TEN_MIN",v);
			else record.put("TEN_MIN",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}else if("other".equals(type)){
			
			String oldv = record.get("SISTY_MORE");
			if(oldv==null || "".equals(oldv)) record.put("SISTY_MORE",v);
			else record.put("SISTY_MORE",String.valueOf(Integer.valueOf(oldv)+Integer.valueOf(v)));
		}
	}

	/**
	 * 重试入库，这里要注意不能永久loop
	 */
	private void restat(){
		try {
			// The length is read once, so this pass pops at most that many entries, including
			// those stat just pushed. Records pushed back during the loop go to the head and wait
			// for the next pass, which keeps the loop from running forever.
			Long len = JedisUtil.llen( RESTAT_MQ);
			if (len != null && len > 0) {
				logger.info("restat size:"+len);
				SmsDelaySummaryDAO smsDelaySummaryDAO = new SmsDelaySummaryDAO();
				
				for (int i = 0; i < len; i++) {
					String json = JedisUtil.rpop( RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String id = smsDelaySummaryDAO.checkRepeatDelay(record);
					boolean b = true;
					if("0".equals(id)){
						b = smsDelaySummaryDAO.insertDelay(record);
						
					}else{
						b = smsDelaySummaryDAO.updateDelay(record, id);
					}
					
					if(b==false){
						logger.info("record:"+record+" not update");
						
						// retry holds the count before this failure, and the record is stored with
						// one more. It is pushed back while the old count is at most 300 and
						// dropped once it reaches 301, so a record is re-queued at most 301 times.
						Integer retry =record.getInteger("retry");
						if(retry==null)
							retry = 0;
						record.put("retry", retry +1);
						
						//重试超过300次则丢弃
						if(retry>300) continue;
						
						JedisUtil.lpush( RESTAT_MQ, record.toJSONString());
						
						// From the tenth re-queue on, each failure pauses for one second, which
						// slows the pass while the database keeps failing.
						if(retry>=10) Thread.sleep(1000);
					}
				}
			}
		} catch (Exception e) {
			 // Any exception ends this drain and only its message is logged; entries still in the
			 // list are tried on the next pass.
			 logger.warn(e.getMessage());
		}
	}
}
