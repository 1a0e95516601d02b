/*
 * Lazily builds one shared MongoClient from the hl_ prefixed settings and returns the database
 * named by hl_dbName. getDB is synchronized, so concurrent first calls create only one client and
 * later calls reuse it.
 */
package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class HlMongoConnection {

	private static MongoClient mongo = null;
	private static String dbName = SystemMessage.getString("hl_dbName");

	private HlMongoConnection() {
	}

	public static synchronized DB getDB() {
		if (mongo == null) {
			init();
		}
		return mongo.getDB(dbName);
	}

	private static void init() {
		String host = SystemMessage.getString("hl_mongdb_host");
		// Port parsing runs outside the try, so a missing or non-numeric hl_mongdb_port surfaces
		// from getDB as a NumberFormatException.
		int port = new Integer(SystemMessage.getString("hl_mongdb_port"));
		String mongdb_username = SystemMessage.getString("hl_mongdb_username","");
		String mongdb_password = SystemMessage.getString("hl_mongdb_password","");
		try {
			// Credentials are used only when both username and password are non-empty; they
			// authenticate with SCRAM-SHA-1 against the admin database.
			if (mongdb_username!=null&&mongdb_password!=null&&!"".equals(mongdb_username)&&!"".equals(mongdb_password)){
				MongoClientOptions.Builder build = new MongoClientOptions.Builder();
				build.maxWaitTime(30000);
				ServerAddress serverAddress = new ServerAddress(host, port);
				List<ServerAddress> seeds = new ArrayList<ServerAddress>();
				seeds.add( serverAddress );
				MongoCredential credentials  = MongoCredential.createScramSha1Credential(mongdb_username,"admin",mongdb_password.toCharArray());
				List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
				credentialsList.add(credentials);
				mongo = new MongoClient(seeds,credentialsList);
			} else {
				mongo = new MongoClient(host, port);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure mongo stays null, so the next getDB call tries init again.
			throw new IllegalStateException("mongo client init fail", e);
		}
	}
}
