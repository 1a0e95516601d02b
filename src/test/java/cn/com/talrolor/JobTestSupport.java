package cn.com.talrolor;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.logicalcobwebs.proxool.ProxoolFacade;

import redis.clients.jedis.Jedis;

/**
 * 作业测试的公共方法: 数据库、Redis、RocketMQ 发布、同步文件、等待条件
 * 服务由 scripts/services.sh 启动
 */
public class JobTestSupport {

	private static DefaultMQProducer producer;

	/** 连接池未配置时(程序的 main 还没运行)才配置 */
	private static synchronized void configure() throws Exception {
		// Skipped when the program's main has already registered the pool.
		if (!Arrays.asList(ProxoolFacade.getAliases()).contains("db_appuser")) {
			DbUtil.configure();
		}
	}

	/** 执行更新语句 */
	public static int sql(String sql, Object... args) throws Exception {
		configure();
		Connection conn = DbUtil.getConnection();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		} finally {
			// Closed in finally, so each call gives its connection back even when the statement
			// fails.
			conn.close();
		}
	}

	/** 查询, 每行一个 列名(小写)->值 的 map */
	public static List<Map<String, Object>> query(String sql, Object... args) throws Exception {
		configure();
		Connection conn = DbUtil.getConnection();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Labels are lowercased so tests read columns by lower-case name.
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
		} finally {
			conn.close();
		}
		return rows;
	}

	/** 指定库的 Redis 连接, 用完 close */
	public static Jedis jedis(int db) {
		// A plain connection outside JedisUtil's pool; select points it at db for its lifetime.
		Jedis jedis = new Jedis(SystemMessage.getString("redis.host"), SystemMessage.getInteger("redis.port", 6379));
		jedis.select(db);
		return jedis;
	}

	/** 发布到 RocketMQ 主题, 与平台的生产者一样 */
	public static synchronized void publish(String topic, String body) throws Exception {
		if (producer == null) {
			producer = new DefaultMQProducer("test_producer");
			producer.setNamesrvAddr(SystemMessage.getString("name_server"));
			// A distinct instance name keeps this producer apart from the platform's producer in
			// the same JVM.
			producer.setInstanceName("test_producer_" + System.nanoTime());
			producer.start();
		}
		// Uses the default charset, as SendToMQHandler does, so bodies decode the same way.
		SendStatus status = producer.send(new Message(topic, "test", body.getBytes())).getSendStatus();
		if (status != SendStatus.SEND_OK) {
			throw new IllegalStateException(topic + " send " + status);
		}
	}

	/** 写同步文件(sync_file_path 下), 例如 sp/sp_file */
	public static void syncFile(String name, String... lines) throws Exception {
		File f = new File(SystemMessage.getString("sync_file_path"), name);
		f.getParentFile().mkdirs();
		// Overwrites the whole file; every line ends with "\n", including the last.
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** path(一个文件, 或目录下的所有文件)中同时含有各部分的行 */
	public static List<String> lines(String path, String... parts) throws Exception {
		File f = new File(path);
		// A missing path gives no files and an empty result rather than an error.
		File[] files = f.isDirectory() ? f.listFiles() : f.exists() ? new File[] { f } : new File[0];
		List<String> found = new ArrayList<String>();
		for (File file : files) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (Arrays.stream(parts).allMatch(line::contains)) {
					found.add(line);
				}
			}
		}
		return found;
	}

	/** 等待条件成立, 超时返回 false */
	public static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(500);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// passes.
		return Boolean.TRUE.equals(condition.call());
	}
}
