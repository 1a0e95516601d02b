/*
 * Background thread that every 20 seconds syncs a pool of SpApiSmsMonitorAlarmHandler threads with
 * the API monitor config rows, one handler per SP id and monitor type. refreshThreadPool first
 * collects the keys that should exist, creating or reconfiguring handlers through createThread. It
 * then stops and drops every pooled handler whose key is no longer in the config.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SpApiSmsMonitorAlarmDao;
import cn.com.talrolor.channel.parser.handler.SpApiSmsMonitorAlarmHandler;
import cn.com.talrolor.entry.ApiSmsMonitorEntry;
import cn.com.talrolor.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SpApiSmsMonitorAlarmParser2 extends Thread{
	private static Logger logger = Logger.getLogger(SpApiSmsMonitorAlarmParser2.class);

	/**
	 * Keyed by the SP id, an underscore and the monitor type, matching the keys built in
	 * refreshThreadPool and createThread.
	 */
	private Map<String, SpApiSmsMonitorAlarmHandler> threadPool = new HashMap<String, SpApiSmsMonitorAlarmHandler>();

	private SpApiSmsMonitorAlarmDao spApiSmsMonitorAlarmDao = new SpApiSmsMonitorAlarmDao();
	
	public SpApiSmsMonitorAlarmParser2() {
		
	}

	public void run() {
		while (true) {
			refreshThreadPool();
			try {
				Thread.sleep(20000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	

	public void refreshThreadPool() {
		List<ApiSmsMonitorEntry> configData = spApiSmsMonitorAlarmDao.getApiMonitorConfig();
		logger.info("########threadPoolSIze:"+threadPool.size());
		Set<String> poolKeys = new HashSet<String>();
		for (ApiSmsMonitorEntry config:configData){
			// SP id 12 gives the key "12_" followed by Constants.API_MONITOR_RCV; the same string
			// must be rebuilt in createThread for lookups to match.
			poolKeys.add(config.getSpId()+"_"+Constants.API_MONITOR_RCV);
			createThread(config, Constants.API_MONITOR_RCV);
		}

		Iterator<String> pit = threadPool.keySet().iterator();
		// Removals are collected and applied after the loop, because removing from the HashMap
		// while iterating its key set would throw ConcurrentModificationException.
		List<String> removedPoolKeys = new ArrayList<String>();
		while (pit.hasNext()){
			String poolKey = pit.next();
			logger.info("########poolKeys:"+poolKeys+"########poolKey:"+poolKey);
			if(!poolKeys.contains(poolKey)){
				logger.info("########数据库中不存在从线程池子中剔除:"+poolKey);
				SpApiSmsMonitorAlarmHandler handler = threadPool.get(poolKey);
				handler.setRunning(false);
				removedPoolKeys.add(poolKey);
			}
		}
		for (int i = 0;i<removedPoolKeys.size();i++){
			threadPool.remove(removedPoolKeys.get(i));
		}
	}

	/**
	 * A new key starts a fresh handler thread. An existing key keeps its thread, gets the latest
	 * config and has running set back to true.
	 */
	private void createThread(ApiSmsMonitorEntry config , int type) {
		String poolKey = config.getSpId()+"_"+type;
		if (!threadPool.containsKey(poolKey)) {
			SpApiSmsMonitorAlarmHandler handler = new SpApiSmsMonitorAlarmHandler(config, type);
			threadPool.put(poolKey, handler);
			logger.info("########poolKey:"+poolKey);
			handler.setRunning(true);
			handler.start();
		}else{
			SpApiSmsMonitorAlarmHandler handler = threadPool.get(poolKey);
			handler.setRunning(true);
			handler.setConfig(config);
		}
	}
}
