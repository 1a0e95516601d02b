/*
 * Reads the enabled arrival-alarm settings from alarm_pa_report into one map of column values for
 * each channel_id, and lists the channels with status 1 as id and name maps. init sets nothing;
 * both query methods open, use and close their own connection and do not use BaseDAO's insert
 * statement. On failure each method logs and returns what it has collected so far, never null.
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

public class ChannelArriveAlarmDAO extends BaseDAO {
	
	@Override
	public void init() throws SQLException {
	}
	
	
	private final static String selectSqlCode = "select id,channel_id,report_succ_rate,submit_succ_rate,"
			+ "send_num_limit,alarm_type,alarm_num,alarm_content,alarm_interval_time,data_scan_time,"
			+ "alarm_flag,delay_time,alarm_cycle from alarm_pa_report where alarm_flag=1";
	
	/**
	 * The ResultSet is not closed directly; closing selectStatement in finally closes it.
	 */
	@SuppressWarnings("resource")
	public Map<String,Map<String,String>> getAllChannelConfig() {
		Map<String,Map<String,String>> res = new HashMap<String,Map<String,String>>();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode);

			ResultSet rs = selectStatement.executeQuery();			
			while (rs.next()) {
				Map<String,String> map = new HashMap<String,String>();
				String channelId = rs.getString("channel_id");
				map.put("id", rs.getString("id"));
				map.put("channel_id", channelId);
				map.put("report_succ_rate", rs.getString("report_succ_rate"));
				map.put("submit_succ_rate", rs.getString("submit_succ_rate"));
				map.put("send_num_limit", rs.getString("send_num_limit"));
				map.put("alarm_type", rs.getString("alarm_type"));
				map.put("alarm_num", rs.getString("alarm_num"));
				map.put("alarm_content", rs.getString("alarm_content"));
				map.put("alarm_interval_time", rs.getString("alarm_interval_time"));
				map.put("data_scan_time", rs.getString("data_scan_time"));
				map.put("alarm_flag", rs.getString("alarm_flag"));
				map.put("delay_time", rs.getString("delay_time"));
				map.put("alarm_cycle", rs.getString("alarm_cycle"));
				
				// Keyed by channel_id: if two flagged rows share a channel, the one read later
				// replaces the earlier, and the query has no ORDER BY, so which one is kept is not
				// fixed.
				res.put(channelId, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return res;
	}
	
	/**
	 * One map per active channel, in the order the database returns the rows.
	 */
	public List<Map<String,String>> getAllChannelList() {
		List<Map<String,String>> res = new ArrayList<Map<String,String>>();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			
			String sql = "select id,channel_name from sms_send_channel_info "
					+ "where status = 1";
			selectStatement = conn.prepareStatement(sql);
			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				Map<String,String> map = new HashMap<String, String>();
				map.put("id", rs.getString("id"));
				map.put("channel_name", rs.getString("channel_name"));
				res.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if (selectStatement != null)
					selectStatement.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return res;
	}
}
