package cn.com.talrolor.util;

import cn.com.talrolor.channel.dao.SystemConfigDAO;
import cn.com.talrolor.channel.main.HookThread;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 系统配置(sms_system_config)定时刷新
 */
public class SystemConfigRefreshUtil extends HookThread {
	private static Logger log = Logger.getLogger(SystemConfigRefreshUtil.class);

	/**
	 * Only these keys are loaded.
	 */
	private static final List<String> CONFIG_KEYS = Arrays.asList("reply_sign_ex_spid");

	private static SystemConfigRefreshUtil instance = null;

	private volatile Map<String, String> configMap = new HashMap<String, String>();

	private SystemConfigDAO dao = new SystemConfigDAO();

	public static synchronized SystemConfigRefreshUtil getInstance() {
		if (instance == null) {
			instance = new SystemConfigRefreshUtil();
		}
		return instance;
	}

	public void process() {
		Map<String, String> map = dao.getSystemConfig(CONFIG_KEYS);
		// 查询失败时保留旧配置
		if (map != null) {
			// Replaced whole; volatile makes the new map visible to readers at once.
			configMap = map;
			log.info("system config:" + map);
		}
	}

	public void run() {
		while (!this.stop) {
			try {
				// Sleeps first, so the first refresh here comes a minute after start. Call
				// process() directly to load earlier.
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				// An interrupt only cuts the sleep short; the loop ends only when stop is set.
				e.printStackTrace();
			}
			process();
		}
		log.info("SystemConfigRefreshUtil is stop");
		down = true;
	}

	public Map<String, String> getConfigMap() {
		return configMap;
	}
}
