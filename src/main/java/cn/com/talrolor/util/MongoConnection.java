/*
 * Lazily builds one shared MongoClient with pool options from configuration and returns the
 * database named by dbName. getDB is synchronized, so concurrent first calls create a single
 * client that later calls reuse. Unlike the hl_ variant, the pool options are applied whether or
 * not credentials are set.
 */
package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoConnection {

	private static MongoClient mongo = null;
	private static String dbName = SystemMessage.getString("dbName");

	private MongoConnection() {
	}

	public static synchronized DB getDB() {
		if (mongo == null) {
			init();
		}
		return mongo.getDB(dbName);
	}

	private static void init() {
		String host = SystemMessage.getString("mongdb_host");
		// Port and pool sizes are parsed before the try, so a bad value surfaces from getDB as a
		// NumberFormatException rather than the IllegalStateException below.
		int port = new Integer(SystemMessage.getString("mongdb_port"));
		String mongdb_username = SystemMessage.getString("mongdb_username","");
		String mongdb_password = SystemMessage.getString("mongdb_password","");
		// Defaults give at most 1000 and at least 100 connections to the host.
		Integer mongdb_maxTotal =  Integer.valueOf(SystemMessage.getString("mongdb_maxTotal","1000"));
		Integer mongdb_minTotal =  Integer.valueOf(SystemMessage.getString("mongdb_minTotal","100"));
		try {

			MongoClientOptions.Builder build = new MongoClientOptions.Builder();
			build.maxWaitTime(30000); //在被强制阻塞前最大等待时间 ,超过此时间就会抛出异常
			build.connectionsPerHost(mongdb_maxTotal); //与目标数据库能够建立的最大connection数量
			build.minConnectionsPerHost(mongdb_minTotal);
			// With the default 1000 connections this lets up to 5 × 1000 = 5000 threads wait for a
			// connection before more are rejected.
			build.threadsAllowedToBlockForConnectionMultiplier(5); //如果当前所有的connection都在使用中，则每个connection上可以有5个线程排队等待
			build.socketKeepAlive(false); //这个控制是否保持一个socket长连接
			ServerAddress serverAddress = new ServerAddress(host, port);
			// Credentials are attached only when both username and password are non-empty; they
			// use SCRAM-SHA-1 against the admin database.
			if (mongdb_username!=null&&mongdb_password!=null&&!"".equals(mongdb_username)&&!"".equals(mongdb_password)){
				List<ServerAddress> seeds = new ArrayList<ServerAddress>();
				seeds.add( serverAddress );
				MongoCredential credentials  = MongoCredential.createScramSha1Credential(mongdb_username,"admin",mongdb_password.toCharArray());
				List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
				credentialsList.add(credentials);
				mongo = new MongoClient(seeds,credentialsList,build.build());
			} else {
				mongo = new MongoClient(serverAddress,build.build());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// mongo remains null after a failure, so the next getDB call retries init.
			throw new IllegalStateException("mongo client init fail", e);
		}
	}
}
