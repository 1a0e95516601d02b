/*
 * Handles alarm messages. A message with msgType "1" and non-empty alarmType, alarmObjectType and
 * alarmContent is sent by SMS and/or email and saved through AlarmLogDAO. Any other msgType
 * updates a channel status column. parseMsgList gives each message to this instance's fixed pool,
 * and each task counts down the caller's latch. parseMsgs and the diff overload run on the
 * caller's thread. Network alarms (alarmType "3") take their recipients from the Redis hash
 * channel_network_alarm_config and fall back to database defaults.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.AlarmLogDAO;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 程 序名:告警日志解析者
 * 功 能： 发送短信/邮件告警并将告警数据保存到数据库中,或更新通道状态
 */
public class AlarmLogParser extends LogParser {

	private static Logger logger = Logger.getLogger(AlarmLogParser.class);
	/**
	 * Read once when the class loads, defaulting to 20; every parser instance creates its own pool
	 * of this size.
	 */
	public static int thread_size = SystemMessage
			.getInteger("thread_size", 20);

	private ExecutorService threadPool = Executors
			.newFixedThreadPool(thread_size);

	@Override
	public void parseMsgList(List<String> msgs, CountDownLatch cdl) {
		try {
			// The latch is counted down only inside the submitted tasks, so the caller's latch
			// count must equal msgs.size() for the wait to end.
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				AlarmLogThread st = new AlarmLogThread(msg, cdl);
				threadPool.execute(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
		}
	}

	/**
	 * msgType为1时处理告警,否则更新通道状态
	 */
	@Override
	public void parseMsg(String msg) {
		try {
			JSONObject obj = JSONObject.parseObject(msg);
			String msgType = (String) obj.get("msgType");
			String alarmType = (String)obj.get("alarmType");
			String alarmObjectType=(String)obj.get("alarmObjectType");
			String alarmContent=(String)obj.get("alarmContent");
			// Anything other than "1", including a missing msgType, is treated as a status update
			// and skips the alarm field checks.
			if (!"1".equals(msgType)) {
				updateChannelStatus(obj);
			} else {
				// All three fields must be non-empty; otherwise the message is logged and nothing
				// is sent or saved.
				if (!(StringUtil.isEmpty(alarmType)||StringUtil.isEmpty(alarmObjectType)||StringUtil.isEmpty(alarmContent))) {
					processLine(obj);
				}else {
					logger.warn("====alarm msg has invalid data:"+msg);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	
	/**
	 * Passes dbColName, channelId and status to the DAO as they are; a missing key passes null.
	 */
	public void updateChannelStatus(JSONObject obj) {
		 AlarmLogDAO alarmLogDAO = new AlarmLogDAO();
		  String dbColName=(String)obj.get("dbColName");
		  String channelId = (String)obj.get("channelId");
		  String status  = (String)obj.get("status");
		  alarmLogDAO.updateChannelStatus(dbColName, channelId, status);
	}

	// 处理一行告警记录,按告警对象类型(1:短信,2:邮件)分别告警
	public int processLine(JSONObject obj) {
		int result = 0;
		try {
			if (obj != null && obj.size() > 0) {
				logger.info("########obj" + obj);
				AlarmLogDAO alarmLogDAO = new AlarmLogDAO();
				String alarmObjectType=(String)obj.get("alarmObjectType");
				String alarmContent=(String)obj.get("alarmContent");
				String alarmType=(String)obj.get("alarmType");
				// alarmObjectType can list several targets, for example "1,2" sends SMS first and
				// then email. Each branch overwrites alarmObjectType and ALARM_OBJECT in obj
				// before saving, so each saved record carries a single type and its own
				// recipients.
				String[] types = alarmObjectType.split(",");
				if(types!=null){
					for(int i=0;i<types.length;i++){
						if("1".equals(types[i])){
							obj.put("alarmObjectType", "1");
							// An explicit alarmMdn is used when present and non-empty.
							String mdns="";
							if(obj.get("alarmMdn")!=null&&obj.get("alarmMdn").toString().length()>0){
								mdns=obj.get("alarmMdn").toString();
							}
							// The channel id is the text after "通道id:" with ")" removed; for
							// example "...(通道id:105)" gives "105". In this case a supplied
							// alarmMdn is ignored.
							if("3".equals(alarmType)&&alarmContent.contains("通道id:")) { //网络异常通道告警
								String channelId=alarmContent.split("通道id:")[1].replace(")", "");
								String json_str= JedisUtil.hget("channel_network_alarm_config", channelId);
								// Without a Redis config entry for the channel, or with a blank
								// phone in it, the default number from the database is used.
								if(null==json_str||"".equals(json_str)){
									mdns=alarmLogDAO.getAlarmMdn();
								}else{
									JSONObject json=JSONObject.parseObject(json_str);
									mdns=json.getString("phone");
									if(StringUtils.isBlank(mdns)) {
										mdns=alarmLogDAO.getAlarmMdn();
									}
								}
							}else if(mdns.length()==0) {
								mdns=alarmLogDAO.getAlarmMdn();
							}
							obj.put("ALARM_OBJECT", mdns);
							AlarmUtil.sendSms(alarmContent,mdns);
							// One record is saved for the SMS target, after the send attempt.
							alarmLogDAO.process(obj);
						}else if("2".equals(types[i])){
							obj.put("alarmObjectType", "2");
							List<Map<String, String>> emails = alarmLogDAO
									.getAlarmEmail();
							// Email goes out only if the database returns at least one mail
							// configuration row; otherwise nothing is sent or saved for this
							// target.
							if (emails != null && emails.size() > 0) {
								StringBuffer sb=new StringBuffer();
								// Addresses given in alarmEmail all use the first row's server,
								// sender, password and subject. They are sent in addition to the
								// recipients chosen below, and both sets are collected in sb.
								if(obj.get("alarmEmail")!=null&&obj.get("alarmEmail").toString().length()>0){
									String mails=obj.get("alarmEmail").toString();
									String[] emailUrls=mails.split(",");
									Map<String, String> map = emails.get(0);
									String host = map.get("server_host");
									String send_mail = map.get("send_email");
									String passwd = map.get("mail_password");
									String subject = map.get("subject");
									for(String receive_mail:emailUrls){
										AlarmUtil.sendEmail(alarmContent, host,
												send_mail, passwd, receive_mail,
												subject);
										sb.append(receive_mail).append(",");
									}
									
								}
								// Network alarms mail the addresses from the channel's Redis
								// config; without a config entry, or with a blank email in it,
								// they mail every database row's own receive_email.
								if("3".equals(alarmType)&&alarmContent.contains("通道id:")) { //网络异常通道告警
									String mails="";
									String channelId=alarmContent.split("通道id:")[1].replace(")", "");
									String json_str= JedisUtil.hget("channel_network_alarm_config", channelId);
									if(null==json_str||"".equals(json_str)){
										sendEmails(emails, alarmContent ,sb);
										
									}else{
										JSONObject json=JSONObject.parseObject(json_str);
										mails=json.getString("email");
										if(StringUtils.isBlank(mails)) {
											sendEmails(emails, alarmContent ,sb);
										}else {
											String[] emailUrls=mails.split(",");
											Map<String, String> map = emails.get(0);
											String host = map.get("server_host");
											String send_mail = map.get("send_email");
											String passwd = map.get("mail_password");
											String subject = map.get("subject");
											for(String receive_mail:emailUrls){
												AlarmUtil.sendEmail(alarmContent, host,
														send_mail, passwd, receive_mail,
														subject);
												sb.append(receive_mail).append(",");
											}
										}
									}
								}else {
									// Other alarm types send once per database row, each row using
									// its own server, credentials and receive_email.
									for (int j = 0; j < emails.size(); j++) {
										Map<String, String> map = emails.get(j);
										String host = map.get("server_host");
										String send_mail = map.get("send_email");
										String receive_mail = map
												.get("receive_email");
										String passwd = map.get("mail_password");
										String subject = map.get("subject");
										AlarmUtil.sendEmail(alarmContent, host,
												send_mail, passwd, receive_mail,
												subject);
										sb.append(receive_mail).append(",");
									}
								}
								// Removes the trailing comma, for example "a@x,b@y," becomes
								// "a@x,b@y". sb is never empty here, because each path above
								// appends at least one address when emails is non-empty.
								sb.delete(sb.length()-1, sb.length());
								obj.put("ALARM_OBJECT", sb.toString());
								alarmLogDAO.process(obj);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}
	/**
	 * Sends through every configuration row using that row's own settings, and appends each
	 * receive_email to sb for the caller's ALARM_OBJECT value.
	 */
	public  void sendEmails(List<Map<String, String>> emails,String alarmContent,StringBuffer sb) {
		for (int j = 0; j < emails.size(); j++) {
			Map<String, String> map = emails.get(j);
			String host = map.get("server_host");
			String send_mail = map.get("send_email");
			String receive_mail = map
					.get("receive_email");
			String passwd = map.get("mail_password");
			String subject = map.get("subject");
			AlarmUtil.sendEmail(alarmContent, host,
					send_mail, passwd, receive_mail,
					subject);
			sb.append(receive_mail).append(",");
		}
	}

	/**
	 * Pool task for one message. The finally block counts down the latch even if parsing throws,
	 * so a failing message cannot hold up the caller waiting on the latch.
	 */
	class AlarmLogThread implements Runnable {

		private String msg;
		private CountDownLatch cdl;

		public AlarmLogThread(String msg, CountDownLatch cdl) {
			this.msg = msg;
			this.cdl = cdl;
		}

		@Override
		public void run() {
			try {
				parseMsg(msg);
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e);
			} finally {
				if (cdl != null) {
					cdl.countDown();
				}
			}
		}
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}

}
