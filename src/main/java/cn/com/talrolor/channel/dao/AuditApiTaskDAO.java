/*
 * Loads audit tasks with a given status, either from the relational table sms_api_audit_task or
 * from a Mongo collection of the same name, and turns each row or document into an AuditApiTask,
 * taking at most LIMIT per call. It also deletes tasks, either as a comma-separated id list
 * through a parameterized IN clause or as one Mongo document by its _id. init gives BaseDAO a
 * one-space insert SQL and no bind definitions, so BaseDAO.open has something to prepare and
 * bind(Map) has nothing to bind. Each query method opens and closes its own connection and leaves
 * BaseDAO's shared insert state alone.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HlMongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditApiTaskDAO extends BaseDAO{
	protected static Log logger = LogFactory.getLog(AuditApiTaskDAO.class);
	
	/**
	 * A shared zero-length array, so the loop over defines in BaseDAO.bind(Map) runs no
	 * iterations.
	 */
	private final static BindDefine[] EMPTY_DEFINES = new BindDefine[0];
	private final static String insertSqlCode = " ";
	
	@Override
	public void init() throws SQLException {
		// BaseDAO.open calls init after it gets a connection and before it prepares insertSql, so
		// these two assignments are in place when the statement is prepared.
		insertSql = insertSqlCode;
		defines = EMPTY_DEFINES;
	}
	
	//每次取出5000条任务进行判断
	public static int LIMIT = 5000;
	/**
	 * 查询所有待审核的任务
	 * @return List<AuditApiTask>
	 */
	public List<AuditApiTask> getListAuditTask(int status) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AuditApiTask> list = new ArrayList<AuditApiTask>();
		try {
			conn = DbUtil.getConnection();
			// The inner join on sp_id adds the per-operator numbers from sms_sp_info, so a task
			// whose sp_id has no sms_sp_info row is not returned; LIMIT is read on every call, so
			// changing the static field changes later queries.
			String sql = "select t1.id,sp_id,content,total,allnumber,unicomnumber,"
					+ "mobilenumber,telecomnumber,task_type,send_type,unicommdns,mobilemdns,telcommdns,"
					+ "extendaccessnum,sn,msgfmt,ltcontent,dxcontent,changeflag,t1.operator,t2.unicom_num,t2.mobile_num,t2.telecom_num,t1.createtime,t1.createid from sms_api_audit_task t1,sms_sp_info t2 where t1.sp_id=t2.id and t1.status=? limit 0," + LIMIT;
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				AuditApiTask task = new AuditApiTask();
				task.setTaskId(rs.getString("id"));
				task.setSpId(rs.getString("sp_id"));
				task.setContent(rs.getString("content"));
				task.setTotal(rs.getInt("total"));
				task.setAllnumber(rs.getInt("allnumber"));
				task.setUnicomnumber(rs.getInt("unicomnumber"));
				task.setMobilenumber(rs.getInt("mobilenumber"));
				task.setTelecomnumber(rs.getInt("telecomnumber"));
				task.setTaskType(rs.getInt("task_type"));
				task.setSendType(rs.getInt("send_type"));
				task.setUnicommdns(rs.getString("unicommdns"));
				task.setMobilemdns(rs.getString("mobilemdns"));
				task.setTelcommdns(rs.getString("telcommdns"));
				task.setSubPort(rs.getString("extendaccessnum"));
				task.setSn(rs.getString("sn"));
				task.setMsgfmt(rs.getString("msgfmt"));
				task.setLtcontent(rs.getString("ltcontent"));
				task.setDxcontent(rs.getString("dxcontent"));
				task.setChangeFlag(rs.getInt("changeflag"));
				task.setUnicomPaNum(rs.getString("unicom_num"));
				task.setMobilePaNum(rs.getString("mobile_num"));
				task.setTelcomPaNum(rs.getString("telecom_num"));
				task.setOperator(rs.getString("operator"));
				task.setCreatetime(rs.getTimestamp("createtime"));
				task.setCreateid(rs.getString("createid"));
				list.add(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				// Closing the statement also closes the ResultSet it produced.
				if(stmt != null) stmt.close();
				if(conn != null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		return list;
	}
	
	/**
	 * 根据id删除批量
	 */
	public boolean deleteListAuditTaskById(String taskIds){
		boolean b = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		// Example: "'a1', 'b2'" splits into "'a1'" and " 'b2'", which gives the placeholders "?,?"
		// and, after unquoteId, binds a1 and b2.
		String[] ids = taskIds == null ? new String[0] : taskIds.split(",");
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		String sql = "delete from sms_api_audit_task where id in ("+placeholders+")";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < ids.length; i++) {
				// JDBC parameter indexes start at 1, so id i goes to parameter i + 1.
				stmt.setString(i + 1, unquoteId(ids[i]));
			}
			int num = stmt.executeUpdate();
			// true only when at least one row was deleted; no match or any exception gives false.
			if(num > 0){
				b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			b = false;
		}finally {
			try {
				if(stmt != null) stmt.close();
				if(conn != null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			} 
		}
		return b;
	}
	
	/**
	 * Trims the id, then removes one pair of single quotes only if both ends carry one: "'x'"
	 * becomes x, "''" becomes empty, and "'x" or a lone "'" stay as they are.
	 */
	private static String unquoteId(String id) {
		String value = id.trim();
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}
	
	/**
	 * 从mongo中查询待审核的任务
	 * @throws Exception 
	 */
	public List<AuditApiTask> getListAuditTaskMongo(int status) throws Exception {
		DBObject dbo = new BasicDBObject();
		// STATUS is matched as a string, so the int status is converted first, e.g. 1 becomes "1".
		dbo.put("STATUS", String.valueOf(status));
		List<AuditApiTask> taskList = new ArrayList<AuditApiTask>();
		// Passes the same LIMIT that the SQL query uses.
		List<DBObject> list = HlMongoDBManager.getInstance().find("sms_api_audit_task", dbo,LIMIT);
		
		if(list != null && list.size() > 0){
			for(int i=0; i < list.size(); i++){
				AuditApiTask task = new AuditApiTask();
				DBObject rs = list.get(i);
				
				task.setTaskId((String) rs.get("ID"));
				task.setSpId((String) rs.get("SP_ID"));
				task.setContent((String) rs.get("CONTENT"));
				// Numeric fields are read as strings and parsed; a missing or non-numeric value
				// throws NumberFormatException, and a value that is not a String throws
				// ClassCastException, which abandons the whole list and goes to the caller.
				task.setTotal(Integer.valueOf((String) rs.get("TOTAL")));
				task.setAllnumber(Integer.valueOf((String) rs.get("ALLNUMBER")));
				task.setUnicomnumber(Integer.valueOf((String) rs.get("UNICOMNUMBER")));
				task.setMobilenumber(Integer.valueOf((String) rs.get("MOBILENUMBER")));
				task.setTelecomnumber(Integer.valueOf((String) rs.get("TELECOMNUMBER")));
				task.setTaskType(Integer.valueOf((String) rs.get("TASK_TYPE")));
				task.setSendType(Integer.valueOf((String) rs.get("SEND_TYPE")));
				
				task.setUnicommdns((String) rs.get("UNICOMMDNS"));
				task.setMobilemdns((String) rs.get("MOBILEMDNS"));
				task.setTelcommdns((String) rs.get("TELCOMMDNS"));
				task.setSubPort((String) rs.get("EXTENDACCESSNUM"));
				task.setSn((String) rs.get("SN"));
				task.setMsgfmt((String) rs.get("MSGFMT"));
				task.setLtcontent((String)rs.get("LTCONTENT"));
				task.setDxcontent((String)rs.get("DXCONTENT"));
				
				// The Mongo path has no sms_sp_info join, so the per-operator numbers are set to
				// empty strings.
				task.setUnicomPaNum("");
				task.setMobilePaNum("");
				task.setTelcomPaNum("");
				
				task.setOperator((String) rs.get("OPERATOR"));
				task.setCreateid((String) rs.get("CREATEID"));
				
				// Keeps the document's _id so that deleteAuditTaskMongo can later remove exactly
				// this document.
				task.set_id(rs.get("_id"));
              
				taskList.add(task);
			}
		}
		
		return taskList;
	}
	
	/**
	 *删除mongo中已经审核过的任务 
	 */
	public static void deleteAuditTaskMongo(Object _id){
		HlMongoDBManager manager = HlMongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		// The filter matches only on _id, so at most the one document that carries that id is
		// targeted.
		obj1.put("_id", _id);
		manager.delete("sms_api_audit_task", obj1);
	}
	
	
}
