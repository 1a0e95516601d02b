/*
 * Sets up the inherited fields for inserting delivery reports into SMS_ARRIVE_SOCKET, and reads
 * the SN, OTYPE and calling number stored for a task in SMS_SOCKET_SN.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SmsSocketApiArriveDAO extends BaseDAO {

	/**
	 * Holds one entry per placeholder of the insert SQL, in its column order: SPID, STAT, MDN,
	 * CALLMDN, SN, TYPE, RESULT, ARRIVE_TIME. Only MDN uses the phone-number type.
	 */
	private static final BindDefine[] bindDefines = {
			new BindDefine("SPID", BindDefine.TYPE_STRING, 20),
			new BindDefine("STAT", BindDefine.TYPE_STRING, 20),
			new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER, 21),
			new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 21),
			new BindDefine("SN", BindDefine.TYPE_STRING, 40),
			new BindDefine("TYPE", BindDefine.TYPE_STRING, 5),
			new BindDefine("RESULT", BindDefine.TYPE_STRING, 1),
			new BindDefine("ARRIVE_TIME", BindDefine.TYPE_STRING, 30) };
	
	/**
	 * SMS_ARRIVE_SOCKET插入SQL
	 */
	private static final String insertSqlCode ="INSERT INTO SMS_ARRIVE_SOCKET(SPID, STAT, MDN, CALLMDN,SN, TYPE, RESULT, ARRIVE_TIME) VALUES(?,?, ?, ?, ?, ?, ?, ?)";
	
	private static final String selectSqlCode = "select sn,otype,callmdn from SMS_SOCKET_SN where taskid=?";

	@Override
	public void init() throws SQLException {
		// 按插入的SQL语句初始化
		insertSql = insertSqlCode;
		// 按绑定变量初始化
		defines = bindDefines;
	}

	/**
	 * Uses only the first matching row and returns its values under the lower-case keys sn, otype
	 * and callmdn. JDBC column labels are case-insensitive, so the upper-case names read the
	 * lower-case columns. The map is empty when no row matches or the query fails.
	 */
	public  Map<String, String> getReportsFromMysql(String taskId){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		Map<String, String> map = new HashMap<String,String>();
		try {
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode);
			selectStatement.setString(1, taskId);
			ResultSet rs = selectStatement.executeQuery();
			if(rs.next()){
				String sn = rs.getString("SN");
				String otype = rs.getString("OTYPE");
				String callmdn = rs.getString("CALLMDN");
				map.put("sn", sn);
				map.put("otype", otype);
				map.put("callmdn", callmdn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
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
}
