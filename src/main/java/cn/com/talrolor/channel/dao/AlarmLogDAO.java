package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes alarm log rows through BaseDAO and reads the configured SMS and mail alarm recipients.
 */
public class AlarmLogDAO extends BaseDAO{

	/**
	 * Entries follow the first four placeholders of insertSqlCode in order. ALARM_TIME has no
	 * entry.
	 */
	private static final BindDefine[] bindDefines = {
            new BindDefine("alarmType", BindDefine.TYPE_STRING, 1),//告警类型
            new BindDefine("alarmObjectType", BindDefine.TYPE_STRING, 1),//告警对象类型
            new BindDefine("alarmContent", BindDefine.TYPE_STRING, 2550),//告警内容
            new BindDefine("ALARM_OBJECT", BindDefine.TYPE_STRING, 3000)//告警对象
          };

	/**
	 * ALARM_TIME is filled with the database's current time by sysdate(), not bound.
	 */
	private static final String insertSqlCode = "INSERT INTO ALARM_LOG(ALARM_TYPE, ALARM_OBJECT_TYPE, ALARM_CONTENT, ALARM_OBJECT, ALARM_TIME) VALUES(?,?, ?, ?,sysdate())";

	private static final String selectSqlCode = "select  phone from alarm_sms";
	private static final String selectSqlCode1 = "select send_email,server_host,mail_password,subject,receive_email from alarm_email";
	/**
	 * 初始化Sql语句
	 * @see BaseDAO#init()
	 */
	@Override
	public void init() throws SQLException {
		insertSql = insertSqlCode;
		defines = bindDefines;
	}
	/**
	 * 系统预设短信告警接受手机号码
	 */
	public String getAlarmMdn(){
		// Returns the phones joined with a trailing comma, e.g. two rows give "a,b,". Returns an
		// empty string when there are no rows or the query fails, and null when no connection is
		// obtained.
		StringBuffer sb = new StringBuffer();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				return null;
			}
			selectStatement = conn.prepareStatement(
					selectSqlCode);
			ResultSet rs = selectStatement.executeQuery();
			while(rs.next()){
				sb.append(rs.getString(1));
				sb.append(",");
			}

		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("查询系统预设告警接受手机号异常:")
							.append(e.getMessage()).toString(),
					e);
		} finally {
			DbUtil.closeDbConnection(selectStatement, conn);
		}
		return sb.toString();
	}

	/**
	 * 系统预设邮件告警接受告警邮箱
	 */
	public List<Map<String,String>> getAlarmEmail(){
		// One map per alarm_email row, keyed by column name. The list is empty when there are no
		// rows or the query fails, and null when no connection is obtained.
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				return null;
			}
			selectStatement = conn.prepareStatement(
					selectSqlCode1);
			ResultSet rs = selectStatement.executeQuery();
			while(rs.next()){
				Map<String,String> map = new HashMap<String,String>();
				map.put("send_email", rs.getString(1));
				map.put("server_host", rs.getString(2));
				map.put("mail_password", rs.getString(3));
				map.put("subject", rs.getString(4));
				map.put("receive_email", rs.getString(5));
				list.add(map);
			}

		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("查询系统预设邮箱异常:")
							.append(e.getMessage()).toString(),
					e);
		} finally {
			DbUtil.closeDbConnection(selectStatement, conn);
		}
		return list;
	}
	
	/**
	 * Returns true only when at least one sms_send_channel_info row was updated. Errors return
	 * false.
	 */
	public boolean updateChannelStatus(String colName, String channelId,
			String status) {

		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "update sms_send_channel_info set " + colName + "=? where id=?";
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setString(1, status);
			selectStatement.setString(2, channelId);
			return (selectStatement.executeUpdate()>0);
		}catch (Exception e) {
			logger.error("updateChannelStatus error:"
					+ e.getMessage(), e);
			return false;
		}finally {
			DbUtil.closeDbConnection(selectStatement, conn);
		}
	}
}
