package cn.com.talrolor.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 系统配置: 读取 classpath 根目录下的 system.properties
 */
public class SystemMessage {
	private static Logger log = Logger.getLogger(SystemMessage.class);

	/**
	 * Loaded once. A missing or unreadable file leaves it empty, so every lookup gets null or the
	 * default.
	 */
	private static final Properties props = load();

	private static Properties load() {
		Properties p = new Properties();
		try (InputStream in = SystemMessage.class.getClassLoader().getResourceAsStream("system.properties")) {
			if (in != null) {
				// Read as UTF-8 so non-ASCII values survive; load(InputStream) would use
				// ISO-8859-1.
				p.load(new InputStreamReader(in, "UTF-8"));
			} else {
				log.error("system.properties not found in classpath");
			}
		} catch (Exception e) {
			log.error("load system.properties error", e);
		}
		return p;
	}

	public static String getString(String key) {
		return props.getProperty(key);
	}

	public static String getString(String key, String def) {
		return props.getProperty(key, def);
	}

	public static Integer getInteger(String key, int def) {
		try {
			// A missing key or a non-number falls back to def. E.g. " 8 " gives 8, and "8a" gives
			// def.
			return Integer.valueOf(props.getProperty(key).trim());
		} catch (Exception e) {
			return def;
		}
	}
}
