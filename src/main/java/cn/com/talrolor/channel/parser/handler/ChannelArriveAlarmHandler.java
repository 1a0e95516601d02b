/*
 * Polls Redis on a fixed interval for one channel's daily submit and receipt counters, compares
 * how much each grew since the previous poll against configured success-rate thresholds, and
 * pushes status or alarm messages onto a Redis list. run keeps the last seen totals in countMap,
 * keyed by the day, so each pass works on increments. When rates fall short, run queues alarm_num
 * alarm copies in msgList and starts an inner thread that drains that list, throttled by a
 * per-channel Redis flag with a time-to-live. Config values are read again on every pass, so
 * changes take effect on the next cycle.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * @Title: ChannelArriveAlarmHandler.java
 * @Description: 实时计算下发数量与到达数量的一致性,提交成功数和回执成功数，若其值异常则把告警消息放入缓存队列，再将队列中的告警消息发出
 */
public class ChannelArriveAlarmHandler extends Thread{

	private Logger logger = Logger.getLogger(ChannelArriveAlarmHandler.class);
	
	/**
	 * Milliseconds per minute; the configured scan interval is in minutes and is multiplied by
	 * this before sleeping.
	 */
	public static final int TIME_UNIT = 60 * 1000;
	/**
	 * Name of the Redis list that receives both status messages and alarm messages.
	 */
	public static final String REDIS_MSG_TOPIC = "alarm_log";
	
	/**
	 * Written as the status field of messages built by getChannelRecoveryMsg.
	 */
	public static final String CHANNEL_SUCC_RATE_STATUS_LOW        = "1";
	public static final String CHANNEL_SUCC_RATE_STATUS_NORMAL     = "0";
	
