/*
 * Keeps three in-memory caches loaded from the database: return-code resend config, per-channel
 * access counts and per-channel error-code alarm settings. getInstance creates the single instance
 * and loads the caches once, and run reloads them every five minutes until the inherited stop flag
 * is set. Each reload builds fresh maps and swaps the static references, so readers using the
 * static getters see either the old or the new map whole.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ChannelErrcodeAlarmDao;
import cn.com.talrolor.channel.dao.ReturnCodeResendDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.entry.AlarmChannelErrcode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ChannelBackCodeHandler extends HookThread{
	private static Logger log=Logger.getLogger(ChannelBackCodeHandler.class);
	
	private static Map<String, Map<String, String>> backCodeMap=new ConcurrentHashMap<String,Map<String,String>>();
	//记录通道接入的次数
	private static Map<String, String> channelAccessMap=new ConcurrentHashMap<String,String>();
	/**
	 * key：通道ID
	 * value：<key:错误码 ，value：告警配置>
	 */
	private static Map<String, Map<String,AlarmChannelErrcode>> errCodeMap = new HashMap<String, Map<String,AlarmChannelErrcode>>();
	
	private ChannelErrcodeAlarmDao channelErrAlarmDao=new ChannelErrcodeAlarmDao();
	
	private static ChannelBackCodeHandler instance=null;
	/**
	 * Uses double-checked creation. The caches are loaded inside the lock, so the first caller
	 * gets an instance with data, but periodic reloading happens only once the thread is started.
	 */
	public static ChannelBackCodeHandler getInstance(){
		if(instance==null){
			synchronized (ChannelBackCodeHandler.class) {
				if(instance==null){
					instance=new ChannelBackCodeHandler() ;
					instance.process();
					log.info("ChannelBackCodeHandler is start");
				}
			}
		}
		return instance;
	}
	
	public void process(){
		try { 
			backCodeMap=readDB();
			channelAccessMap=readDB1();
			errCodeMap = initChannelErrAlarmConfig();
		}catch(Exception e){
			log.error("process exception:"+e.getMessage(),e);
		}
	}
	

	private Map<String, Map<String, AlarmChannelErrcode>> initChannelErrAlarmConfig() {
		Map<String, Map<String, AlarmChannelErrcode>> map = new HashMap<String, Map<String,AlarmChannelErrcode>>();
		try{
			List<AlarmChannelErrcode> channelErrList = channelErrAlarmDao.getAlarmChannelErrConfig();
			log.info("查询通道错误码告警配置数据："+channelErrList.size()+"条");
			for(AlarmChannelErrcode errcode : channelErrList){
				Map<String, AlarmChannelErrcode> codeTime = new HashMap<String, AlarmChannelErrcode>();
				Integer channelid = errcode.getChannelId();
				// errcode is a ;-separated list, and every code maps to the same row; for example,
				// channel 7 with "E1;E2" gives {"7": {"E1": row, "E2": row}}. A later row for the
				// same channel replaces the earlier row's map.
				String[] errList = errcode.getErrcode().split(";");
				for(String code : errList){
					codeTime.put(code, errcode);
				}
				
				map.put(String.valueOf(channelid), codeTime);
			}
		}catch (Exception e) {
			log.error("更新通道错误码告警数据报错！", e);
		}
		// If the query fails, the result is an empty map, and process installs it in place of the
		// previous config.
		return map;
	}


	public void run(){
		
		// Sleeps before reloading, so the first reload happens five minutes after the thread
		// starts.
		while(!stop){
			try {
				Thread.sleep(5*60*1000);
			} catch (InterruptedException e) {
				log.error("run exception:"+e.getMessage(),e);
			}
			process();
		}
		log.info("SpInfoHandler is stop");
		stop=true;
	}
	
	
	private static Map<String,Map<String,String>> readDB(){
		Map<String,Map<String,String>> map=new ConcurrentHashMap<String,Map<String,String>>();
		try{
			ReturnCodeResendDAO returnCodeResendDAO =new ReturnCodeResendDAO();
			Map<String, Map<String, String>> mapTmp=returnCodeResendDAO.getReturnCodeConfig();
			// A null result or an exception leaves the map empty, and process then installs that
			// empty map.
			if(mapTmp!=null){
				map=mapTmp;
			}
			log.info("channel backcode size:"+map.size());
		}catch(Exception e){
			e.printStackTrace();
		}
		return map;
	}
	
	
	/**
	 * 读取每个通道当前的换通道数
	 */
	private static Map<String,String> readDB1(){
		Map<String,String> map=new ConcurrentHashMap<String,String>();
		try{
			ReturnCodeResendDAO returnCodeResendDAO =new ReturnCodeResendDAO();
			Map<String, String> mapTmp=returnCodeResendDAO.getChannelAccessNum();
			if(mapTmp!=null){
				map=mapTmp;
			}
			log.info("channel backcode size:"+map.size());
		}catch(Exception e){
			e.printStackTrace();
		}
		return map;
	}

	public static Map<String, Map<String, AlarmChannelErrcode>> getErrCodeMap() {
		return errCodeMap;
	}


	public static Map<String, Map<String, String>> getBackCodeMap() {
		return backCodeMap;
	}
	
	public static String getChannelAccessNum(String channelId){
		// Returns null for a channel absent from the last load.
		return channelAccessMap.get(channelId);
	}
	
}
