/*
 * Adds submit and receipt counts to SMS_SEND_TASK rows, sets a task's status to 4, and reads a
 * task's SP and creation details. Each public method takes its own connection from DbUtil, runs
 * one prepared statement, and closes the statement and connection in a finally block, so calls
 * share no database state. Failures are caught inside the method: getTaskDetail then returns
 * whatever it had gathered, and the two update methods return false. Loading the class also builds
 * one pooled HttpClient, held in a static field.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSendTaskDAO extends BaseDAO {

	protected static Log logger = LogFactory.getLog(SmsSendTaskDAO.class);
	/**
	 * SMS_SEND_TASK表统计数据更新SQL的绑定变量的类型定义
	 */
	private static final BindDefine[] bindDefines = {
		//SMS_SEND_TASK
		new BindDefine("AS", BindDefine.TYPE_INTEGER,7),
		new BindDefine("AF", BindDefine.TYPE_INTEGER,7),
		new BindDefine("SS", BindDefine.TYPE_INTEGER,7),
		new BindDefine("SF", BindDefine.TYPE_INTEGER,5),
		new BindDefine("ID", BindDefine.TYPE_STRING,30)
	};
	
	/**
	 * 更新统计数据
	 */
	private static final String insertSqlCode ="UPDATE SMS_SEND_TASK SET arrive_succ=COALESCE(arrive_succ,0)+?,arrive_fail=COALESCE(arrive_fail,0)+?,succ=COALESCE(succ,0)+?,fail=COALESCE(fail,0)+? where id=? ";
	
	/**
	 * Built once in the static block below and shared by every instance of this class.
	 */
	private static HttpClient httpClient = null;
	
	static {
		// The pooled manager lets several threads share the one client. The total of 50
		// connections is tighter than the per-host limit of 100, so no host gets more than 50 at
		// once. Connecting waits up to 5000 ms and each read up to 10000 ms.
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager(); 
		HttpConnectionManagerParams managerParams = connectionManager.getParams(); 
	    //设置每个主机的最大连接数 
	    managerParams.setDefaultMaxConnectionsPerHost(100); 
	  //设置客户端最大并发连接数
	    managerParams.setMaxTotalConnections(50); 
	    //设置连接超时和读数据超时(单位：毫秒)
	    managerParams.setConnectionTimeout(5000);
	    managerParams.setSoTimeout(10000);
	    httpClient = new HttpClient(connectionManager);
	}
	
	/**
	 * The bind list order AS, AF, SS, SF, ID must match the placeholders arrive_succ, arrive_fail,
	 * succ, fail, id in the fixed UPDATE.
	 */
	@Override
	public void init() throws SQLException {
		// 按插入的SQL语句初始化
		insertSql = insertSqlCode;
		// 按绑定变量初始化
		defines = bindDefines;
	}

	
	/**
	 * Returns an empty map when no row matches or the lookup fails, so callers must expect missing
	 * keys rather than an exception.
	 */
	public  Map<String,String> getTaskDetail(String taskId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String,String> map = new LinkedHashMap<String,String>();
		try {
			conn = DbUtil.getConnection();
			// The LEFT JOIN keeps the task row even when no sms_sp_info row matches, and
			// return_fee_type is then null. CREATETIME comes back as a yyyy-mm-dd string.
			String sql = "SELECT s.SP_ID,s.CREATEID,DATE_FORMAT(s.CREATETIME,'%Y-%m-%d') CREATETIME,s.SEND_TYPE,sp.RETURN_FEE_TYPE "
					+ "   FROM sms_send_task s "
					+ " LEFT JOIN sms_sp_info sp ON s.SP_ID = sp.id WHERE  s.id = ?";
			stmt = conn.prepareStatement(sql);
			// A taskId that is null or not a whole number throws here and lands in the catch,
			// which yields an empty map.
			stmt.setLong(1, Long.valueOf(taskId));
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put("sp_id", rs.getString("SP_ID"));
				map.put("createid", rs.getString("CREATEID"));
				map.put("createtime", rs.getString("CREATETIME"));
				map.put("send_type", rs.getString("SEND_TYPE"));
				map.put("return_fee_type", rs.getString("RETURN_FEE_TYPE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * 更新统计数据
	 * @param record
	 * @return
	 */
	public  boolean updateTask(Map record) {
		boolean updated = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		ResultSet rs = null;
		String sql = "UPDATE SMS_SEND_TASK SET " ;
		StringBuffer sb = new StringBuffer();
		sb.append(sql);
		List<String> params = new ArrayList<String>();
		try {
			String taskId = (String) record.get("ID");
			String succ = (String) record.get("SS");
			String fail = (String) record.get("SF");
			String arrive_succ = (String) record.get("AS");			//回执数量成功
			String arrive_fail = (String) record.get("AF");			//回执数量失败
			// Only counts present in the record get a clause. Each value is added to params at the
			// same moment, so the placeholder order and the parameter order stay aligned.
			if (succ != null) {
				sb.append("succ=COALESCE(succ,0)+?,");
				params.add(succ);
			}
			if (fail != null) {
				sb.append("fail=COALESCE(fail,0)+?,");
				params.add(fail);
			}
			if (arrive_succ != null) {
				sb.append("arrive_succ=COALESCE(arrive_succ,0)+?,");
				params.add(arrive_succ);
			}
			if (arrive_fail != null) {
				sb.append("arrive_fail=COALESCE(arrive_fail,0)+?,");
				params.add(arrive_fail);
			}
			String setClauses = sb.toString();
			// Cuts the trailing comma left by the last clause. With SS="3" and AF="1" this gives
			// UPDATE SMS_SEND_TASK SET
			// succ=COALESCE(succ,0)+?,arrive_fail=COALESCE(arrive_fail,0)+? and params ["3","1"].
			// At least one count must be present, or the statement cannot run and false is
			// returned.
			setClauses = setClauses.substring(0,setClauses.length()-1);
			conn = DbUtil.getConnection();
			String fullSql=setClauses+" where id=?";
			params.add(taskId);
			selectStatement = conn.prepareStatement(fullSql);
			// Every value, the id included, is bound as a string, and JDBC indexes start at 1.
			for (int i = 0; i < params.size(); i++) {
				selectStatement.setString(i + 1, params.get(i));
			}
			int num = selectStatement.executeUpdate();
			// True only when the database reports at least one row for the id.
			if (num > 0) {
				updated = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			updated = false;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return updated;
	}

	/**
	 * 更新任务状态
	 * @param taskId
	 * @return
	 */
	public boolean updateTaskStatus(String taskId) {
		boolean updated = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "UPDATE SMS_SEND_TASK SET status=4 where id=?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, taskId);
			int num = stmt.executeUpdate();
			if (num > 0) {
				updated = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			updated = false;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return updated;
	}

	
}
