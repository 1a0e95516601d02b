/*
 * Forwards per-task send counters buffered in Redis to update_api_task, one message per task. stat
 * walks the buckets listed in send_task_summary_flag and reads the ts_<bucket> hash of each bucket
 * at least one interval old. It groups that hash's type_taskid counters into one map per task id,
 * stamps each map with a snowflake UUID and sends it. Sending goes through RocketMQ when mq_type
 * is rocket; otherwise the map is pushed onto a Redis list and counted as sent. Failed sends go
 * onto a retry list that restat drains in the same pass.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SnowflakeIdWorker;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SmsApiSendTaskSummaryThread extends HookThread {
	private static Logger logger = Logger.getLogger(SmsApiSendTaskSummaryThread.class);
	/**
	 * Bucket width in seconds (default 30), also used as the sleep between passes.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);// 30

	/**
	 * Retry list: stat and restat push failed task maps onto it with lpush, and restat reads them
	 * back with rpop.
	 */
	private static String RESTAT_MQ = "send_task_summary_retry";
	private static String mq_type = SystemMessage.getString("mq_type");
	private static SendToMQHandler sendToMQHandler = null;
	private static Integer workerId = SystemMessage.getInteger("workerId", 0);
	private static Integer datacenterId = SystemMessage.getInteger("datacenterId", 0);
	private static SnowflakeIdWorker snowflakeIdWorker;

	static {
		// Runs once at class load with worker and datacenter ids defaulting to 0. The MQ handler
		// is created only for rocket mode and stays null otherwise.
		snowflakeIdWorker = SnowflakeIdWorker.getInstance(workerId, datacenterId);
		if ("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}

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
        logger.info("SmsSendTaskSummaryThread  is stop");
        down = true;
    }

    
    
    private void stat(){
    	try {
			logger.debug("execute job start===========");
			String key = "send_task_summary_flag";
			// Field names are bucket start times in epoch seconds; the values are unused.
			Map<String, String> map = JedisUtil.hgetAll(key);
			if(map != null && map.size() > 0){
			
			logger.info(key+",map size:"+map.size());
			
			for(Iterator<String> it = map.keySet().iterator(); it.hasNext();){
				String pnow = it.next();
				logger.info(pnow);
				
				try {
					Long.valueOf(pnow);
				}catch (NumberFormatException e){
					// Non-numeric flags are dropped so they are not checked on every pass.
					JedisUtil.hdel(key, pnow);
					continue;
				}
				String field = "ts_" + pnow;
				
				// With an interval of 30 and a clock of 1234s this is 1230. Bucket "1200" is old
				// enough (30), while "1230" waits.
				long pnow_1 = System.currentTimeMillis() / 1000L / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
				if(pnow_1 -Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL){
					logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
					continue;
				}
				
				
				Map<String, String> sendtask_map = JedisUtil.hgetAll(field);
				// An empty or missing bucket hash is cleaned up without sending anything.
				if(sendtask_map == null || sendtask_map.size() <=0){
					// delte
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
					continue;
				}
				logger.info(field+",sendtask_map size:"+sendtask_map.size());

				
				// Map<taskid, map<type, value>>
				Map<String, Map<String, Object>> stat_map = new HashMap<String,Map<String,Object>>();
				for(Iterator<String> iter = sendtask_map.keySet().iterator(); iter.hasNext();){
					String k = iter.next();
					String v = sendtask_map.get(k);
					if(logger.isDebugEnabled()) {
						logger.debug("key:"+k+",value:"+v);
					}
					// Only the first two parts are used. For example, "succ_88" with value "5"
					// becomes stat_map["88"] = {SUCC: "5", ID: "88"}, and other type prefixes of
					// task 88 are merged into the same map. Keys with fewer than two parts are
					// ignored.
					String[] ss = k.split("_");
					if(ss == null || ss.length < 2){
						continue;
					}
					String type = ss[0];
					String taskid = ss[1];
					Map<String,Object> sub_map = stat_map.get(taskid);
					if(sub_map != null){
						sub_map.put(type.toUpperCase(), v);
						continue;
					}
					sub_map = new HashMap<String,Object>();
					sub_map.put(type.toUpperCase(), v);
					sub_map.put("ID", taskid);
					stat_map.put(taskid, sub_map);
					
				}
				
				// send to update queue
				if(stat_map == null || stat_map.size() <=0){
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
					continue;
				}

				logger.info(field+",stat_map size:"+stat_map.size());
				for(Iterator<String> iter1 = stat_map.keySet().iterator(); iter1.hasNext();){
					long start = System.currentTimeMillis();
					
					String taskid = iter1.next();
					boolean b = false;
					Map<String, Object> record = stat_map.get(taskid);
					
					// A fresh UUID is generated for every message sent.
					long snowId = snowflakeIdWorker.nextId();
					record.put("UUID", String.valueOf(snowId));

					// mq发send_task，简化处理为发成功
					if ("rocket".equals(mq_type)) {
						b = sendToMQHandler.send(JSON.toJSONString(record), "update_api_task", "st");
					} else {
						// On the Redis path, b is set true whatever lpush returns.
						long len = JedisUtil.lpush(0, "update_api_task", JSON.toJSONString(record));
						if (logger.isDebugEnabled()) {
							logger.info("len:" + len + ",topic:update_api_task");
						}
						b = true;
					}
					
					// A map built here never carries retry, so a failed send is queued with retry
					// 1. The skip for values above 5 applies only to a map that already has a
					// count.
					if(!b){
						JSONObject jsonobj = new JSONObject(record);
						logger.info(jsonobj.toJSONString()+" not update,put reUpdate mq");
						Integer retry = jsonobj.getInteger("retry");
						if(retry == null){
							jsonobj.put("retry", 1);
						}else{
							jsonobj.put("retry", retry+1);
						}
						if(retry != null && retry > 5){
							logger.info(jsonobj.toJSONString());
							continue;
						}
						JedisUtil.lpush(RESTAT_MQ, jsonobj.toJSONString());
						long duration = System.currentTimeMillis() - start;
						logger.info(b+":process line "+record+" ("+duration+"ms)");
					}
				}
				
				// Delete runs only after all tasks of the bucket are handled.
				JedisUtil.del(field);
				JedisUtil.hdel(key, pnow);

				
			}
			}
			
		} catch (Exception e) {
			// An exception ends the whole pass. A bucket whose delete had not run stays in the
			// flag hash and is read again next pass.
			logger.warn(e);
		}
		logger.debug("execute job end=============");
    }
    
    
    private void restat() {
        // 重新统计
        try {
            // Read once, so items re-pushed during this loop wait for the next pass.
            Long len = JedisUtil.llen(RESTAT_MQ);
            if (len != null && len > 0) {
                logger.info("restat size:" + len);
                for (int i = 0; i < len; i++) {
                    String json = JedisUtil.rpop(RESTAT_MQ);
                    Map record = JSON.parseObject(json);
                    boolean b = false;
                    // mq发send_task，简化处理为发成功
                    if ("rocket".equals(mq_type)) {
                        b = sendToMQHandler.send(JSON.toJSONString(record), "update_api_task", "st");
                    } else {
                        long length = JedisUtil.lpush(0, "update_api_task", JSON.toJSONString(record));
                        logger.info("len:" + length + ",topic:update_api_task");
                        b = true;
                    }

                    String taskId = (String) record.get("ID");
                    if (!b) {
                        logger.info("taskid:" + taskId + " not update");
                        Integer retry = (Integer) record.get("retry");
                        // Trace: retry null becomes 1, and each failure adds one up to 6. A map
                        // read with retry 6 fails the test and is dropped without a log line.
                        if (retry == null || retry <= 5) {
                            record.put("retry", retry == null ? 1 : retry + 1);
                            JedisUtil.lpush(RESTAT_MQ, JSON.toJSONString(record));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e);
        }
    }
}
