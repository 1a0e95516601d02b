/*
 * Keeps a map from spId to callmdn loaded from a tab-separated key=value file under the
 * sync_file_path setting. It also keeps the list of spIds whose Redis key cmpp_reply_<spId> equals
 * "1". run wakes once a minute and calls process, which reloads the file through readFile when the
 * user_file.done marker is newer than last seen or absent, then rebuilds the reply list from the
 * current map. Both fields are replaced by new objects rather than edited, so callers of
 * getSpInfoMap or getReplySpids keep the snapshot they already hold.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 用户信息同步
 */
public class UserInfoHandler extends HookThread {
	private static Logger log = Logger.getLogger(UserInfoHandler.class);

	private static String parsePattern = "([^=\t]+)=([^\t]*)";

	/**
	 * 所有用户信息
	 */
	private  Map<String, String>  spInfoMap = new ConcurrentHashMap<String, String>();
	
	private  List<String>  replySpids = new ArrayList<String>();

	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator
			+ "user" + File.separator;
	private static String user_file = file_path + "user_file";
	private static String user_file_done = file_path + "user_file.done";

	private static long lastmodify = 0;

	private static UserInfoHandler instance = null;

	public static UserInfoHandler getInstance() {
		if (instance == null) {
			instance = new UserInfoHandler();
		}
		return instance;
	}

	public void process() {
		try {
			
			File done_file = new File(user_file_done);
			
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();

				// 如果done文件修改时间大于上一次记录，则重新更新用户信息
				if (done_lastmodify > lastmodify) {
					log.debug("user_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify "
							+ new Date(lastmodify));
					spInfoMap = UserInfoHandler.readFile();
					lastmodify = done_lastmodify;
				}
			} else {
				// With no marker the file is reread every minute; a missing user_file yields an
				// empty map, which also empties the reply list below.
				spInfoMap = UserInfoHandler.readFile();
				log.debug("user_file_done no exists");
			}
			
			// Runs every cycle, even without a reload, so reply flags set or cleared in Redis show
			// up within about a minute.
			replySpids = processReply();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (!this.stop) {
			try {
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
		log.info("UserInfoHandler  is stop");
		down = true;
	}
	
	private List<String> processReply(){
		
		List<String>  replys =  new ArrayList<String>();
		if(spInfoMap==null || spInfoMap.isEmpty()){
			return replys;
		}
        
		for(Map.Entry<String,String> entry : spInfoMap.entrySet()){			
			String spId = entry.getKey();
			//socket连接标识
			String key = "cmpp_reply_"+ spId;			    
		    // Only the exact value "1" counts; a missing key or any other value leaves the spId
		    // out.
		    String value = JedisUtil.get(key);
		    if("1".equals(value)){
		    	replys.add(spId);
		    }
		    
		}
		
		log.debug("spId:"+String.join(",",replys)+" reply is true");
		
		return replys;
		
	}

	/**
	 * 读取文件
	 * 
	 * @return spId与callmdn的映射
	 */
	private static Map<String, String> readFile() {

		LineNumberReader read = null;

		Map<String, String> spMap = new HashMap<String, String>();

		try {
			log.info("read user_file:" + user_file);
			File file = new File(user_file);
			if (file.exists()) {
				// 行读取
				read = new LineNumberReader(new InputStreamReader(
						new FileInputStream(file), "utf-8"));
		
				String line = null;
				while ((line = read.readLine()) != null) {

					Properties record = UserInfoHandler.parse(line);
					
					String spId = record.getProperty("spId");
					String callmdn = record.getProperty("callmdn");
					// Every line is stored, even one without spId or callmdn, in which case the
					// absent part becomes null; a repeated spId keeps its last callmdn.
					spMap.put(spId, callmdn);

				}

			}

			log.info("socket sp size:" + spMap.size());

		} catch (Exception e) {

			// On an error the entries read so far are returned and still replace the current map.
			e.printStackTrace();

		} finally {

			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return spMap;

	}

	/**
	 * 解析记录信息
	 * 
	 * @param line
	 * @return
	 */
	private static Properties parse(String line) {
		Matcher m = Pattern.compile(UserInfoHandler.parsePattern).matcher(line);

		Properties result = new Properties();
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();

			result.put(key, value);
		}

		return result;

	}

	public Map<String, String> getSpInfoMap() {
		return spInfoMap;
	}
    
	public List<String> getReplySpids() {
		return replySpids;
	}
	
}
