/*
 * Reads and updates SMS account alarm data, re-report tasks and arrival records through plain
 * JDBC. Each method opens its own connection from DbUtil, runs one statement, copies every row
 * into a map of strings and closes the statement and connection in a finally block, so calls share
 * no state beyond the logger. Most methods print SQLExceptions and return an empty list or a
 * failure code, while listReportFromDB lets them propagate to the caller.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReReportTaskDAO extends BaseDAO {
	private Logger logger = Logger.getLogger(ReReportTaskDAO.class);
	
	/**
	 * init is left empty, so unlike the insert DAOs in this package this class sets no insertSql
	 * or bind layout.
	 */
	@Override
	public void init() throws SQLException {
	}
	/**
	 * Returns one row per alarm configuration of the given active SP (status 1) whose alarm
	 * threshold is above its remaining balance, so an empty list means either no alert is due or a
	 * query error occurred. spId must be numeric: Integer.valueOf throws NumberFormatException,
	 * which is not caught here.
	 */
	public List<Map<String, String>> AlertMail(String spId) {
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String sql = "select ssi.id,ssi.sp_name,spc.leftover_num,saler.alarmnumber,saler.email,saler.mdn from "
				+ "sms_sp_charge spc, sms_sp_info ssi, sms_sp_alarm_info saler where "
				+ "ssi.status = 1 and ssi.id = saler.spid and ssi.id = spc.sp_id and "
				+ "saler.alarmnumber > spc.leftover_num and ssi.id = ?  ";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, Integer.valueOf(spId));
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				String spName = rs.getString(2);
				map.put("spName", spName);
				String leftNumber = String.valueOf(rs.getLong(3));
				map.put("leftNumber", leftNumber);
				String alertNumber = rs.getString(4);
				map.put("alertNumber", alertNumber);
				String email = rs.getString(5);
				map.put("email", email);
				String mdn = rs.getString(6);
				map.put("mdn", mdn);
				list.add(map);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
		
	}
	
	/**
	 * Lists every active SP that has both a charge row and an alarm row, without the threshold
	 * test that AlertMail applies, so the caller must compare leftNumber with alertNumber itself;
	 * each map also carries spId and scan_time.
	 */
	public List<Map<String, String>> AlertMailSpList() {
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String sql = "select ssi.id,ssi.sp_name,spc.leftover_num,saler.alarmnumber,saler.email,saler.mdn,scan_time from "
				+ "sms_sp_charge spc, sms_sp_info ssi, sms_sp_alarm_info saler where "
				+ "ssi.status = 1 and ssi.id = saler.spid and ssi.id = spc.sp_id  ";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				String spId = String.valueOf(rs.getLong(1));
				map.put("spId", spId);
				String spName = rs.getString(2);
				map.put("spName", spName);
				// getLong maps SQL NULL to 0, so an SP with no recorded balance shows leftNumber
				// "0" rather than null.
				String leftNumber = String.valueOf(rs.getLong(3));
				map.put("leftNumber", leftNumber);
				String alertNumber = rs.getString(4);
				map.put("alertNumber", alertNumber);
				String email = rs.getString(5);
				map.put("email", email);
				String mdn = rs.getString(6);
				map.put("mdn", mdn);
				String scan_time = rs.getString(7);
				map.put("scan_time", scan_time);
				list.add(map);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
		
	}
	
	
	/**
	 * Loads every re-report task whose status is 1, copying each column as a string under its own
	 * column name; updateReReportTask is the method here that changes a task's status.
	 */
	public List<Map<String, String>> getReReportTask() {
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String sql = "select id,taskid,res_content,mdn,sp_id,starttime,endtime,stat_desc,sign,source,status,allnumber from sms_rereport_task  where status = 1 ";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", rs.getString(1));
				map.put("taskid", rs.getString(2));
				map.put("res_content", rs.getString(3));
				map.put("mdn", rs.getString(4));
				map.put("sp_id", rs.getString(5));
				map.put("starttime", rs.getString(6));
				map.put("endtime", rs.getString(7));
				map.put("stat_desc", rs.getString(8));
				map.put("sign", rs.getString(9));
				map.put("source", rs.getString(10));
				map.put("status", rs.getString(11));
				map.put("allnumber", rs.getString(12));
				list.add(map);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
		
	}
	
	/**
	 * Builds a filtered, paged query over sms_arrive. Each non-empty entry in param adds one " and
	 * ..." clause with a placeholder and appends its value to args in the same order, so
	 * placeholder n is bound to args.get(n-1). Unlike the other reads here, SQLExceptions
	 * propagate to the caller.
	 */
	public List<Map<String, String>> listReportFromDB(Map<String, String> param,int pageSize, int currentPage) throws SQLException{
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// values bound to the placeholders, in order
		List<String> args = new ArrayList<String>();
		StringBuilder sql=new StringBuilder();
		// The constant 1=1 lets every optional filter start with " and", whether or not a filter
		// came before it.
		sql.append("select id,taskid,mdn,sp_id,result,callmdn,stat_desc,arrive_time,sizes,num,sn from sms_arrive where 1=1 ");
		String taskid=param.get("taskid");
		if(taskid!=null && !"".equals(taskid)){
			sql.append(" and taskid =");
			sql.append("?");
			args.add(taskid);
		}
		String res_content=param.get("res_content");
		if(res_content!=null && !"".equals(res_content)){
			sql.append(" and res_content like ?");
			// Wrapping the value in % makes this a substring match; for example, res_content "abc"
			// binds "%abc%".
			args.add("%" + res_content + "%");
		}
		String mdn=param.get("mdn");
		if(mdn!=null && !"".equals(mdn)){
			sql.append(" and mdn=");
			sql.append("?");
			args.add(mdn);
		}
		String sp_id=param.get("sp_id");
		if(sp_id!=null && !"".equals(sp_id)){
			sql.append(" and sp_id=");
			sql.append("?");
			args.add(sp_id);
		}
		String starttime=param.get("starttime");
		if(starttime!=null && !"".equals(starttime)){
			// starttime must match the %Y-%m-%d %H:%i:%s pattern; a value that does not match
			// makes MySQL's str_to_date return NULL, and the filter then matches no rows.
			sql.append(" and create_time>=str_to_date(");
			sql.append("?");
			args.add(starttime);
			sql.append(",'%Y-%m-%d %H:%i:%s') ");
		}
		String endtime=param.get("endtime");
		if(endtime!=null && !"".equals(endtime)){
			// The upper bound is exclusive and lies 5 seconds past endtime, so an endtime ending
			// in 12:00:00 keeps rows created up to 12:00:04.
			sql.append(" and create_time<DATE_ADD(str_to_date(");
			sql.append("?");
			args.add(endtime + " ");
			sql.append(",'%Y-%m-%d %H:%i:%s'),INTERVAL 5 SECOND) ");
		}
		String stat_desc=param.get("stat_desc");
		if(stat_desc!=null && !"".equals(stat_desc)){
			sql.append(" and stat_desc= ");
			sql.append("?");
			args.add(stat_desc);
		}
		String sign=param.get("sign");
		if(sign!=null && !"".equals(sign)){
			sql.append(" and sign= ");
			sql.append("?");
			args.add(sign);
		}
		String source=param.get("source");
		if(source!=null && !"".equals(source)){
			sql.append(" and source= ");
			sql.append("?");
			args.add(source);
		}
		
		// MySQL reads LIMIT a,b as offset a and count b, so currentPage is used as a row offset,
		// not a page number: currentPage 20 with pageSize 10 returns the 21st to 30th rows by id.
		// Both ints are appended as text rather than bound.
		sql.append(" order by id");
		sql.append(" limit ");
		sql.append(currentPage);
		sql.append(",");
		sql.append(pageSize);
		try {
			conn = DbUtil.getConnection();
			// The logged text shows the ? placeholders, not the bound values.
			logger.info("listReportFromDB:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < args.size(); i++) {
				stmt.setString(i + 1, args.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				// Result keys are upper case here, unlike the lower-case keys of getReReportTask.
				map.put("ID", rs.getString(1));
				map.put("TASKID", rs.getString(2));
				map.put("MDN", rs.getString(3));
				map.put("SPID", rs.getString(4));
				map.put("RESULT", rs.getString(5));
				map.put("CALLMDN", rs.getString(6));
				map.put("STAT_DESC", rs.getString(7));
				map.put("ARRIVE_TIME", rs.getString(8));
				map.put("SIZES", rs.getString(9));
				map.put("NUM", rs.getString(10));
				// A null SN becomes an empty string; the other columns stay null when the database
				// value is null.
				map.put("SN", rs.getString(11)==null?"":rs.getString(11));
				list.add(map);
			}
			
		} finally {
			try {
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * Sets the status of the task with the given numeric id. It returns 1 whenever no SQLException
	 * occurs, even if no row matched, and returns 0 only on SQLException; a non-numeric id throws
	 * NumberFormatException to the caller.
	 */
	public int updateReReportTask( String id,int status) {
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "update  sms_rereport_task set status = ? where id =?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			stmt.setInt(2, Integer.valueOf(id));
			stmt.execute();
			
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}finally {
			try {
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return 1;
		
	}
}
