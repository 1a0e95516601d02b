/*
 * Writes, reads and deletes rows of SMS_ARRIVE_TIMEOUT. init supplies the inherited insert fields,
 * getAllReport returns one batch of rows with a given status as JSONObjects keyed like the bind
 * definitions, and deleteReportByIds removes rows by id. The static methods open and close their
 * own connection and log errors instead of throwing them.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SmsArriveTimeOutDAO extends BaseDAO {


	/**
	 * Same order as the eleven placeholders of insertSqlCode; DESC fills STAT_DESC and SPID fills
	 * SP_ID.
	 */
	private static final BindDefine[] bindDefines = { 
		new BindDefine("SPID", BindDefine.TYPE_STRING,20),
		new BindDefine("TASKID", BindDefine.TYPE_STRING,20),
		new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER,21),
		new BindDefine("CALLMDN", BindDefine.TYPE_STRING,21),
		new BindDefine("SIZES", BindDefine.TYPE_STRING,5),
		new BindDefine("NUM", BindDefine.TYPE_STRING,5),
		new BindDefine("MESSAGEID", BindDefine.TYPE_STRING,50),
		new BindDefine("RESULT", BindDefine.TYPE_STRING,1),
		new BindDefine("DESC", BindDefine.TYPE_STRING,50),
		new BindDefine("ARRIVE_TIME", BindDefine.TYPE_STRING,30),
		new BindDefine("CHANNELID", BindDefine.TYPE_STRING,10),

		};


	/**
	 * STATUS is fixed at 0 and CREATE_TIME comes from sysdate(), so neither has a bind definition.
	 */
	private static final String insertSqlCode = "INSERT INTO SMS_ARRIVE_TIMEOUT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,STATUS,CREATE_TIME ) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,0,sysdate())";
	
	/**
	 * The inner query caps a batch at 1000 ids of the given status; the outer join fetches their
	 * rows in the column order read by index below.
	 */
	private static final String selectSqlCode = "select a.id,taskid,mdn,messageid,num,arrive_time,result,stat_desc,sp_id,channelid,callmdn,sizes from SMS_ARRIVE_TIMEOUT a, (select id from SMS_ARRIVE_TIMEOUT where status=? LIMIT 1000 ) b where a.id=b.id ";



	/* (non-Javadoc)
	 * @see cn.com.talrolor.channel.dao.BaseDAO#init()
	 */
	@Override
	public void init() throws SQLException {
		this.insertSql = insertSqlCode;
		this.defines = bindDefines;

	}

	/**
	 * On failure the error is logged and the rows read so far are returned, so an empty list can
	 * mean no match or an error.
	 */
	public static List<JSONObject> getAllReport(int status) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			conn = DbUtil.getConnection();
			
			selectStatement = conn.prepareStatement(selectSqlCode);
			selectStatement.setInt(1, status);
			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				JSONObject jobj = new JSONObject();
				String id = rs.getString(1);
				String taskid =rs.getString(2);
				String mdn = rs.getString(3);
				String messageid = rs.getString(4);
				String num = rs.getString(5);
				String arrive_time = rs.getString(6);
				String result = rs.getString(7);
				String stat_desc = rs.getString(8);
				String spid = rs.getString(9);
				String channelid = rs.getString(10);
				String callmdn = rs.getString(11);
				String sizes = rs.getString(12);
				
				
				jobj.put("ID", id);
				jobj.put("TASKID", taskid);
				jobj.put("MESSAGEID", messageid);
				jobj.put("MDN", mdn);
				jobj.put("NUM", num);
				jobj.put("ARRIVE_TIME", arrive_time);
				jobj.put("RESULT", result);
				// Keys mirror the bind definition names, and ID is the value deleteReportByIds
				// matches.
				jobj.put("DESC", stat_desc);
				jobj.put("SPID", spid);
				jobj.put("CHANNELID", channelid);
				jobj.put("CALLMDN", callmdn);
				jobj.put("SIZES", sizes);
				list.add(jobj);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement!=null) selectStatement.close();
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return list;
	}
	
	/**
	 * Deletes all given ids in one statement with one placeholder per id, returning true only if
	 * at least one row was removed; null or empty input returns false without opening a
	 * connection.
	 */
	public static boolean deleteReportByIds(String ids) {
		if(ids==null||ids.equals("")) return false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			// For "5, 7,9" this builds "?,?,?" and binds 5, 7 and 9 after trim; split drops
			// trailing empty pieces, so "5,7," gives two ids.
			String[] idArray = ids.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < idArray.length; i++) {
				if (i > 0) placeholders.append(",");
				placeholders.append("?");
			}
			String deleteSqlCode = "delete from SMS_ARRIVE_TIMEOUT where id in ("+placeholders+")";
			selectStatement = conn.prepareStatement(deleteSqlCode);
			for (int i = 0; i < idArray.length; i++) {
				selectStatement.setString(i + 1, idArray[i].trim());
			}
			return selectStatement.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement!=null) selectStatement.close();
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return false;
	}
	
}
