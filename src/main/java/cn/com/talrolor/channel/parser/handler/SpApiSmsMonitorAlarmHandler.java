/*
 * Watches one sp's HTTP API SMS counters. A loop reads the day's counter hash from Redis and
 * subtracts the totals kept from the previous pass to get this cycle's send, success and audit
 * figures. It sleeps one minute after each check. Four checks (no sends, low success rate, audit
 * count, audit share) each keep a consecutive-pass counter in the MonitorEntry. When a counter
 * plus one reaches alarmTimes times its interval, messages go into msgList and a new inner notice
 * thread pushes them to Redis, throttled by a per-type, per-sp flag.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.entry.ApiSmsMonitorEntry;
import cn.com.talrolor.entry.MonitorEntry;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * http Api短信推送异常监控告警线程
 */
public class SpApiSmsMonitorAlarmHandler extends Thread{
	private Logger logger = Logger.getLogger(SpApiSmsMonitorAlarmHandler.class);
	private boolean running = true;
	//告警队列
	private List<Map<String,String>> msgList=new ArrayList<Map<String,String>>();
	//告警配置
	private ApiSmsMonitorEntry config=null;
	//百分比
	private static final int PERCENT=100;
	//时间单位   默认值 1分钟
	public static final int  TIME_UNIT=1000*60;
	//api监控类型
	private int type;
	//alarm channel to redis
	public static final String REDIS_MSG_TOPIC = "alarm_log";
	//监控自身
	private MonitorEntry monitor=new MonitorEntry();
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * type is part of the notice thread's throttle key, so handlers for the same sp with different
	 * types throttle their alarms separately.
	 */
	public SpApiSmsMonitorAlarmHandler(ApiSmsMonitorEntry config,int type){
		//监控配置
		this.config=config;
		//api监控类型
		this.type=type;
		
	}
	@Override
	public void run(){
		while(running){
			logger.debug("########config:"+config.toString());
			//告警频次0 表示永不告警 
			if(config.getAlarmTimes()==0){
				// Returning ends run and the thread itself, not just this pass, so setting a
				// nonzero alarmTimes through setConfig later has no effect.
				return;
			}
			//当前日期 按天统计
			SimpleDateFormat s=new SimpleDateFormat("yyyyMMdd");
			String pNow=s.format(new Date());
			// The key carries the local date as yyyyMMdd, so each day's counters come from a
			// separate hash.
			String monitorKey="api_monitor_"+pNow;
			try {
				
				checkAlarm(JedisUtil.hgetAll(monitorKey),pNow);
				// The sleep runs only after checkAlarm returns normally. An interrupt here is
				// printed and the loop goes on, so only the running flag or a zero alarmTimes
				// stops it.
				Thread.sleep(TIME_UNIT);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 检查是够告警
	 * @param map
	 */
	private  boolean checkAlarm(Map<String, String> map, String pNow) throws ParseException{
		//上次时间操作
		String  lastTime=monitor.getSysTime();
		logger.debug("########map:"+map);
		monitor.setSysTime(pNow);
		// sysTime was stored just above, so only the first call sees null. That call also returns
		// before saving totals, so the second pass diffs against MonitorEntry's starting counts.
		if(lastTime==null){
			logger.info("#####init system;Skip warning");
			return false;
		}
		StringBuilder sb=new StringBuilder("");
		StringBuilder sb1=new StringBuilder("");
		//1、总共发送数量
		long sendNo = getLongValue(map, "apircvnumber_" + config.getSpId());
		sb.append("累计发送"+sendNo+",");
		//2、总共发送成功数
		long sucNo = getLongValue(map, "apisucnumber_" + config.getSpId());
		sb.append("累计成功"+sucNo+",");
		//3、总共审核数量
		long auditNo = getLongValue(map, "apiaudnumber_" + config.getSpId());
		sb.append("累计审核"+auditNo+",");
		//1、总共发送数量
		long sendNoLast = monitor.getRcvNo();
		sb.append("上一周期发送"+sendNoLast+",");
		//2、总共发送成功数
		long sucNoLast = monitor.getSucNo();
		sb.append("上一周期成功"+sucNoLast+",");
		//3、总共审核数量
		long auditNoLast = monitor.getAuditNo();
		sb.append("上一周期审核"+auditNoLast+",");

		//当前监测批次的统计量
		//1、本轮发送数量
		long sendNoCycle=sendNo-sendNoLast;
		sb1.append("本轮发送"+sendNoCycle+",");
		int sucRateCycle=0;
		//本轮发送成功率
		if(sendNoCycle>0){
			// Truncated integer percent, e.g. 56 successes of 60 sends gives 93.33, kept as 93. It
			// stays 0 when nothing was sent, so there is no division by zero.
			sucRateCycle= new Double(((sucNo-sucNoLast)/(sendNoCycle*1.0))*PERCENT).intValue();
		}
		//本轮成功数
		sb1.append("本轮成功数"+(sucNo-sucNoLast)+",");
		//3、本轮审核数量
		long auditNoCycle=auditNo-auditNoLast;
		sb1.append("本轮审核数"+auditNoCycle+",");
		//本轮审核占比
		int auditRateCycle=0;
		if(sendNoCycle>0){
			auditRateCycle=new Double(((auditNoCycle)/(sendNoCycle*1.0))*PERCENT).intValue();
		}
		//告警信息
		String message="";
		//写入公共变量 上一轮告警的统计信息
		monitor.setRcvNo(sendNo);
		monitor.setSucNo(sucNo);
		monitor.setAuditNo(auditNo);
		
		logger.debug(sb);
		//1、发送数量告警检测 
		if(sendNoCycle<1){
			// With alarmTimes 2 and revInterval 5 the threshold is 10. The counter climbs from 0
			// to 9 over nine quiet passes, and the tenth alarms and resets it. A threshold of 1 or
			// less alarms on every quiet pass.
			if(monitor.getSendApiAlarmMinutes()+1>=config.getAlarmTimes()*config.getRevInterval()){
				message = sb1+"触发告警,ID:"+config.getSpId();
				msgList.add(getMsgContent(message));
				// Each alarm starts its own notice thread, which drains whatever msgList holds.
				new SpApiSmsMonitorAlarmHandler.SpApiSmsMonitorAlarmNotice().start();
				monitor.setSendApiAlarmMinutes(0);
			}else{
				monitor.setSendApiAlarmMinutes(monitor.getSendApiAlarmMinutes()+1);
			}
		}else{
			monitor.setSendApiAlarmMinutes(0);
		}
		//2、同步成功率告警
		if(sendNoCycle>0&&sucRateCycle<config.getSucRate()){
			//累计时间+1 >=频次*指定时间
			if(monitor.getSendApiSucAlarmMinutes()+1>=config.getAlarmTimes()*config.getSucRateInterval()){
				message = sb1+"发送成功率"+sucRateCycle+"%低于阈值"+config.getSucRate()+"%,ID:"+config.getSpId();
				msgList.add(getMsgContent(message));
				new SpApiSmsMonitorAlarmHandler.SpApiSmsMonitorAlarmNotice().start();
				monitor.setSendApiSucAlarmMinutes(0);
			}else{
				monitor.setSendApiSucAlarmMinutes(monitor.getSendApiSucAlarmMinutes()+1);
			}
		}else{
			// Also reached on passes with no sends, so a quiet minute ends a low-success streak.
			monitor.setSendApiSucAlarmMinutes(0);
		}
		//3、同步审核数量告警
		if(sendNoCycle>0&&auditNoCycle>config.getAuditNo()){
			//累计时间+1 >=频次*指定时间
			if(monitor.getAuditApiNoAlarmMinutes()+1>=config.getAlarmTimes()*config.getAudInterval()){
				message = sb1+"审核数量"+auditNoCycle+"大于阈值"+config.getAuditNo()+",ID:"+config.getSpId();
				msgList.add(getMsgContent(message));
				new SpApiSmsMonitorAlarmHandler.SpApiSmsMonitorAlarmNotice().start();
				monitor.setAuditApiNoAlarmMinutes(0);
			}else{
				monitor.setAuditApiNoAlarmMinutes(monitor.getAuditApiNoAlarmMinutes()+1);
			}
		}else{
			monitor.setAuditApiNoAlarmMinutes(0);
		}
		//4、同步审核占比成功率告警
		if(sendNoCycle>0&&auditRateCycle>config.getAuditRate()){
			//累计时间+1 >=频次*指定时间
			if(monitor.getAuditApiRateAlarmMinutes()+1>=config.getAlarmTimes()*config.getAudInterval()){
				message = sb1+"审核占比"+auditRateCycle+"%大于阈值"+config.getAuditRate()+"%,ID:"+config.getSpId();
				// Queues alarmTimes copies of one message. The first copy pushed sets the throttle
				// flag, so later copies drained while it lives are only logged.
				for (int i=0;i<config.getAlarmTimes();i++){
					msgList.add(getMsgContent(message));
				}
				new SpApiSmsMonitorAlarmHandler.SpApiSmsMonitorAlarmNotice().start();
				monitor.setAuditApiRateAlarmMinutes(0);
			}else{
				monitor.setAuditApiRateAlarmMinutes(monitor.getAuditApiRateAlarmMinutes()+1);
			}
		}else{
			monitor.setAuditApiRateAlarmMinutes(0);
		}
		
		return true;
	}
	/**
	 * @param map
	 * @param key
	 * @return
	 */
	private long getLongValue(Map<String, String> map, String key) {
		// Yields 0 for a null or empty map, a missing key, a null value or text Long.parseLong
		// rejects.
		if(map!=null&&map.size()>0&&map.containsKey(key)&&map.get(key)!=null){
			try {
				return Long.parseLong(map.get(key));
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	/**
	 * 间隔时间
	 * @return 首次默认 分钟
	 */
	private int getScanTime() {
		// Returns the interval field matching type, or 0 when type matches none of the three
		// constants or that interval is 0.
		int defaultInterval=0;
		//接收监控
		if(Constants.API_MONITOR_RCV==type){
			if(config.getRevInterval()!=0){
				return config.getRevInterval();
			}
		//成功率监控
		}else if(Constants.API_MONITOR_SUC==type){
			if(config.getSucRateInterval()!=0){
				return config.getSucRateInterval();
			}
		//审核监控
		}else if(Constants.API_MONITOR_AUDIT==type){
			if(config.getAudInterval()!=0){
				return config.getAudInterval();
			}
		}
		return defaultInterval;
	}
	/**
	 * 告警通知
	 */
    class SpApiSmsMonitorAlarmNotice extends Thread{
		@Override
		public void run() {
	    	while(msgList.size() > 0){
	    		//告警间隔
	    		 int interval=config.getInterval();
	    		Map<String,String> msg=msgList.remove(0);
	 			//查询是否已经有该站点的告警信息
	 			String flag = JedisUtil.get("api_monitor_alarm_"+type+"_"+config.getSpId());
	 			if(!"1".equals(flag)){
	 				// The flag lives interval*60 seconds, so interval is in minutes, e.g. 30 gives
	 				// 1800 s. Until it expires, further alarms for this type and sp are logged,
	 				// not pushed.
	 				JedisUtil.setex("api_monitor_alarm_"+type+"_"+config.getSpId(), "1", interval*60);
	 				JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
	 			}else{
	 				logger.info("\n=====>>>Api接口短信告警间隔时间未到，不发告警信息:"+config.getSpId()+",msg:"+msg+"\n");
	 			}
	    	}
		}
	}
	public boolean isRunning() {
		return running;
	}
	public void setRunning(boolean running) {
		this.running = running;
	}
	public ApiSmsMonitorEntry getConfig() {
		return config;
	}
	/**
	 * The new config is read on the next loop pass and by notice threads still draining.
	 */
	public void setConfig(ApiSmsMonitorEntry config) {
		this.config = config;
	}
	/**
	 * http接口 告警数据
	 * @param message
	 * @return
	 */
	private Map<String, String> getMsgContent(String message) {
		String alarmType = config.getAlarmType();
        String alarmContent = config.getAlarmContent();
		Map<String, String> msg = new HashMap<String, String>();
		msg.put("msgType", "1");	//短信接口告警
		msg.put("alarmType", "1");	//监控告警
		msg.put("alarmObjectType", alarmType);
		msg.put("alarmContent", alarmContent+":"+message);
		msg.put("alarmEmail",config.getEmail()); //告警邮箱
		msg.put("alarmMdn",config.getPhone());   //告警手机
		return msg;
	}
	
    
}
