/*
 * Background thread that every 20 seconds reads the SP balance alert list from ReReportTaskDAO and
 * keeps one SpRemainAlarmHandler thread per non-empty spId. New SP ids get a started handler, and
 * known ones are re-enabled and given the fresh config map. Pooled ids no longer listed are
 * stopped and removed.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.ReReportTaskDAO;
import cn.com.talrolor.channel.parser.handler.SpRemainAlarmHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 发送sp 余额告警
 */
public class SpRemainAlarmParser extends Thread{
	
	private Logger logger  = Logger.getLogger(SpRemainAlarmParser.class);
	
	private Map<String,SpRemainAlarmHandler> threadPool = new HashMap<String,SpRemainAlarmHandler>();

	private ReReportTaskDAO dao = new ReReportTaskDAO();
	
	public SpRemainAlarmParser() {
		
	}
	

	public void run() {
		while(true){
			this.refreshThreadPool();
			try {
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	
	public void refreshThreadPool(){
		
		// Each row is a string map expected to carry a "spId" entry, and the whole row is passed
		// to the handler as its config.
		List<Map<String,String>> configList = dao.AlertMailSpList();
		
		//根据查询出来的余额配置信息动态更新线程池
		logger.info("=====>>>get sp remain config size:" + configList.size());
		
		for (int i = 0;i<configList.size();i++){
			Map<String,String> map = configList.get(i);
			String spId = map.get("spId");
			// Rows with a null or empty spId are logged and skipped, so they never get a handler.
			if(spId != null && !"".equals(spId)){
				if(!threadPool.containsKey(spId)){
					SpRemainAlarmHandler handler = new SpRemainAlarmHandler(map);
					this.threadPool.put(spId, handler);
					handler.setRunning(true);
					handler.start();
					logger.info("=====>>>threadPool add sp remain to monitor,spId:" + spId);
				}else{
					SpRemainAlarmHandler handler = threadPool.get(spId);
					handler.setRunning(true);
					handler.setConfig(map);
				}
			}else{
				logger.info("=====>>>spId is null ,spId:" + spId);
			}
		}
		
		Iterator<String> pit = threadPool.keySet().iterator();
		List<String> removedSpIds = new ArrayList<String>();
		while (pit.hasNext()){
			String spId = pit.next();
			
			boolean flag = false;
			// This is a linear scan of the config list for each pooled id, so a pool of 3 ids
			// against 10 rows does up to 30 comparisons.
			for (int i = 0;i<configList.size();i++){
				Map<String,String> map = configList.get(i);
				if(spId == null || spId.equals(map.get("spId"))){
					flag = true;
					break;
				}
			}
			if(!flag){
				SpRemainAlarmHandler handler = threadPool.get(spId);
				handler.setRunning(false);
				removedSpIds.add(spId);
				logger.info("=====>>>remove sp remain from threadPool,spId:" + spId);
			}
		}
		
		// Removal is deferred until here so the map is not changed while its key-set iterator is
		// open.
		for (int i = 0;i<removedSpIds.size();i++){
			threadPool.remove(removedSpIds.get(i));
		}
	}
	

}
