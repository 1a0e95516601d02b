/*
 * Stores and queries SMS delivery reports (arrivals). init fills the inherited insertSql and
 * defines fields with the SMS_ARRIVE insert and its bind layout; checkRepeat looks for an existing
 * row to detect duplicates; getAllReport reads a batch of rows by status and age; deleteReportById
 * removes rows by id; and updateSubmit copies a delivery result onto the matching submit document
 * in MongoDB. Each JDBC method opens and closes its own DbUtil connection, and failures are logged
 * and turned into a default return value instead of being thrown.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HlMongoDBManager;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsArriveDAO extends BaseDAO {
	/**
	 * The 14 defines line up in order with the 14 placeholders of insertSqlCode; DESC feeds the
	 * STAT_DESC column, while STATUS (0) and CREATE_TIME (sysdate()) are fixed in the SQL itself.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[] { new BindDefine("SPID", BindDefine.TYPE_STRING, 20), new BindDefine("TASKID", BindDefine.TYPE_STRING, 20), new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER, 21),
			new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 21), new BindDefine("SIZES", BindDefine.TYPE_INTEGER, 4, "1"), new BindDefine("NUM", BindDefine.TYPE_INTEGER, 4, "0"), new BindDefine("MESSAGEID", BindDefine.TYPE_STRING, 50),
			new BindDefine("RESULT", BindDefine.TYPE_STRING, 1), new BindDefine("DESC", BindDefine.TYPE_STRING, 50), new BindDefine("ARRIVE_TIME", BindDefine.TYPE_STRING, 30), new BindDefine("CHANNELID", BindDefine.TYPE_STRING, 10),
			new BindDefine("OTYPE", BindDefine.TYPE_STRING, 2), new BindDefine("PROVINCE", BindDefine.TYPE_STRING, 10), new BindDefine("SOURCE", BindDefine.TYPE_STRING, 50) };
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
	 private static final String insertSqlCode = "INSERT INTO SMS_ARRIVE(SP_ID, TASKID, MDN, CALLMDN, SIZES, " + 
	 "NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE) " + 
	 "VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?)";
	 /**
	  * The inner query picks at most 1000 ids with the given status created on or after the given
	  * yyyy-MM-dd day, and the join back on id fetches their columns; the inner LIMIT has no ORDER
	  * BY, so the database decides which 1000 rows are returned.
	  */
	 private static final String selectSqlCode = "select a.id,taskid,mdn,messageid,num,arrive_time,result,stat_desc,sp_id,channelid from SMS_ARRIVE a, (select id from SMS_ARRIVE where status=? and create_time>=str_to_date(?,'%Y-%m-%d') LIMIT 1000 ) b where a.id=b.id ";
	 /**
	  * A row that matches all four of taskid, mdn, messageid and num counts as a duplicate for
	  * checkRepeat.
	  */
	 private static final String selectSqlCode2 = "select id from SMS_ARRIVE where taskid=? and mdn=? and messageid=? and num=?";
	 /**
	  * Day-precision format for the cutoff date bound into selectSqlCode.
	  */
	 private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
	@Override
	public void init() throws SQLException{
		// String.format returns insertSqlCode unchanged here because the string holds no format
		// specifiers.
		insertSql=String.format(insertSqlCode ,fdf.format(new Date()));
		defines = bindDefines;
	}
	/**
	 * Checks whether an arrival record with the same task, number, message id and segment already exists.
	 * @return false if such a record exists, otherwise true
	 */
	public boolean checkRepeat(Map record){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		boolean b = true;
		
		try{
		    String taskId = (String)record.get("TASKID");
		    String mdn = (String) record.get("MDN");
			String messageid = (String)record.get("MESSAGEID");
			String num=(String)record.get("NUM");
			// The query runs only when TASKID, MDN and MESSAGEID are all present; otherwise, and
			// on any exception, b keeps its initial true and the record is treated as new.
			if(taskId!=null&&mdn!=null&&messageid!=null){
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode2);
				// TASKID is bound as a long, so it must parse with Long.valueOf; "12a", for
				// example, throws, the catch logs it, and the method returns true.
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, messageid);
				selectStatement.setString(4, num);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					b = false;
				}else{
					b = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}finally{
			try {
				if(selectStatement != null){
					selectStatement.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		
		return b;
	}
	
	/**
	 * Checks whether an arrival record with the same task, number, message id and segment already exists.
	 * @return false if such a record exists, otherwise true
	 */
	public boolean checkRepeat(DBObject record){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		boolean b = true;
		
		try{
		    String taskId = (String)record.get("TASKID");
		    String mdn = (String) record.get("MDN");
			String messageid = (String)record.get("MESSAGEID");
			String num=(String)record.get("NUM");
			// Same lookup as the Map overload, but it reads the fields from a MongoDB DBObject; if
			// the document stores them as another type, the String casts throw ClassCastException,
			// which is caught below, and the result stays true.
			if(taskId!=null&&mdn!=null&&messageid!=null){
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode2);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, messageid);
				selectStatement.setString(4, num);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					b = false;
				}else{
					b = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}finally{
			try {
				if(selectStatement != null){
					selectStatement.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		
		return b;
	}
	
	/***
	 * Loads up to 1000 reports with the given status created since the given number of days ago.
	 * @param someDayAgo
	 * @param status
	 * @return
	 */
	public static List<JSONObject> getAllReport(int someDayAgo, int status) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		List<JSONObject> list = new ArrayList<JSONObject>();
		
		try{
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode);
			// A value of 0 is treated as 1 day; a negative value moves the cutoff date into the
			// future.
			if(someDayAgo==0){
				someDayAgo=1;
			}
			Calendar c=Calendar.getInstance();  
			c.add(Calendar.DATE, 0-someDayAgo);
			// The Calendar is formatted as yyyy-MM-dd, and the SQL turns that back into midnight
			// of that day; someDayAgo 3, for example, keeps rows created from the start of the day
			// three days ago.
			String day=fst.format(c);
			selectStatement.setInt(1, status);
			selectStatement.setString(2, day);
			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				JSONObject jobj=new JSONObject();
				String id=rs.getString(1);
				String taskid=rs.getString(2);
				String mdn=rs.getString(3);
				String messageid=rs.getString(4);
				String num=rs.getString(5);
				String arrive_time=rs.getString(6);
				String result=rs.getString(7);
				String stat_desc=rs.getString(8);
				String spid=rs.getString(9);
				String channelid=rs.getString(10);
				
			
				// Keys are upper case, and the sp_id column is renamed SPID.
				jobj.put("ID", id);
				jobj.put("TASKID", taskid);
				jobj.put("MESSAGEID", messageid);
				jobj.put("MDN", mdn);
				jobj.put("NUM", num);
				jobj.put("ARRIVE_TIME", arrive_time);
				jobj.put("RESULT", result);
				jobj.put("STAT_DESC", stat_desc);
				jobj.put("SPID", spid);
				jobj.put("CHANNELID", channelid);
				list.add(jobj);
			}
			
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}finally{
			try {
				if(selectStatement != null){
					selectStatement.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return list;
	}
	
	/***
	 * Deletes the reports with the given comma-separated ids.
	 * @return
	 */
	public static boolean deleteReportById(String ids) {
		// Null or empty input returns false without opening a connection.
		if(ids==null||ids.equals("")){
			return false;
		}
		Connection conn = null;
		PreparedStatement selectStatement = null;
		
		try{
			conn = DbUtil.getConnection();
			// One placeholder is built per comma-separated id, so "5, 7" gives in (?,?) bound to
			// "5" and "7" after trimming; String.split drops trailing empty strings, so "5,7,"
			// also gives two ids.
			String[] idArray = ids.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < idArray.length; i++) {
				if (i > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
			}
			String deleteSqlCode = "delete from SMS_ARRIVE where id in ("+placeholders+")";
			selectStatement = conn.prepareStatement(deleteSqlCode);
			for (int i = 0; i < idArray.length; i++) {
				selectStatement.setString(i + 1, idArray[i].trim());
			}
			
			// True only if at least one row was deleted; the finally block still closes the
			// statement and connection after this return.
			return selectStatement.executeUpdate() > 0;
			
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}finally{
			try {
				if(selectStatement != null){
					selectStatement.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		// Reached only when an exception was caught.
		return false;
	}
	
	/**
	 * Writes the delivery result into the matching submit record in MongoDB.
	 * @param spId
	 * @param mdn
	 * @param num
	 * @param result
	 * @param arriveTime
	 * @param channelid
	 */
	public boolean updateSubmit(String taskId, String spId, String mdn,String num,String result,String arriveTime,String channelid,String callmdn,String msgId,String desc){
		// The submit document is matched on task id, SP id, phone number and NUM, under the short
		// keys TID, SID, MDN and NUM.
		DBObject whereFields = new BasicDBObject();
		whereFields.put("TID", taskId);

		whereFields.put("SID", spId);
		
		whereFields.put("MDN", mdn);
		
		whereFields.put("NUM", num);
		
		DBObject setFields = new BasicDBObject();
		
		// The $set operator changes only the delivery fields put here and leaves the other fields
		// of the matched document as they are.
		DBObject object = new BasicDBObject();
		object.put("R_RESULT", result);
		object.put("ATIME", arriveTime);
		object.put("CID", channelid);
		object.put("CMDN", callmdn);
		object.put("MID", msgId);
		object.put("DESCP", desc);
		setFields.put("$set", object);
		try {
			HlMongoDBManager.getInstance().update("sms_submit", setFields,
					whereFields, false,false);
			
			// true means the update call returned without throwing, not that a document was
			// matched.
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return false;
	}
}
