/*
 * Loads the enabled error-code alarm rules for channels, together with each channel's alarm phone
 * and email, as AlarmChannelErrcode objects. It also looks up reason and process mode for one
 * supplier and error code. Each method uses its own connection, and on failure each logs and
 * returns an empty or partly filled result, never null.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.AlarmChannelErrcode;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelErrcodeAlarmDao extends BaseDAO {

	@Override
	public void init() throws SQLException {
	}

	/**
	 * The left join keeps rules whose channel has no channel_alarm_config row, with phone and
	 * email null; a channel with several config rows gives one entry per row.
	 */
	private static final String SELECT_SQL = "select ac.id, ac.channelid, "
			+ "ac.errcode, ac.alarm_type, ac.alarm_content, ac.alarm_interval_time,"
			+ "ca.phone,ca.email"
			+ " from alarm_channel_errcode ac left join channel_alarm_config ca on ac.channelid=ca.channelid"
			+ " where ac.alarm_flag=1";

	public List<AlarmChannelErrcode> getAlarmChannelErrConfig() {
		List<AlarmChannelErrcode> res = new ArrayList<AlarmChannelErrcode>();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			// Without a connection the method returns an empty list at once; finally still runs
			// with null arguments.
			if(conn==null){
				logger.error("获取数据库连接失败");
				return res;
			}
			 
			selectStatement = conn.prepareStatement(SELECT_SQL);

			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				AlarmChannelErrcode entry = new AlarmChannelErrcode();
				entry.setErrcode(rs.getString("errcode"));
				entry.setAlarmContent(rs.getString("alarm_content"));
				// getInt gives 0 when the column is SQL NULL.
				entry.setChannelId(rs.getInt("channelid"));
				entry.setAlarmIntervalTime(rs.getInt("alarm_interval_time"));
				entry.setAlarmType(rs.getString("alarm_type"));
				entry.setEmail(rs.getString("email"));
				entry.setPhone(rs.getString("phone"));
				res.add(entry);
			}
		} catch (Exception e) {
			logger.error("获取通道告警配置异常:"+e.getMessage(), e);
		} finally {
			// This helper takes the statement first and the connection second, the opposite of
			// BaseDAO.closeDbConnection.
			DbUtil.closeDbConnection(selectStatement, conn);
		}
		return res;
	}

	private final static String SELECT_ERRCODE_SQL = "select reason, process_mode from sms_err_code where supplier = ? and errcode = ?";

	public Map<String, String> getErrcodeReason(String channelid, String errcode) {
		Map<String, String> retMap = new HashMap<String,String>();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(SELECT_ERRCODE_SQL);
			// The channel id is bound to the supplier column.
			selectStatement.setString(1, channelid);
			selectStatement.setString(2, errcode);
			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				// Keyed by reason, so rows with the same reason keep the last process_mode read;
				// no match gives an empty map.
				retMap.put(rs.getString("reason"), rs.getString("process_mode"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		}
		return retMap;
	}
}
