package cn.com.talrolor.util;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis 工具类(静态), 基于 JedisPool; 带 int 参数的方法先 select 指定库, 不带的用 0 库
 */
public class JedisUtil {
	private static Logger log = Logger.getLogger(JedisUtil.class);

	/**
	 * Built once at class load. Host, port, timeout and pool size fall back to defaults when unset
	 * or not integers.
	 */
	private static final JedisPool pool = createPool();

	private static JedisPool createPool() {
		String host = SystemMessage.getString("redis.host", "127.0.0.1");
		int port = SystemMessage.getInteger("redis.port", 6379);
		int timeout = SystemMessage.getInteger("redis.timeout", 5000);
		String password = SystemMessage.getString("redis.password");
		// A blank password becomes null, so no AUTH is sent.
		if (StringUtils.isBlank(password)) {
			password = null;
		}
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(SystemMessage.getInteger("redis.maxTotal", 200));
		// The idle cap equals the total, so returned connections are kept rather than closed while
		// under the total.
		config.setMaxIdle(config.getMaxTotal());
		log.info("init redis pool " + host + ":" + port + ",maxTotal:" + config.getMaxTotal());
		return new JedisPool(config, host, port, timeout, password);
	}

	// 借连接并切库(0 库时不切, 归还时连接池会切回 0 库)
	private static Jedis getJedis(int db) {
		Jedis jedis = pool.getResource();
		if (db != 0) {
			jedis.select(db);
		}
		return jedis;
	}

	public static String get(String key) {
		return get(0, key);
	}

	public static String get(int db, String key) {
		// try-with-resources returns the connection to the pool even when the command throws.
		try (Jedis jedis = getJedis(db)) {
			return jedis.get(key);
		}
	}

	// 注意参数顺序: key, value, seconds
	public static void setex(String key, String value, int seconds) {
		try (Jedis jedis = getJedis(0)) {
			// Jedis takes key, seconds, value; this wrapper reorders them.
			jedis.setex(key, seconds, value);
		}
	}

	public static boolean exists(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.exists(key);
		}
	}

	public static void del(String... keys) {
		del(0, keys);
	}

	public static void del(int db, String... keys) {
		try (Jedis jedis = getJedis(db)) {
			jedis.del(keys);
		}
	}

	public static void delObject(String key) {
		del(0, key);
	}

	public static void expire(String key, int seconds) {
		expire(0, key, seconds);
	}

	public static void expire(int db, String key, int seconds) {
		try (Jedis jedis = getJedis(db)) {
			jedis.expire(key, seconds);
		}
	}

	public static Long incr(String key) {
		return incr(0, key);
	}

	public static Long incr(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.incr(key);
		}
	}

	public static Long incrBy(String key, long delta) {
		return incrBy(0, key, delta);
	}

	public static Long incrBy(int db, String key, long delta) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.incrBy(key, delta);
		}
	}

	// 自增, 首次(值为1)时设置过期时间
	public static Long incrwithExpiredtime(String key, int seconds) {
		try (Jedis jedis = getJedis(0)) {
			// The TTL is set only when the counter is created, so later increments don't extend
			// it. With seconds 60, the counter goes 60s after its first increment.
			Long v = jedis.incr(key);
			if (v != null && v == 1L) {
				jedis.expire(key, seconds);
			}
			return v;
		}
	}

	public static String hget(String key, String field) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hget(key, field);
		}
	}

	public static void hset(String key, String field, String value) {
		try (Jedis jedis = getJedis(0)) {
			jedis.hset(key, field, value);
		}
	}

	public static void hincby(String key, String field, long delta) {
		try (Jedis jedis = getJedis(0)) {
			jedis.hincrBy(key, field, delta);
		}
	}

	public static Map<String, String> hgetAll(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hgetAll(key);
		}
	}

	public static void hdel(String key, String... fields) {
		try (Jedis jedis = getJedis(0)) {
			jedis.hdel(key, fields);
		}
	}

	public static Long lpush(String key, String... values) {
		return lpush(0, key, values);
	}

	public static Long lpush(int db, String key, String... values) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.lpush(key, values);
		}
	}

	public static String rpop(String key) {
		return rpop(0, key);
	}

	public static String rpop(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.rpop(key);
		}
	}

	public static Long llen(String key) {
		return llen(0, key);
	}

	public static Long llen(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			Long len = jedis.llen(key);
			// null is mapped to 0 so callers can unbox safely.
			return len == null ? 0L : len;
		}
	}

	public static void closePool() {
		// The pool is final and never recreated, so every method here fails after this.
		pool.close();
	}
}
