/*
 * Checks one sp's submit and arrival success rates from per-minute counters kept in Redis, and
 * pushes an alarm message when a rate stays below its threshold for enough consecutive windows.
 * alarmExec is meant to be called once per tick; it counts ticks separately for submit and arrive
 * and calls stat when a count reaches its configured window length. stat sums the counters over
 * that many minutes and compares truncated percentages with the thresholds. On alarm it adds
 * today's totals from SpSmsArriveAlarmDao, then getAlarmMsg and getMsgContent build the JSON
 * pushed to the alarm_log list. The tick and streak counters live in the instance, so they only
 * carry over while the same handler is reused.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.SpSmsArriveAlarmDao;
import cn.com.talrolor.entry.SpSmsMonitorEntry;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SpSmsArriveAlarmV2Handler {
	private Logger logger = Logger.getLogger(SpSmsArriveAlarmV2Handler.class);
	public final static int TIME_UNIT = 60 * 1000;
	public final static String REDIS_MSG_TOPIC = "alarm_log";
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmm");
	private static FastDateFormat sdf1 = FastDateFormat.getInstance("yyyy-MM-dd");
	private SpSmsMonitorEntry config = null;
	private int submitInterval;
	private int  arriveInterval;
	private int submit_alarm_cycle;
	private int arrive_alarm_cycle;


	public SpSmsArriveAlarmV2Handler(SpSmsMonitorEntry config) {
		this.config = config;
	}
	
	
	public int getSubmitInterval() {
		return submitInterval;
	}

	public void setSubmitInterval(int submitInterval) {
		this.submitInterval = submitInterval;
	}

	public int getArriveInterval() {
		return arriveInterval;
	}

	public void setArriveInterval(int arriveInterval) {
		this.arriveInterval = arriveInterval;
	}




	public void alarmExec() {
		// Ticks start at 1 after a reset and the check is an exact match, so with a window of 5
		// the fifth call runs stat(5, ...), and a window of 0 or less never fires.
		submitInterval++;
		arriveInterval++;
		
		 int submitIntervalConf = config.getSubmitInterval();
		 if(submitIntervalConf ==submitInterval){
			stat( submitIntervalConf,"submit");
			submitInterval = 0;
		}
		 int arriveIntervalConf = config.getArriveInterval();
		 if(arriveIntervalConf==arriveInterval){
			stat( arriveIntervalConf,"arrive");
			arriveInterval=0;
		}
	}
	
	public void stat( int scanInterval ,String type) {

		int alarm_cycle = config.getCycle();	
		int delayInterval = config.getDelayTime();			
		int submitSuccRate = config.getSubmitRate();
		int reportSuccRate = config.getArriveRate();	
		long  spId = config.getSpId();
		Calendar c = Calendar.getInstance();
	
		

		int sendCount = 0;
		int subSuccCount = 0;
		int subFailCount = 0;
		int reportSuccCount = 0;
        int reportFailCount = 0;
        // Starts delayTime minutes back and steps one minute earlier per pass. Example: at 10:30
        // with delay 2 and window 3 it reads minutes 10:28, 10:27 and 10:26, and statdate ends as
        // the 10:26 key.
        c.add(Calendar.MINUTE, -delayInterval);
        String statdate="";
	    for (int i = 0; i < scanInterval; i++) {
			String dateFmt = sdf.format(c.getTime());
			statdate =dateFmt;
			String sendCountKey = "sp_all_"+spId+"_"+ dateFmt;
			String submitSuccKey = "sp_ss_"+spId+"_"+ dateFmt;
			String submitFailKey = "sp_sf_"+spId+"_"+ dateFmt;
			String reportSuccKey = "sp_as_"+spId+"_"+dateFmt;
			String reportFailKey = "sp_af_"+spId+"_"+dateFmt;
			String sendCountStr = "0";
			// A missing key counts as 0; a stored value that is not an integer makes parseInt
			// throw out of stat.
			String sendCountStr_v = JedisUtil.get(4,sendCountKey);
			if(sendCountStr_v!=null){
				sendCountStr =sendCountStr_v;
			}
			
			String subSuccStr = "0";
			String subSuccStr_v = JedisUtil.get(4, submitSuccKey);
			if(subSuccStr_v!=null){
				subSuccStr =subSuccStr_v;
			}
			
			String subFailStr = "0";
			String subFailStr_v = JedisUtil.get(4,submitFailKey);
			if(subFailStr_v!=null){
				subFailStr =subFailStr_v;
			}
			
			String reportSuccStr = "0";
			String reportSucc_v = JedisUtil.get(4,reportSuccKey);
			if(reportSucc_v!=null){
				reportSuccStr=reportSucc_v;
			}
			
			String reportFailStr ="0";
			String reportFail_v = JedisUtil.get(4,reportFailKey);
			if(reportFail_v!=null){
				reportFailStr=reportFail_v;
			}
			
			
			logger.info(type+","+statdate+"=====>>>spAlarm:spId:"+ spId+ ",subCount:"+sendCountStr+",subSucc:"+subSuccStr+",subFail:"+subFailStr+",reportSucc:"+reportSuccStr+",reportFail:"+reportFailStr);				
			sendCount += Integer.parseInt(sendCountStr);
			subSuccCount += Integer.parseInt(subSuccStr);
			subFailCount += Integer.parseInt(subFailStr);
			reportSuccCount +=Integer.parseInt(reportSuccStr);
			reportFailCount +=Integer.parseInt(reportFailStr);
			c.add(Calendar.MINUTE, -1);
		}
		// sp_all_* 无人写入时, 发送数取提交成功+提交失败(SubmitLogParser 写的 sp_ss/sp_sf)
		if (sendCount == 0) {
			sendCount = subSuccCount + subFailCount;
		}
	         

	    int reportCount = reportSuccCount+reportFailCount;
		if (sendCount > 0 ) {

			    // Both rates are integer percents of sendCount, truncated: 197 successes of 200
			    // give 98, not 98.5. The arrival rate also divides by sendCount, not by the number
			    // of reports.
			    int  curSubSuccRate  = new Double(subSuccCount/(sendCount*1.0)*100).intValue();
			    int  curReportSuccRate  = new Double(reportSuccCount/(sendCount*1.0)*100).intValue();
				logger.info(type+","+statdate+"=====>>>spAlarm:spId:"+ spId+ ",subCount:"+sendCount+",subSucc:"+subSuccCount+",subFail:"+subFailCount+",reportCount:"+reportCount+",reportSucc:"+reportSuccCount+",reportFail:"+reportFailCount+",reportSuccRate:"+reportSuccRate+",submitSuccRate:"+submitSuccRate);				
				boolean submitFlag = false;
				boolean arriveFlag = false;
				if("submit".equals(type)){
					// Counts consecutive low windows: with cycle 3 the third low window in a row
					// sets the flag and restarts the count, and any window at or above the
					// threshold clears it. Windows with sendCount 0 leave the streak untouched.
					if(curSubSuccRate<submitSuccRate){
						submit_alarm_cycle++;
						if(submit_alarm_cycle>=alarm_cycle){
							submitFlag =true;
							submit_alarm_cycle =0;
						}else{
							logger.info(type+","+spId+",submit连续告警周期:"+alarm_cycle+",当前周期数:"+submit_alarm_cycle);
						}
					}else{
						submit_alarm_cycle=0;
					}
				}
				
				
				if("arrive".equals(type)){
					if(curReportSuccRate<reportSuccRate){
						arrive_alarm_cycle++;
						if(arrive_alarm_cycle>=alarm_cycle){
							arriveFlag =true;
							arrive_alarm_cycle =0;
						}else{
							logger.info(type+","+spId+",arrive连续告警周期:"+alarm_cycle+",当前周期数:"+arrive_alarm_cycle);
						}
					}else{
						arrive_alarm_cycle=0;
					}
				}
				
				   
				
				if(submitFlag||arriveFlag){
					
					String today = sdf1.format(new Date());
					Map<String,Long> data = SpSmsArriveAlarmDao.getStatistics(spId, today);
					long arrive_succ = data.getOrDefault("arrive_succ", 0L);
					long allnumber = data.getOrDefault("allnumber", 0L);
					
					int totalRate = 0;
					// Day-level arrival rate from the DAO totals, 0 when no messages are recorded
					// for today.
					if(allnumber>0){
						totalRate = new Double(arrive_succ/(allnumber*1.0)*100).intValue();
					}
					String alarmContent = getAlarmMsg(config.getAlarmContent(),sendCount+"",subSuccCount+"",subFailCount+"",reportSuccCount+"",reportFailCount+"",curSubSuccRate+"%",curReportSuccRate+"%",totalRate+"%");
					Map<String, String> msg = getMsgContent(alarmContent);
					JedisUtil.lpush(0,REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));					
					logger.info(type+",发送告警信息 企业ID:" + spId + ", 告警内容:" + msg);
				}else{
					logger.info(type+","+statdate+":不满足告警条件,企业ID:" + spId+ ",发送总数:" + sendCount + ",提交成功:" + subSuccCount + ",提交失败:" + subFailCount+ ",到达成功:" +reportSuccCount +",到达失败:" + reportFailCount+",阀值:"+ reportSuccRate+ "%,本轮到达率:"+curReportSuccRate+"%");

				}
    
				
		}else{
			  logger.info(type+","+statdate+":不满足告警条件,企业ID:" + spId+ ",发送总数:" + sendCount + ",提交成功:" + subSuccCount + ",本轮未发送");
		}

	}
	
	
	public String getAlarmMsg(String alarmContent, String sendCount,
			String subSuccCount, String subFailCount, String reportSuccCount,
			String reportFailCount, String submitRate, String arriveRate, String totalRate) {

		String newMsg = alarmContent;
		// Values are matched by position to Constants.ALARM_PARAMS, so the i-th placeholder gets
		// values[i]; the arrival rate sits before the submit rate here. Every occurrence of a
		// present placeholder is replaced.
		String[] values = new String[] { sendCount, subSuccCount, subFailCount, reportSuccCount, reportFailCount, arriveRate, submitRate, totalRate };
		for (int i = 0; i < Constants.ALARM_PARAMS.length; i++) {
			String param = Constants.ALARM_PARAMS[i];
			if (alarmContent.contains(param)) {
				newMsg = newMsg.replace(param, values[i]);
			}
		}

		return newMsg;
	}

	/**
	 * 添加告警内容
	 * @param message
	 * @return
	 */
	public Map<String, String> getMsgContent(String message) {
		String alarmType = config.getAlarmType();
		Map<String, String> msg = new HashMap<String, String>();

			// msgType and alarmType are always "1", and both email and phone are included; the
			// configured alarm type goes into alarmObjectType.
			msg.put("msgType", "1");
			msg.put("alarmType", "1");
			msg.put("alarmEmail", config.getEmail());
			msg.put("alarmMdn", config.getPhone());

		msg.put("alarmObjectType", alarmType);

		msg.put("alarmContent", message);

		return msg;
	}
	
	
}
