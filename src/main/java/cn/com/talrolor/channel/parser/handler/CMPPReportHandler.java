/*
 * Builds MongoDB queries over two report collections, sms_socket_arrive and the retry collection
 * sms_socket_arrive_again. It deletes from both through the shared MongoDBManager instance and
 * inserts copies into sms_socket_arrive. Every fetch bounds arrive_time by a recent cutoff and
 * passes LIMIT to find.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.MongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class CMPPReportHandler {
	/**
	 * The cutoff is formatted as a yyyyMMddHHmmss string, a form whose text order matches time
	 * order, so the $gt comparison acts on time.
	 */
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static int LIMIT = 1000;
	
	// arrive_time is limited to the last 72 hours (259200000 ms)
	public static List<DBObject> getReports(String spId,String type,String reportType) throws Exception {
		DBObject map = new BasicDBObject();
		map.put("spId", spId);
		DBObject time = new BasicDBObject();
		time.put("$gt", sdf.format(new Date(System.currentTimeMillis() - 259200000L)));
		map.put("arrive_time", time);
		// The type filter applies only when reportType is "1". Any other value, including null,
		// returns every type for the spId.
		if(reportType != null && "1".equals(reportType)){
			map.put("type", type);
		}
		return MongoDBManager.getInstance().find("sms_socket_arrive", map,LIMIT);
	}
	public static List<DBObject> getAgainReports(int pushnum,int duration) throws Exception {
		DBObject map = new BasicDBObject();
		map.put("pushnum", pushnum);
		DBObject inserttime = new BasicDBObject();
		// inserttime is compared in seconds. With a duration of 300, only documents inserted more
		// than 300 seconds ago match.
		inserttime.put("$lt", System.currentTimeMillis()/1000 - duration);
		map.put("inserttime", inserttime);
		DBObject time = new BasicDBObject();
		time.put("$gt", sdf.format(new Date(System.currentTimeMillis() - 259200000L)));
		map.put("arrive_time", time);
		return MongoDBManager.getInstance().find("sms_socket_arrive_again", map,LIMIT);
	}
	public static List<DBObject> getLastAgainReports(int pushnum,int duration) throws Exception {
		DBObject map = new BasicDBObject();
		DBObject pushnumobj = new BasicDBObject();
		// Unlike getAgainReports, which needs pushnum to equal the argument, this query matches
		// any pushnum at or above it.
		pushnumobj.put("$gte", pushnum);
		map.put("pushnum", pushnumobj);
		DBObject inserttime = new BasicDBObject();
		inserttime.put("$lt", System.currentTimeMillis()/1000 - duration);
		map.put("inserttime", inserttime);
		DBObject time = new BasicDBObject();
		time.put("$gt", sdf.format(new Date(System.currentTimeMillis() - 259200000L)));
		map.put("arrive_time", time);
		return MongoDBManager.getInstance().find("sms_socket_arrive_again", map,LIMIT);
	}

	public static void deleteReport(DBObject obj){
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		obj1.put("_id",obj.get("_id"));
		manager.delete("sms_socket_arrive", obj1);
	}
	public static void deleteReportAgain(DBObject obj){
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		obj1.put("_id",obj.get("_id"));
		manager.delete("sms_socket_arrive_again", obj1);
	}
	public static void deleteReportAgain(String sn){
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		// Matches on sn instead of _id.
		obj1.put("sn",sn);
		manager.delete("sms_socket_arrive_again", obj1);
	}
	public static void insertReport(DBObject obj){
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		// obj1 is still empty at this point, so _id is null and the copy is always inserted
		// without _id. inserttime is dropped as well.
		Object _id = obj1.get("_id");
		obj1.putAll(obj);
		if(_id != null){
			obj1.put("_id",_id);
		}else{
			obj1.removeField("_id");
		}
		obj1.removeField("inserttime");
		manager.insert("sms_socket_arrive", obj1);
	}
}
