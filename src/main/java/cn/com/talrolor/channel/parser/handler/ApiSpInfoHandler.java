/*
 * Keeps two process-wide maps of SP information and refreshes both once a minute on its own
 * thread. One is merged from every database named in the dbNames setting and the other is for
 * socket use. Readers get the current maps through the static getters. Each refresh assigns a new
 * map object rather than editing the old one.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ApiSpDao;
import cn.com.talrolor.util.SystemMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ApiSpInfoHandler extends Thread {
	private static Logger log = Logger.getLogger(ApiSpInfoHandler.class);

	// sp信息
	private static Map<String, String> spInfoMap = new ConcurrentHashMap<String, String>();
	// 提供给socket的sp信息
	private static Map<String, String> socketSp = new ConcurrentHashMap<String, String>();
	

	// 需要从哪些库查看api sp信息
	private static String[] dbNames = SystemMessage.getString("dbNames").split(
			",");


	public void process() {
		try {
			spInfoMap = readApiSp();
			socketSp = readSocketSp();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (true) {
			try {
				// The loop sleeps before each refresh, so the maps stay empty for the first minute
				// unless process is called directly. An interrupt is only printed and the loop
				// continues.
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}

	// 从多个库读取sp信息
	private static Map<String, String> readApiSp() {
		Map<String, String> spMap = new ConcurrentHashMap<String, String>();

		try {
			for (int i = 0; i < dbNames.length; i++) {
				String db_name = dbNames[i];

				Map<String, String> map = ApiSpDao.getAllApiSp(db_name);

				// Maps are merged in dbNames order, so when a key appears in several databases the
				// value from the last one wins.
				if (map != null && map.size() > 0)
					spMap.putAll(map);
			}

			log.info("api sp info size:" + spMap.size());
		} catch (Exception e) {
			e.printStackTrace();
			// 读取失败保留上次的sp信息
			return spInfoMap;
		}
		return spMap;
	}

	private static Map<String, String> readSocketSp() {
		Map<String, String> spMap = new ConcurrentHashMap<String, String>();
		try {
			Map<String, String> map = ApiSpDao.getAllSocketSp();
			// A null or empty result from the DAO yields an empty map, while an exception keeps
			// the previous socketSp.
			if (map != null && map.size() > 0)
				spMap = map;
			log.info("socket sp info size:" + spMap.size());
		} catch (Exception e) {
			e.printStackTrace();
			return socketSp;
		}
		return spMap;
	}

	public static Map<String, String> getSpInfoMap() {
		return spInfoMap;
	}

	public static void setSpInfoMap(Map<String, String> spInfoMap) {
		ApiSpInfoHandler.spInfoMap = spInfoMap;
	}

	public static Map<String, String> getSocketSp() {
		return socketSp;
	}

	public static void setSocketSp(Map<String, String> socketSp) {
		ApiSpInfoHandler.socketSp = socketSp;
	}



}
