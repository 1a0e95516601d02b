/*
 * Periodically rolls per-slot task counters held in Redis into task rows through SmsSendTaskDAO,
 * and retries failed row updates from a Redis list. The hash web_send_task_summary_flag lists time
 * slots in seconds as its fields. Each slot that is at least one interval old has its hash
 * web_ts_<slot> grouped by task id and written with updateTask. Records whose update returns false
 * are pushed as JSON onto web_send_task_summary_retry, which restat drains on every loop pass,
 * requeueing them with a retry count and finally writing them to a failure file. The flag field
 * and the slot hash are both removed once a slot has been processed.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSendTaskDAO;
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

public class SmsSendTaskSummaryThread extends HookThread{
	private static Logger logger=Logger.getLogger(SmsSendTaskSummaryThread.class);
	private static Integer REDIS_SUMMARY_INTERVAL=SystemMessage.getInteger("redis.summary.interval", 30);
	private static String RESTAT_MQ="web_send_task_summary_retry";
	private static String taskSum_fail_path =SystemMessage.getString("fail_path","/data/flume/fail") + File.separator + "tasksum";
	/**
	 * Records that use up their retries in restat are appended here, under <fail_path>/tasksum
	 * with the prefix tasksum_fail_.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(taskSum_fail_path,"tasksum_fail_");
	
	@Override
	public void run() {
		// Each pass runs stat before restat, so updates that fail in this pass get their first
		// retry right away. The sleep lasts REDIS_SUMMARY_INTERVAL seconds, 30 by default.
		while(!stop){
			 try {
				 stat();
				 restat();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsSendTaskSummaryThread  is stop");
		// Set only after the loop has exited because stop was raised.
		down=true;
	}

	private void stat() {
		try {
			String key="web_send_task_summary_flag";
			
			Map<String,String> map=JedisUtil.hgetAll(key);
			
			if(map!=null&&map.size()>0) {
				logger.info(key+",map size:"+map.size());
				
				Iterator<String> it=map.keySet().iterator();
				
				while(it.hasNext()){
					String pnow=it.next();
					logger.info(pnow);
					
					//val校验时间合法性		
					try {
						// Parsed only to validate it; a non-numeric slot field is dropped from the
						// flag hash so it is not seen again.
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {
						JedisUtil.hdel(key,pnow); 
						continue;
					}
					

					//判断该时间点的短信明细拉取是否完成			
					long pnow_1 = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL; // 向下取整，按统计间隔对齐
					// A slot is complete once it lies a whole interval behind the aligned current
					// time. With an interval of 30 and a clock of 1000 s, pnow_1 is 990, so slot
					// 960 (difference 30) is processed and slot 975 (difference 15) waits for a
					// later pass.
					if(pnow_1-Integer.valueOf(pnow)<REDIS_SUMMARY_INTERVAL){	//没有到时间点，进行下一轮判断
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
						continue;
					}

					
					//统计  web_ts_xxx
					String field="web_ts_"+pnow;
					Map<String,String> sendtask_map=JedisUtil.hgetAll(field);
					
					if(sendtask_map!=null&&sendtask_map.size()>0) {
						logger.info(field+",sendtask_map size:"+sendtask_map.size());
						Map<String,Map<String,Object>> stat_map=new HashMap<>();
						
						Iterator<String> iter=sendtask_map.keySet().iterator();
						
						while(iter.hasNext()){
							String k=iter.next();
							String v=sendtask_map.get(k);						
							logger.info("key:"+k+",value:"+v);
							
							// Keys look like <type>_<taskid>: "x_42" with value "7" becomes the
							// record {X:"7", ID:"42"}, and each other type for task 42 adds its
							// own upper-cased column to that same record. Keys with no underscore
							// are ignored.
							String[] ss=k.split("_");
							
							if(ss!=null&&ss.length>=2) {
								String type=ss[0];
								String taskid=ss[1];						
								
								Map<String,Object> sub_map=stat_map.get(taskid);
								
								if(sub_map!=null) {
									sub_map.put(type.toUpperCase(), v);
								}else {
									sub_map=new HashMap<>();
									sub_map.put(type.toUpperCase(), v);
									sub_map.put("ID", taskid);
									stat_map.put(taskid, sub_map);
								}															
							}													
						}
						
						if(stat_map!=null&&stat_map.size()>0) {
							logger.info(field+",stat_map size:"+stat_map.size());
							SmsSendTaskDAO smsSendTaskDAO=new SmsSendTaskDAO();
							
							Iterator<String> iter1=stat_map.keySet().iterator();
							while(iter1.hasNext()){
								long start =System.currentTimeMillis();
								String taskid=iter1.next();	
								Map<String,Object> record = stat_map.get(taskid);
								
								boolean b=true;
								b=smsSendTaskDAO.updateTask(record);
								
								// A false result sends the whole record to the retry list instead
								// of retrying it here.
								if(!b) {
									String json=new JSONObject(record).toJSONString();
									logger.info(json+" not update,put reUpdate mq");
									JedisUtil.lpush(RESTAT_MQ, json);
								}
								
								long duration = System.currentTimeMillis() - start;
								logger.info(b+":process line " + record + " (" + duration + "ms)");
							}		
						}
					}
					//清理Redis缓存
					JedisUtil.del(field);
					JedisUtil.hdel(key,pnow); 			
				}
			}	
						
			
			
		}catch(Exception e) {
			logger.warn(e);
		}				
	}
	
	private void restat() {
		try {
			Long len=JedisUtil.llen(RESTAT_MQ);
			if(len!=null&&len>0) {
				logger.info("restat size:"+len);
				SmsSendTaskDAO smsSendTaskDAO=new SmsSendTaskDAO();
				
				// Only the length read at the start is popped. Requeued records go on the head
				// with lpush while rpop takes from the tail, so each record present at the start
				// is tried at most once per pass.
				for(int i=0;i<len;i++) {
					String json=JedisUtil.rpop(RESTAT_MQ);
					if(json!=null) {
						JSONObject record=JSON.parseObject(json);
						
						boolean b=true;						
						b=smsSendTaskDAO.updateTask(record);
						
					    String taskId=(String) record.get("ID");
						if(!b) {
							logger.info("taskid:"+taskId+" not update");

							Integer retry=record.getInteger("retry");

							if(retry==null) {
								record.put("retry", 1);
							}else{
								record.put("retry", retry+1);
							}

							// The retry value read before incrementing decides the outcome: null
							// and 1 through 300 requeue, so a record reaches the failure file on
							// the attempt where it already carries 301. From 10 on, each requeue
							// also pauses one second.
							if(retry==null || retry<=300) {
								JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
								if(retry!=null && retry>=10){
									Thread.sleep(1000);		//	十次以后再重试 就sleep一下
								}						
							}
							else{
								logger.info(record.toJSONString());
								// A dash-free lowercase UUID is added before the record is written
								// to the failure file.
								String uuid=UUID.randomUUID().toString().replace("-", "").toLowerCase();								
								record.put("UUID", uuid);
								writer.writeRecord(record.toJSONString());
							}							
						}
						
					}
					
				}	
				
			}
		}catch(Exception e) {
			logger.warn(e.getMessage(),e);
		}
	}
}
