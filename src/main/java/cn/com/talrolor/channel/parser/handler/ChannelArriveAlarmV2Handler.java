/*
 * Samples one channel's per-minute submit and delivery counters from Redis, turns them into
 * success rates, and raises or clears a low-rate alarm. Each pass of run rereads the config map
 * and sums the counters over a window that ends delay minutes in the past. It then compares both
 * rates with their thresholds. A low rate must repeat for alarm_cycle consecutive passes before an
 * alarm text is queued in msgList and handed to a new ChannelArriveAlarmNotice thread, which
 * throttles alarms per channel through a Redis flag. Status changes go to the alarm_log list as
 * msgType 0 messages.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.SpSmsArriveAlarmDao;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ChannelArriveAlarmV2Handler extends Thread{
	private Logger logger = Logger.getLogger(ChannelArriveAlarmV2Handler.class);
	/**
	 * Milliseconds in one minute; the scan interval from the config is in minutes and is
	 * multiplied by this before sleeping.
	 */
	public static final int TIME_UNIT = 60*1000;//单位分钟
	public static final String REDIS_MSG_TOPIC = "alarm_log";
	/**
	 * Values for the status field of the msgType 0 messages: "1" marks the channel rate as low and
	 * "0" as normal.
	 */
	public static final String CHANNEL_SUCC_RATE_STATUS_LOW = "1";
	public static final String CHANNEL_SUCC_RATE_STATUS_NORMAL = "0";
	/**
	 * FastDateFormat instances can be shared between threads; sdf builds the minute suffix of the
	 * Redis counter keys and sdf1 the day passed to the statistics query.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmm");
	private static FastDateFormat sdf1 = FastDateFormat.getInstance("yyyy-MM-dd");
	private Map<String, String> config = null;
	/**
	 * Alarm messages waiting to be sent; run fills it and the ChannelArriveAlarmNotice threads
	 * started from run drain it.
	 */
	private List<Map<String,String>> msgList = new ArrayList<Map<String,String>>(); 
	/**
	 * Number of consecutive failing passes; it is reset to zero on a passing pass and after each
	 * alarm is raised.
	 */
	private int alarm_time;

	/**
	 * 采样配置
	 */
	public Map<String, String> getConfig() {
		return config;
	}
	public void setConfig(Map<String, String> config) {
		this.config = config;
	}
	/**
	 * Declared volatile so that setRunning(false) from another thread is seen by the loop, which
	 * then ends after its current sleep.
	 */
	private volatile boolean running = true;
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public ChannelArriveAlarmV2Handler(Map<String, String> config){
		this.config = config;
	}
	
	@Override
	public void run() {
		while(running){
			// The config is read again on every pass, so changes to the shared map take effect on
			// the next pass.
			String scanTime = config.get("data_scan_time");//数据扫描时间
			// Declared outside the try so the sleep below still has a value when parsing fails; a
			// missing or bad data_scan_time leaves it at one minute.
			int scanInterval = 1;
			try{
				if(scanTime!=null && !"".equals(scanTime)){
					scanInterval = Integer.parseInt(scanTime.trim());//扫描间隔
				}
				String channelId = config.get("channel_id");//通道
				// A missing or non-numeric threshold throws here; the catch below logs it and the
				// pass is skipped without touching alarm_time.
				int reportSuccRate = Integer.parseInt(config.get("report_succ_rate"));//告警阀值-通道实际到达率
				int submitSuccRate = Integer.parseInt(config.get("submit_succ_rate"));//告警阀值-通道提交成功率
				int sendNumLimit = Integer.parseInt(config.get("send_num_limit"));//最低发送数
				
				int alarm_cycle_default = 1;
				String alarm_cycle = config.get("alarm_cycle");//告警周期
				if(alarm_cycle!=null && !"".equals(alarm_cycle)){
					alarm_cycle_default = Integer.parseInt(alarm_cycle);
				}
				String delay_time = config.get("delay_time");//告警延时
				int delayInterval = 5;
				if(delay_time!=null && !"".equals(delay_time)){
					delayInterval = Integer.parseInt(delay_time);
				}
				
				Calendar c = Calendar.getInstance();
				int subSuccCount = 0;
				int subFailCount = 0;
				int reportSuccCount = 0;
				int reportFailCount = 0;
				String statdate = "";
				// With delay 5 and scan interval 3 at 10:30, the loop reads minutes 10:25, 10:24
				// and 10:23, and statdate ends as 10:23, the oldest minute read.
				c.add(Calendar.MINUTE, -delayInterval);//从延时分钟数之前开始统计
				for(int i=0;i<scanInterval;i++){
					String dateFmt = sdf.format(c.getTime());
					statdate = dateFmt;
					String submitSuccKey = "cha_ss_" + channelId + "_" + dateFmt;
					String submitFailKey = "cha_sf_" + channelId + "_" + dateFmt;
					String reportSuccKey = "cha_as_" + channelId + "_" + dateFmt;
					String reportFailKey = "cha_af_" + channelId + "_" + dateFmt;
					
					String subSuccStr = "0";
					// Each counter is read with first argument 4. A missing key counts as zero,
					// while a non-numeric value throws at the parse below and aborts the pass.
					String subSuccStr_v = JedisUtil.get(4,submitSuccKey);
					if(subSuccStr_v != null){
						subSuccStr = subSuccStr_v;
					}
					
					String subFailStr = "0";
					String subFailStr_v = JedisUtil.get(4,submitFailKey);
					if(subFailStr_v != null){
						subFailStr = subFailStr_v;
					}
					
					String reportSuccStr = "0";
					String reportSucc_v = JedisUtil.get(4,reportSuccKey);
					if(reportSucc_v != null){
						reportSuccStr = reportSucc_v;
					}
					
					String reportFailStr = "0";
					String reportFail_v = JedisUtil.get(4,reportFailKey);
					if(reportFail_v != null){
						reportFailStr = reportFail_v;
					}
					
					logger.info(statdate + "=====>>>:channelId:" + channelId + ",subSucc:" + subSuccStr + ",subFail:" +subFailStr + ",reportSucc:" + reportSuccStr + ",reportFail:" + reportFailStr);
					
					subSuccCount += Integer.parseInt(subSuccStr);
					subFailCount += Integer.parseInt(subFailStr);
					reportSuccCount += Integer.parseInt(reportSuccStr);
					reportFailCount += Integer.parseInt(reportFailStr);
					c.add(Calendar.MINUTE, -1);//前一分钟
				}
				
				int submitCount  = subSuccCount + subFailCount;
				int reportCount = reportSuccCount + reportFailCount;
				
				if(submitCount > 0){
					// Both rates are whole percentages truncated toward zero, and both use
					// submitCount as the denominator. For example, 90 submit successes, 10
					// failures and 72 delivery successes give 90 and 72.
					int curSubSuccRate = new Double((subSuccCount/(submitCount*1.0))*100).intValue();
					int curReportSuccRate = new Double((reportSuccCount/(submitCount*1.0))*100).intValue();
					
					logger.info(statdate + ",通道ID:" + channelId + ",subCount:" + submitCount + ",subSucc:" + subSuccCount + ",subFail:" + subFailCount + ",reportCount:" + reportCount + 
							",reportSucc:" + reportSuccCount + ",reportFail:" + reportFailCount + ",reportSuccRate:" + reportSuccRate + ",curReportSuccRate:" + curReportSuccRate + ",submitSuccRate:" + submitSuccRate + ",curSubSuccRate:" + curSubSuccRate);
					
					// A pass counts as normal when both rates reach their thresholds, or when
					// fewer than send_num_limit messages were submitted. With thresholds of 80 and
					// 80, the example above fails because 72 < 80.
					if((curSubSuccRate >= submitSuccRate && curReportSuccRate >= reportSuccRate) || submitCount < sendNumLimit){
						alarm_time = 0;
						// A small sample resets the counter but pushes no recovery message, so
						// normal status is reported only for a sample of at least send_num_limit.
						if(submitCount >= sendNumLimit){//发送数达到最低发送数时恢复
							//恢复通知 status:0 正常
							Map<String,String> msg = getChannelRecoveryMsg(CHANNEL_SUCC_RATE_STATUS_NORMAL);
							JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
							
							logger.info("arrive recove channelId:" + channelId + ", msg:" + JSONObject.toJSONString(msg));
						}
						logger.info(statdate + ":不满足告警条件,通道ID:" + channelId + ",发送总数:" + submitCount + ",提交成功:" + subSuccCount + ",提交失败:" + subFailCount + ",到达成功:" + reportSuccCount + ",到达失败:" + reportFailCount + ",阀值:" + reportSuccRate + "%,本轮到达率:" + curReportSuccRate + "%");
					}else{
						alarm_time ++;
						logger.info("通道ID:"+channelId+",当前轮询次数:"+alarm_time + ",默认次数:" + alarm_cycle_default);
						
						// With alarm_cycle 3 the alarm fires on the third failing pass in a row;
						// any normal pass in between restarts the count.
						if(alarm_time >= alarm_cycle_default){//到达通用告警周期
							//状态改变为低 1
							Map<String,String> msg = null;
							
							String today = sdf1.format(new Date());
							// Today's totals come from the database; a key missing from the
							// returned map throws while unboxing, and the outer catch logs it.
							Map<String,Long> data = SpSmsArriveAlarmDao.getChannelStatistics(channelId,today);
							long arrive_succ = data.get("arrive_succ");//成功送达数
							long succ = data.get("succ");//发送成功
							long fail = data.get("fail");//发送失败
							long allnumber = succ+fail;//总发送数
							int totalRate = 0;//总达率
							if(allnumber > 0){
								// Overall rate for the day as a truncated percentage; it stays 0
								// when nothing was sent today.
								totalRate = new Double((arrive_succ/(allnumber*1.0))*100).intValue();
							}
							
							String content = getAlarmMsg(config.get("alarm_content"), (submitCount)+"", (subSuccCount)+"", 
									(subFailCount)+"", (reportSuccCount)+"", (reportFailCount)+"", curSubSuccRate + "%", curReportSuccRate + "%", totalRate + "%");
							
							msg = getMsgContent(channelId, content);
							// The alarm text is only queued here, and the notice thread decides
							// whether it is sent. The status-low message below goes to alarm_log
							// at once, without throttling.
							msgList.add(msg);
							msg = getChannelRecoveryMsg(CHANNEL_SUCC_RATE_STATUS_LOW);
							String alarmMsg = JSONObject.toJSONString(msg);
							logger.info("发送告警信息,通道ID:"+channelId+", 告警内容:" + alarmMsg);
							JedisUtil.lpush(0, REDIS_MSG_TOPIC, alarmMsg);
							// A new notice thread is started for every alarm, and it exits once
							// msgList is empty.
							new ChannelArriveAlarmNotice().start();
							alarm_time = 0;
						}
					}
				}else{
					logger.info(statdate + ":不满足告警条件,通道ID:" + channelId + ",发送总数:" + submitCount + ",提交成功:" + subSuccCount + ",提交失败:" + subFailCount+",本轮未发送");
				}
			}catch(Exception e){
				logger.error(e.getMessage(),e);
			}
			
			//睡眠
			try {
				// Sleeping for the scan interval makes consecutive windows of scanInterval minutes
				// follow each other; an interrupt only prints the trace and the loop goes on.
				Thread.sleep(scanInterval*TIME_UNIT);//轮询频率
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 获取请求消息
	 * @param channelId
	 * @param alarmContent
	 */
	private Map<String, String> getMsgContent(String channelId,String alarmContent) {
		// Builds a msgType 1 alarm message. channelId is carried only so the notice thread can
		// throttle by channel, and that thread removes it before pushing.
		String alarmType = config.get("alarm_type");
		Map<String,String> msg = new HashMap<String, String>();
		msg.put("msgType","1");
		msg.put("alarmType","1");
		msg.put("alarmObjectType",alarmType);
		msg.put("channelId", channelId);
		msg.put("alarmContent",alarmContent);
		return msg;
	}

	/**
	 * 替换告警内容动态参数
	 * @param alarmContent
	 * @param sendCount
	 * @param subSuccCount
	 * @param subFailCount
	 * @param reportSuccCount
	 * @param reportFailCount
	 * @param submitRate
	 * @param arriveRate
	 * @param totalRate
	 */
	public String getAlarmMsg(String alarmContent, String sendCount, String subSuccCount, 
			String subFailCount, String reportSuccCount, String reportFailCount,String submitRate,String arriveRate,String totalRate) {
		String newMsg = alarmContent;
		
		String[] values = {sendCount,subSuccCount,subFailCount,
				reportSuccCount,reportFailCount,arriveRate,submitRate,totalRate};//不能交换位置,顺序必须和Constants.ALARM_PARAMS一致
		
		// Only placeholders that occur in the template are replaced, each with the value at the
		// same index, so ALARM_PARAMS may hold at most eight entries; a null template throws on
		// contains.
		for (int i = 0;i<Constants.ALARM_PARAMS.length;i++) {
			String param=Constants.ALARM_PARAMS[i];
			if(alarmContent.contains(param)){
				newMsg = newMsg.replace(param, values[i]);
				logger.info("param:"+param+", 告警内容:"+values[i]);
			}	
		}
		return newMsg;
	}
	
	/**
	 * 通道到达率信息恢复
	 * @param arriveSuccRateStatus
	 */
	private Map<String,String> getChannelRecoveryMsg(String arriveSuccRateStatus){
		// Status message for the succ_rate_status column of the configured channel; it is sent
		// with "0" on recovery and "1" when an alarm is raised.
		String channelId = config.get("channel_id");//通道
		Map<String,String> msg = new HashMap<String, String>();
		msg.put("msgType","0");
		msg.put("dbColName","succ_rate_status");
		msg.put("channelId", channelId);
		msg.put("status",arriveSuccRateStatus);
		return msg;
	}

	/**
	 * Drains msgList and sends at most one alarm per channel within each alarm_interval_time
	 * period.
	 */
	class ChannelArriveAlarmNotice extends Thread{
		public ChannelArriveAlarmNotice(){
		}
		
		@Override
		public void run() {
			while(msgList.size() > 0){
				String alarmIntervalTime = config.get("alarm_interval_time");
				// Parsed again for each message; a missing or non-numeric value throws and ends
				// this thread, leaving the rest of msgList for the next notice thread.
				int interval = Integer.parseInt(alarmIntervalTime);//报警间隔时间
				Map<String,String> msg = msgList.remove(0);
				String channelId = msg.get("channelId");
				
				String flag = JedisUtil.get("arrive_rate_"+channelId);
				// The flag's lifetime is interval*60, the minutes as seconds. With an interval of
				// 30, another alarm for the same channel within 1800 seconds is only logged and
				// dropped from the list.
				if(!"1".equals(flag)){
					JedisUtil.setex("arrive_rate_"+channelId, "1", interval*60);
					msg.remove("channelId");
					//告警
					JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
					logger.info("发送告警信息 通道ID:"+channelId+", 告警内容:" + JSONObject.toJSONString(msg));
				}else{
					logger.info("=====>>>告警间隔时间未到，不发告警信息 channelId:"+channelId+",msg:"+msg);
				}
			}
		}
	}
	
	public static void main(String[] args) {
	}

}
