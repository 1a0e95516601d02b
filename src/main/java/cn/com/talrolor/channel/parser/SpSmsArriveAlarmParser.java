/*
 * Background thread that every 60 seconds reloads SP SMS arrival monitor configs, keeps one
 * SpSmsArriveAlarmV2Handler per SP id and calls alarmExec on each in turn. The handlers are not
 * started as threads; alarmExec runs on this thread, so a slow handler delays the rest of the
 * round.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SpSmsArriveAlarmDao;
import cn.com.talrolor.channel.parser.handler.SpSmsArriveAlarmV2Handler;
import cn.com.talrolor.entry.SpSmsMonitorEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpSmsArriveAlarmParser extends Thread{
	private static Logger logger = Logger.getLogger(SpSmsArriveAlarmParser.class);

	private Map<String, SpSmsArriveAlarmV2Handler> spAlarmList = new HashMap<String, SpSmsArriveAlarmV2Handler>();

	private SpSmsArriveAlarmDao spSmsArriveAlarmDao = new SpSmsArriveAlarmDao();
	
	public SpSmsArriveAlarmParser() {
		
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
		List<SpSmsMonitorEntry> configData = spSmsArriveAlarmDao.getMonitorConfig();
		Map<String, SpSmsArriveAlarmV2Handler> spAlarmList_new = new HashMap<String, SpSmsArriveAlarmV2Handler>();
		for (SpSmsMonitorEntry config:configData){
			// A handler already held for the SP id is reused together with the config it was built
			// with, while new ids get a handler built from this row.
			SpSmsArriveAlarmV2Handler handler = spAlarmList.get(config.getSpId()+"");
			if(handler == null){
				handler = new SpSmsArriveAlarmV2Handler(config);
			}
			spAlarmList_new.put(config.getSpId()+"", handler);
		}
		//切换指向内存
		spAlarmList = spAlarmList_new;
		// Ids absent from the latest config are no longer in the map and so get no alarmExec call
		// this round.
		Iterator<String> it = spAlarmList_new.keySet().iterator();
		while (it.hasNext()){
			String spId = it.next() ;
			SpSmsArriveAlarmV2Handler handler = spAlarmList_new.get(spId);
			handler.alarmExec();
		}
	}

}
