package cn.com.talrolor.util;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * mongodb操作(连接见MongoConnection)
 */
public class MongoDBManager {

	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");

	private static MongoDBManager instance = null;

	/**
	 * Connects when the singleton is created, unlike HlMongoDBManager, which waits for first use.
	 */
	private DB db = MongoConnection.getDB();

	private MongoDBManager() {
	}

	public static synchronized MongoDBManager getInstance() {
		if (instance == null) {
			instance = new MongoDBManager();
		}
		return instance;
	}

	public void insert(String coll, DBObject doc) {
		db.getCollection(coll).insert(doc);
	}

	public void delete(String coll, DBObject query) {
		db.getCollection(coll).remove(query);
	}

	public List<DBObject> find(String coll, DBObject query, int limit) {
		return db.getCollection(coll).find(query).limit(limit).toArray();
	}

	public DBObject findOne(String coll, DBObject query) {
		return db.getCollection(coll).findOne(query);
	}

	/**
	 * 任务的sn、otype、callmdn(对应mysql的SMS_SOCKET_SN), 没有时返回null
	 */
	public DBObject getTaskSn(String taskId) {
		return findOne("sms_socket_sn", new BasicDBObject("taskid", taskId));
	}

	/**
	 * socket回执写入sms_socket_arrive, sn多条时切割入库
	 */
	public void sendReport(JSONObject json) {
		String sn = json.getString("sn");
		if (sn == null) {
			return;
		}
		// One timestamp (yyyyMMddHHmmss) is used for every piece of the same receipt.
		String arrive_time = sdf.format(new Date());
		// E.g. sn "a0,a1" writes two documents that differ only in sn. An empty sn still writes
		// one document with sn "".
		for (String sub_sn : sn.split(",")) {
			DBObject obj = new BasicDBObject(json);
			obj.put("sn", sub_sn);
			obj.put("arrive_time", arrive_time);
			insert("sms_socket_arrive", obj);
		}
	}
}
