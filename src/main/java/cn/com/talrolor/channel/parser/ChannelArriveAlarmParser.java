/*
 * Runs as a background thread that every 20 seconds reloads all channel alarm configs from
 * ChannelArriveAlarmDAO and keeps one ChannelArriveAlarmV2Handler thread per configured channel.
 * New channels get a handler that is started, and channels already watched get the fresh config
 * pushed in. Handlers for channels no longer configured are told to stop and are dropped. The
 * config map is static and shared: ArriveLogParser reads it through getChannelAlarmConfigMap to
 * decide whether to count channel alarms, and it is null until init or the first refresh has run.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.ChannelArriveAlarmDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.ChannelArriveAlarmV2Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChannelArriveAlarmParser extends HookThread{
	private Logger logger = Logger.getLogger(ChannelArriveAlarmParser.class);
	
	/**
	 * Handlers keyed by channel id, kept across refreshes so each channel's thread is started only
	 * once.
	 */
	private static Map<String,ChannelArriveAlarmV2Handler> channelArriveAlarmList = new HashMap<String,ChannelArriveAlarmV2Handler>();
	
	private ChannelArriveAlarmDAO dao = new ChannelArriveAlarmDAO();
	
	private static Map<String,Map<String,String>> channelAlarmConfigMap = null;
	
	public void init(){
		this.channelAlarmConfigMap = dao.getAllChannelConfig();
	}
	
	@Override
	public void run(){
		// An interrupt during the sleep is printed and the loop goes on, so this thread never ends
		// on its own.
		while(true){
			//刷新线程池
			refreshThreadPool();
			try {
				Thread.sleep(20*1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void refreshThreadPool(){
		channelAlarmConfigMap = dao.getAllChannelConfig();
		logger.info("=====>>>channelAlarmConfigMap size:"+channelAlarmConfigMap.size());
		Iterator<String> keyIt = channelAlarmConfigMap.keySet().iterator();
		while(keyIt.hasNext()){
			String channelId = keyIt.next();
			if(!channelArriveAlarmList.containsKey(channelId)){
				ChannelArriveAlarmV2Handler handler = new ChannelArriveAlarmV2Handler(
						channelAlarmConfigMap.get(channelId));
				channelArriveAlarmList.put(channelId, handler);
				handler.setRunning(true);
				handler.start();
				logger.info("=====>>>threadPool add channel to monitor,channelId:"+channelId);
			}else{
				ChannelArriveAlarmV2Handler handler = channelArriveAlarmList.get(channelId);
				handler.setRunning(true);
				handler.setConfig(channelAlarmConfigMap.get(channelId));
				logger.info("=====>>>threadPool set channelId:"+channelId+","+channelAlarmConfigMap.get(channelId));
			}
		}
		// Stale channels are gathered first and removed after the scan, because removing from a
		// HashMap while iterating its key set would throw ConcurrentModificationException.
		Iterator<String> pit = channelArriveAlarmList.keySet().iterator();
		List<String> removedChannel = new ArrayList<String>();
		while(pit.hasNext()){
			String channelId = pit.next();
			if(!channelAlarmConfigMap.containsKey(channelId)){
				ChannelArriveAlarmV2Handler handler = channelArriveAlarmList.get(channelId);
				handler.setRunning(false);
				removedChannel.add(channelId);
				logger.info("=====>>>remove channe from threadPool,channelId:"+channelId);
			}
		}
		for(int i=0; i<removedChannel.size(); i++){
			channelArriveAlarmList.remove(removedChannel.get(i));
		}
	}
	
	public static Map<String,Map<String,String>> getChannelAlarmConfigMap(){
		return channelAlarmConfigMap;
	}

}
