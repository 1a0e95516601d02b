/*
 * Keeps an in-memory table of per-sp records loaded from a tab-separated key=value file under the
 * sync_file_path setting, and refreshes it from a background loop. run wakes once a minute and
 * calls process, which uses the sp_file.done marker to decide whether to call readFile. readFile
 * turns each line into a Properties through parse and keys it by spId. The static table is
 * replaced by a freshly built map on each reload, so callers of getSpIdMap keep reading whatever
 * map they already hold.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 用户信息同步
 */
public class SpInfoHandler extends HookThread {
	private static Logger log = Logger.getLogger(SpInfoHandler.class);

	/**
	 * Matches one key=value pair: the key runs up to the first '=' and neither side may contain a
	 * tab, so "spId=101\treturn_fee_type=2" yields two pairs, each trimmed.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";

	/**
	 * 所有用户信息
	 */
	private static Map<String, Map<String, String>> spIdMap = new ConcurrentHashMap<String,Map<String, String>>();
	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator
			+ "sp" + File.separator;
	private static String sp_file = file_path + "sp_file";
	private static String sp_file_done = file_path + "sp_file.done";
	private static String sp_file_tmp =file_path + "sp_file.tmp";

	/**
	 * Modification time of the done marker at the last handled change; 0 means none seen yet, so
	 * any existing marker with a real timestamp triggers a reload check.
	 */
	private static long lastmodify = 0;

	private static SpInfoHandler instance = null;

	public static SpInfoHandler getInstance() {
		if (instance == null) {
			instance = new SpInfoHandler();
		}
		return instance;
	}

	public void process() {
		try {
			
			File done_file = new File(sp_file_done);
			
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();

				// 如果done文件修改时间大于上一次记录，则重新更新用户信息
				if (done_lastmodify > lastmodify) {
					log.info("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify "
							+ new Date(lastmodify));
					File file_tmp = new File(sp_file_tmp);
					File file = new File(sp_file);
					// Reloads only when sp_file and sp_file.tmp have the same length; lastmodify
					// advances either way, so a length mismatch skips this marker change until the
					// marker is touched again.
					if(file.length() == file_tmp.length()){
						spIdMap = SpInfoHandler.readFile();
					}
					lastmodify = done_lastmodify;
				}
			} else {
				// Without a marker the file is reread every cycle, and a missing sp_file yields an
				// empty map that replaces the current one.
				spIdMap = SpInfoHandler.readFile();
				log.info("sp_file_done no exists");
			}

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
		log.info("SpInfoHandler is stop");
		down = true;
	}

	/**
	 * 读取文件
	 * 
	 * @return spId与记录的映射
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, Map<String, String>> readFile() {

		LineNumberReader read = null;

		Map<String, Map<String, String>> spMap = new ConcurrentHashMap<String, Map<String, String>>();

		try {
			log.info("read sp_file:" + sp_file);
			File file = new File(sp_file);
			if (file.exists()) {
				// 行读取
				read = new LineNumberReader(new InputStreamReader(
						new FileInputStream(file), "utf-8"));
		
				String line = null;
				while ((line = read.readLine()) != null) {

					Properties record = SpInfoHandler.parse(line);
					
					String spId = record.getProperty("spId");
					String return_fee_type = record.getProperty("return_fee_type");
					
					// 空行或无 spId 的行跳过
					if (spId == null) {
						continue;
					}
					// A later line with the same spId replaces the earlier record; the whole
					// Properties, holding string values, becomes the map value.
					spMap.put(spId, (Map)record);
					log.info(spId+":"+return_fee_type);
				}

			}

			log.info("sp info size:" + spMap.size());

		} catch (Exception e) {

			// On a read or decode error the map built so far is returned, so a partial table can
			// replace the full one.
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
		Matcher m = Pattern.compile(SpInfoHandler.parsePattern).matcher(line);

		Properties result = new Properties();
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();

			result.put(key, value);
		}

		return result;

	}

	public Map<String, Map<String, String>> getSpIdMap() {
		return spIdMap;
	}

	
}
