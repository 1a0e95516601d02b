/*
 * Background thread that every 60 seconds reloads API SMS monitor configs and keeps one
 * SpApiSmsMonitorAlarmV2Handler thread per SP id. Each refresh builds a fresh map keyed by the SP
 * id as text, reusing and reconfiguring existing handlers. It then stops handlers whose SP
 * vanished, swaps the new map in and starts any handler not yet started.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SpApiSmsMonitorAlarmDao;
import cn.com.talrolor.channel.parser.handler.SpApiSmsMonitorAlarmV2Handler;
import cn.com.talrolor.entry.ApiSmsMonitorEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpApiSmsMonitorAlarmParser extends Thread{
	private static Logger logger = Logger.getLogger(SpApiSmsMonitorAlarmParser.class);

	private Map<String, SpApiSmsMonitorAlarmV2Handler> spAlarmList = new HashMap<String, SpApiSmsMonitorAlarmV2Handler>();

	private SpApiSmsMonitorAlarmDao spApiSmsMonitorAlarmDao = new SpApiSmsMonitorAlarmDao();
	
	public SpApiSmsMonitorAlarmParser() {
		
	}
	
	

	public void run() {
		while (true) {
			refreshThreadPool();
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void refreshThreadPool() {
		//获取当前需要做告警的sp途径
		List<ApiSmsMonitorEntry> configData = spApiSmsMonitorAlarmDao.getApiMonitorConfig();
		Map<String, SpApiSmsMonitorAlarmV2Handler> spAlarmList_new = new HashMap<String, SpApiSmsMonitorAlarmV2Handler>();
		for (ApiSmsMonitorEntry config:configData){
			// Keys are the SP id turned into a string, so SP id 7 becomes "7", and lookups must
			// use the same form.
			SpApiSmsMonitorAlarmV2Handler handler = spAlarmList.get(config.getSpId()+"");
			if(handler == null){
				handler = new SpApiSmsMonitorAlarmV2Handler(config);
			}else{
				handler.setConfig(config);
			}
			spAlarmList_new.put(config.getSpId()+"", handler);
		}
		//配置中已删除的sp停止监控
		for (String spId:spAlarmList.keySet()){
			if(!spAlarmList_new.containsKey(spId)){
				spAlarmList.get(spId).setRunning(false);
			}
		}
		//切换指向内存
		spAlarmList = spAlarmList_new;
		Iterator<String> it = spAlarmList_new.keySet().iterator();
		while (it.hasNext()){
			String spId = it.next() ;
			SpApiSmsMonitorAlarmV2Handler handler = spAlarmList_new.get(spId);
			// Only NEW threads are started, because calling start on a thread that has already run
			// throws IllegalThreadStateException; reused handlers are left running.
			if(handler.getState() == Thread.State.NEW){
				handler.start();
			}
		}
	}
	
}
