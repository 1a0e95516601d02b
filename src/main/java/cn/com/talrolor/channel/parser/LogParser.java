package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class LogParser {

	protected static String parsePattern = "([^=\t]+)=([^\t]*)";
	protected static Pattern pattern = Pattern.compile(LogParser.parsePattern);
	public static int thread_size = SystemMessage.getInteger("thread_size", 20);
	private ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	private static Logger logger = Logger.getLogger(LogParser.class);
	public static int REDIS_MSGID_DATABASE_NUM = 5;
	
	
	public abstract void parseMsg(String msg) ;
	public abstract void parseMsg(String msg,long diff) ;
	public abstract void parseMsgs(List<String> msgs) ;

	public static Properties parse(final String line) {
		Properties result = new Properties();
		Matcher m = LogParser.pattern.matcher(line);
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key.toUpperCase(), value);
		}
		return result;
	}

	public void parseMsgList(List<String> msgs , CountDownLatch cdl ){
		try {
			for(int i=0;i<msgs.size();i++){
				String msg = msgs.get(i);
				SendSmsThread st = new SendSmsThread(msg,cdl);
				threadPool.execute(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: "+e);
		}
	}
	public void parseMsgs(List<List<String>> msgs , CountDownLatch cdl ){
		try {
			for(int i=0;i<msgs.size();i++){
				List<String> msg = msgs.get(i);
				SendSmsThread st = new SendSmsThread(msg,cdl);
				threadPool.execute(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: "+e);
		}
	}
	class SendSmsThread implements Runnable {
		private String msg;
		private CountDownLatch cdl;
		private boolean isBatch = false;
		private List<String> msgList;

		public SendSmsThread(String msg,CountDownLatch cdl) {
			this.msg = msg;
			this.cdl = cdl;
		}
		public SendSmsThread(List<String> msgList,CountDownLatch cdl) {
			isBatch = true;
			this.msgList = msgList;
			this.cdl = cdl;
		}
		public void run() {
			try {
				if(isBatch){
					parseMsgs(msgList);
				}else{
					parseMsg(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: "+e);
			}finally{
				if(cdl != null){
					cdl.countDown();
				}
			}
		}
	}

}
