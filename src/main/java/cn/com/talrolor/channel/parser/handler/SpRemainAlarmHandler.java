/*
 * Thread that repeatedly asks ReReportTaskDAO.AlertMail for the remaining-count alert rows of the
 * configured spId and notifies each row's contacts through AlarmUtil. Each loop rereads scan_time
 * from the config map, so a change applies from the next cycle. It sends an SMS and/or an email
 * per row, then sleeps. setRunning(false) ends the loop only after the current sleep.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ReReportTaskDAO;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpRemainAlarmHandler extends Thread{
	private Logger logger = Logger.getLogger(SpRemainAlarmHandler.class);
	/**
	 * Milliseconds per minute; scan intervals are given in minutes.
	 */
	public final static int TIME_UNIT = 60 * 1000;
	public final static String REDIS_MSG_TOPIC = "alarm_log";
	public final static String CHANNEL_SUCC_RATE_STATUS_LOW = "1";
	public final static String CHANNEL_SUCC_RATE_STATUS_NORMAL = "0";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static String content1 =SystemMessage.getString("alrmcontent");
	private static String smtpServer =SystemMessage.getString("smtpServer");
	private static String name1 =SystemMessage.getString("name1");
	private static String password1 =SystemMessage.getString("passwd1");
	private static String meMail1 =SystemMessage.getString("meMail1");
	private static String title =SystemMessage.getString("title");
	private Map<String,String>  config  = null;
	private Map<String,Integer> countMap = new HashMap<String,Integer>();

	private List<Map<String,String>> msgList = new ArrayList<Map<String,String>>();
	

	/**
	 * @return the config
	 */
	public Map<String, String> getConfig() {
		return config;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	private boolean running = true;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	public SpRemainAlarmHandler(Map<String, String> config) {
		this.config = config;
	}
    private ReReportTaskDAO dao = new ReReportTaskDAO();
	
	public void run() {
		while (this.running) {
			String scanTime = config.get("scan_time");//扫描周期
			int scanInterval = 5;
			// Null, empty or "0" keeps the 5-minute default; any other value must parse as an
			// integer, else NumberFormatException leaves run and ends the thread. Example: "10"
			// gives a 600000 ms sleep.
			if(scanTime!=null && !"".equals(scanTime)&& !"0".equals(scanTime)){
				scanInterval = Integer.parseInt(scanTime);
			}		    	
		    String spId = config.get("spId");
			List<Map<String,String>> list = dao.AlertMail(spId);
			if(list!=null&&list.size()>0){
			for(int i=0;i<list.size();i++){
				Map<String,String> map =(Map)list.get(i);
				String spName = map.get("spName");
				String leftNumber = map.get("leftNumber");
				String toMail = map.get("email");
				String mobile = map.get("mdn");	
				// Fills the alrmcontent template: {1} becomes the sp name and {2} the remaining
				// count, with null replaced by an empty string.
				String content = content1.replace("{1}",spName==null?"":spName).replace("{2}", leftNumber==null?"":leftNumber);
						logger.info("企业名称:"+spName+" 企业ID:"+spId+" 剩余条数:"+leftNumber);
				if(mobile!=null&&!"".equals(mobile)){
				AlarmUtil.sendSms(content, mobile);
				}
					
			// Email needs address, spId and count to be non-null, while the SMS above only needs a
			// non-empty mdn, so a row can trigger either, both or neither.
			if(toMail!=null&& spId!=null&&leftNumber!=null){
				AlarmUtil.sendEmail(content,smtpServer, name1, password1, toMail, title);
				}
			}
			}
			try {
				Thread.sleep(scanInterval * TIME_UNIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
