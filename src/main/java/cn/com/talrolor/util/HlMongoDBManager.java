package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.List;

/**
 * hl mongodb操作(连接见HlMongoConnection), 首次使用时才连接
 */
public class HlMongoDBManager {

	private static HlMongoDBManager instance = null;

	private DB db = null;

	private HlMongoDBManager() {
	}

	public static synchronized HlMongoDBManager getInstance() {
		if (instance == null) {
			instance = new HlMongoDBManager();
		}
		return instance;
	}

	/**
	 * Synchronized so concurrent first calls open one connection. The connection is made on first
	 * use, not in getInstance.
	 */
	private synchronized DB getDB() {
		if (db == null) {
			db = HlMongoConnection.getDB();
		}
		return db;
	}

	public List<DBObject> find(String coll, DBObject query, int limit) {
		return getDB().getCollection(coll).find(query).limit(limit).toArray();
	}

	public void delete(String coll, DBObject query) {
		getDB().getCollection(coll).remove(query);
	}

	/**
	 * 注意参数顺序: 先更新内容, 后查询条件
	 */
	public void update(String coll, DBObject setFields, DBObject whereFields, boolean upsert, boolean multi) {
		// The driver takes the query first, so the arguments are swapped here.
		getDB().getCollection(coll).update(whereFields, setFields, upsert, multi);
	}
}
