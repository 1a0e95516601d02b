/*
 * Reads and deletes status report documents in two MongoDB collections through the MongoDBManager
 * singleton: sms_arrive_timeout filtered on field "f", and api_sms_arrive with an empty filter.
 * Each find returns at most 5000 documents, and each delete matches only on the document's "_id",
 * so a document from a get can be handed straight back to a delete.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.MongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;

/**
 * <p>
 *       获取和删除mongodb上的状态报告信息
 * </p>
 *
 */
public class MongodbDAO {

	/**
	 * 获取状态报告
	 * @return
	 * @throws Exception
	 */
	public static List<DBObject> getReports(String status) throws Exception {
    	MongoDBManager manager = MongoDBManager.getInstance();
    	DBObject map = new BasicDBObject();
    	map.put("f", status);
 		return manager.find("sms_arrive_timeout",map,5000);
    }
	
	/**
	 * 批量删除
	 * @param ids
	 */
	public static void deleteReportMongo(List<DBObject> ids){
		try {
			// An exception from one delete ends the loop, so later documents stay in place; it is
			// printed, not rethrown.
			for (int i = 0; i < ids.size(); i++) {
				deleteReport(ids.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除状态报告
	 * @param obj
	 */
	public static void deleteReport(DBObject obj){
    	MongoDBManager manager = MongoDBManager.getInstance();
    	DBObject obj1 = new BasicDBObject();
    	obj1.put("_id", obj.get("_id"));
    	manager.delete("sms_arrive_timeout",obj1);
    }
	
	
	/**
	 * HTTP获取状态报告
	 * @return
	 * @throws Exception
	 */
	public static List<DBObject> getHttpReports(String status) throws Exception {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject map = new BasicDBObject();
 		return manager.find("api_sms_arrive",map,5000);
    }
	
	/**
	 * HTTP删除状态报告
	 * @param obj
	 */
	public static void deleteHttpReport(DBObject obj){
    	MongoDBManager manager = MongoDBManager.getInstance();
    	DBObject obj1 = new BasicDBObject();
    	obj1.put("_id", obj.get("_id"));
    	manager.delete("api_sms_arrive",obj1);
    }

}