	/**
	 * Supplies the day part of the Redis counter keys and of the countMap keys, so a new day reads
	 * new counters and starts new baselines.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	private Map<String, String> config = null;
	/**
	 * Previous totals for the current day, stored under dateFmt, dateFmt+"_sub_succ",
	 * "_report_count", "_report_succ" and "_report_fail".
	 */
	private Map<String, Integer> countMap = new HashMap<String, Integer>();
	/**
	 * Filled by run when an alarm fires and emptied from the head by ChannelArriveAlarmNotice.
	 */
	private List<Map<String, String>> msgList = new ArrayList<Map<String, String>>();
	
	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}
	
	/**
	 * Checked only at the top of each pass, so clearing it stops the loop after the current pass
	 * and sleep finish.
	 */
	private boolean running = true;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public ChannelArriveAlarmHandler(Map<String, String> config) {
		this.config = config;
	}
	
	@Override
	public void run() {
		while (running) {
			String scanTime = config.get("data_scan_time");
			// Defaults to 5 minutes when data_scan_time is absent or empty.
			int scanInterval = 5;
			if(scanTime!=null&&!"".equals(scanTime)){
				scanInterval = Integer.parseInt(scanTime);
			}
			
			String channelId = config.get("channel_id");
			

			// A missing or non-numeric threshold throws NumberFormatException, which run does not
			// catch, so the thread ends.
			int reportSuccRate = Integer.parseInt(config.get("report_succ_rate"));//到达成功率阈值
			int submitSuccRate = Integer.parseInt(config.get("submit_succ_rate"));//提交成功率阈值
			int sendNumLimit = Integer.parseInt(config.get("send_num_limit"));//发送数量最小值
			int alarmNum = Integer.parseInt(config.get("alarm_num"));//要发出的告警信息条数
			
			String dateFmt = sdf.format(new Date());
			// Keys combine day and channel, so the counters in Redis are running totals for that
			// day.
			String submitCountKey = "stat_"+dateFmt+"_submit_count_"+channelId; 
			String submitSuccKey = "stat_"+dateFmt+"_submitresp_succ_"+channelId;
			String reportSuccKey = "stat_"+dateFmt+"_report_succ_"+channelId;
			String reportFailKey = "stat_"+dateFmt+"_report_fail_"+channelId; 
			
			String subCountStr = JedisUtil.get(0, submitCountKey);
			String subSuccStr = JedisUtil.get(0, submitSuccKey);
			String reportCountStr = "0";
			String reportSuccValue = JedisUtil.get(0, reportSuccKey);
			String reportSuccStr = "0";
			// Missing receipt counters count as zero; only the two submit counters can skip a
			// pass.
			if(reportSuccValue!=null){
				reportSuccStr = reportSuccValue;
			}
			String reportFailValue = JedisUtil.get(0, reportFailKey);
			String reportFailStr="0";
			if(reportFailValue!=null){
				reportFailStr = reportFailValue;
			}
			// When a submit counter is absent the pass only logs, and countMap keeps its old
			// baselines.
			if(StringUtil.isEmpty(subCountStr) 
				|| StringUtil.isEmpty(subSuccStr) 
				|| StringUtil.isEmpty(reportSuccStr)){
				logger.info("=====>>>不满足告警条件 channelId:"+channelId+",subCount:"+subCountStr
						+",subSucc:"+subSuccStr+",reportCount:"+reportCountStr+",reportSucc:"+reportSuccStr);
			}else{
				
				int submitCount = Integer.parseInt(subCountStr);
				int subSuccCount = Integer.parseInt(subSuccStr);
				int reportSuccCount = Integer.parseInt(reportSuccStr);
				int reportFailCount = Integer.parseInt(reportFailStr);
				int reportCount = reportSuccCount+reportFailCount;
				logger.info("=====>>>get count from redis:channelId:"+channelId+",subCount:"+subCountStr+",subSucc:"+subSuccStr+",reportCount:"+reportCount+",reportSucc:"+reportSuccStr
						+",reportSuccRate:"+reportSuccRate+",submitSuccRate:"+submitSuccRate);

				Integer rememberCount = countMap.get(dateFmt);
				int subIncrCount = 0;//提交增量
				int subIncrSuccCount = 0;//提交成功增量
				int reportIncrSuccCount = 0;//回执报告成功增量
				int reportIncrFailCount = 0;//回执报告失败增量
				
				// On the first pass of a day, or when the stored submit total is 0, the map is
				// cleared of old days and seeded with the current totals, so the increments below
				// come out zero and no alarm fires.
				if(rememberCount==null||rememberCount==0){
					if(countMap.size()>0){
						countMap.clear();
					}
					countMap.put(dateFmt, submitCount);
					countMap.put(dateFmt+"_sub_succ", subSuccCount);
					countMap.put(dateFmt+"_report_count", reportCount);
					countMap.put(dateFmt+"_report_succ", reportSuccCount);
					countMap.put(dateFmt+"_report_fail", reportFailCount);
					rememberCount = submitCount;
				}
				
				int preSubCount = countMap.get(dateFmt);
				int preSubSuccCount = countMap.get(dateFmt+"_sub_succ");
				int preReportCount = countMap.get(dateFmt+"_report_count");
				int preReportSuccCount = countMap.get(dateFmt+"_report_succ");
				int preReportFailCount = countMap.get(dateFmt+"_report_fail");
				
				// Example: a stored submit total of 1000 and a current total of 1200 give an
				// increment of 200.
				subIncrCount = submitCount-preSubCount;
				subIncrSuccCount = subSuccCount-preSubSuccCount;
				reportIncrSuccCount =  reportSuccCount-preReportSuccCount;
				reportIncrFailCount = reportFailCount-preReportFailCount;
				logger.info("=====>>> 通道ID:"+channelId+", 上次提交总数:"+preSubCount+",上次提交成功数:"+preSubSuccCount
						+",上次报告总数:"+preReportCount+",上次报告成功数:"+preReportSuccCount
						+",本次提交数:"+subIncrCount+",本次到达成功数:"+reportIncrSuccCount);
				// With no new submissions no rate is computed, which also avoids dividing by zero.
				if(subIncrCount>0){ //0表示上一个统计时间点未产生提交数
					// Rates are truncated percentages: 150 successes out of 200 submissions gives
					// 75.
					int curSubSuccRate = new Double(subIncrSuccCount/(subIncrCount*1.0)*100).intValue();
					int curReportSuccRate = new Double(reportIncrSuccCount/(subIncrCount*1.0)*100).intValue();
					
					// Unlike the two rates above, this one covers the whole day: all report
					// successes divided by all submissions.
					int totalRate = new Double(reportSuccCount/(submitCount*1.0)*100).intValue();
					logger.info("=====>>> 通道ID:"+channelId+", 当前提交成功率:"+curSubSuccRate+",提交成功率阀值:"+submitSuccRate+",当前回执成功率:"+curReportSuccRate
							+",回执成功率阀值:"+reportSuccRate+",当前提交数量:"+subIncrCount
							+",当前到达成功数量:"+reportIncrSuccCount+",告警提交数量至少为:"+sendNumLimit);
					
					// Example with thresholds 80 and 70 and a limit of 100: an increment of 200
					// with a 75% submit rate alarms, while an increment of 50 counts as normal
					// whatever its rates are.
					if((curSubSuccRate >= submitSuccRate && curReportSuccRate >= reportSuccRate) || subIncrCount < sendNumLimit){ 
						//提交成功率和回执成功率都正常 或 下发数量小于sendNumLimit, 则都认为是正常的，不做告警信息发送
						if(subIncrCount >= sendNumLimit){
							Map<String, String> msg = getChannelRecoveryMsg(CHANNEL_SUCC_RATE_STATUS_NORMAL);
							JedisUtil.lpush(0, REDIS_MSG_TOPIC, new String[]{JSONObject.toJSONString(msg)});
							logger.info("arrive recove channelId:"+channelId+", msg:"+JSONObject.toJSONString(msg));
						}
						
					}else{
						// alarm_num identical copies are queued, and the notice thread decides how
						// many are pushed.
						for(int i=0;i<alarmNum;i++){
							msgList.add(getMsgContent(channelId,curSubSuccRate,curReportSuccRate,subIncrCount,reportIncrSuccCount,subIncrSuccCount,reportIncrFailCount,totalRate));
						}
						// 发送通道异常恢复消息 
						Map<String, String> msg = getChannelRecoveryMsg(CHANNEL_SUCC_RATE_STATUS_LOW);
						// The status-1 message is pushed right away, without the throttling
						// applied to alarms.
						JedisUtil.lpush(0, REDIS_MSG_TOPIC, new String[]{JSONObject.toJSONString(msg)});
						logger.info("发送告警信息 通道ID:"+channelId+", 告警内容:"+JSONObject.toJSONString(msg));
						
						// Each alarming pass starts its own drain thread over the shared list.
						new ChannelArriveAlarmNotice().start();
						
					}
				}

				//更新上次统计的到达率总量
				countMap.put(dateFmt, submitCount);
				// Baselines are updated on every pass that had data, so the next pass measures
				// only what arrived in between.
				countMap.put(dateFmt+"_sub_succ", subSuccCount);
				countMap.put(dateFmt+"_report_count", reportCount);
				countMap.put(dateFmt+"_report_succ", reportSuccCount);
				countMap.put(dateFmt+"_report_fail", reportFailCount);
			}
			
			try {
				// An interrupt is only printed, and the loop carries on to the next pass.
				Thread.sleep(scanInterval*TIME_UNIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Builds an alarm map with msgType 1. Its text is the configured alarm_content followed by the
	 * counts; submit failures are derived as increment minus successes, e.g. 200 - 150 = 50.
	 */
	private Map<String, String> getMsgContent(String channelId,int curSubRate,int curReportRate,int subIncrCount
			,int reportIncrSuccCount, int subIncrSuccCount,int reportIncrFailCount,int totalRate) {
		String alarmType = config.get("alarm_type");
		String alarmContent = config.get("alarm_content");
		String reportSuccRate = config.get("report_succ_rate");
		String submitSuccRate = config.get("submit_succ_rate");
		
		Map<String, String> msg  = new HashMap<String, String>();
		msg.put("msgType", "1");
		msg.put("alarmType", "1");
		msg.put("alarmObjectType", alarmType);
		msg.put("channelId", channelId);
		msg.put("alarmContent", alarmContent+",,本轮发送总数："+subIncrCount
								+",提交成功："+subIncrSuccCount+",提交失败："+(subIncrCount-subIncrSuccCount)+",提交成功率："
								+curSubRate+"%,"+",到达成功："+reportIncrSuccCount+",到达失败："+reportIncrFailCount+",到达成功率："
								+curReportRate+"%，总到达率："+totalRate+"%");
		
		return msg;
	}
	
	/**
	 * Builds a status map with msgType 0 that names the succ_rate_status column for the configured
	 * channel.
	 */
	private Map<String, String> getChannelRecoveryMsg(String status){
		String channelId = config.get("channel_id");
		Map<String, String> msg = new HashMap<String, String>();
		msg.put("msgType", "0");
		msg.put("dbColName", "succ_rate_status");
		msg.put("channelId", channelId);
		msg.put("status", status);//1-异常 0-恢复
		return msg;
	}
	
	
	/**
	 * Drains msgList from the head. A message is pushed when the per-channel flag
	 * arrive_rate_<channelId> is not "1"; pushing sets that flag to expire after
	 * alarm_interval_time minutes. Once one message has been pushed, sent stays true, so every
	 * later message in the same drain is pushed too. While the flag is present at the start,
	 * messages are dropped with a log line.
	 */
	class ChannelArriveAlarmNotice extends Thread{
		public void run(){
			boolean sent = false;//本轮已发出告警, 其余条数照发
			while(msgList.size()>0){
				String alarmIntervalTime = config.get("alarm_interval_time");//告警时间间隔
				int interval = Integer.parseInt(alarmIntervalTime);
				
				Map<String, String> msg = msgList.remove(0);
				String channelId = msg.get("channelId");
				
				String flag = JedisUtil.get("arrive_rate_"+channelId);
				if(sent || !"1".equals(flag)){
					sent = true;
					// Each push renews the expiry, measured in seconds, hence the factor of 60.
					JedisUtil.setex("arrive_rate_"+channelId, "1", interval*60); //告警间隔时间，单位：秒
					// channelId is removed before the message is serialized, so the pushed alarm
					// does not carry it.
					msg.remove("channelId");
					JedisUtil.lpush(0, REDIS_MSG_TOPIC, new String[]{JSONObject.toJSONString(msg)});
				}else{
					logger.info("=====>>>告警间隔时间未到，不发告警信息 channelId:"+channelId+",msg:"+msg);
				}
			}
		}
		
	}
	
	public static void main(String[] args) {
		
	}
}
