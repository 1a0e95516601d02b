/*
 * Loads every row of the alarm_channel_queue_size table into AlarmPaOverStock objects, one per
 * row, keyed by channel id as a string. getAllPaOverStockAlarms opens its own connection, reads
 * all rows and closes the statement and connection in finally, so callers hold no database state
 * between calls.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ChannelOverStockAlarmDAO extends BaseDAO {

	/**
	 * No setup is needed because the one query is a fixed string with no parameters.
	 */
	@Override
	public void init() throws SQLException {
	}

	private static final String selectSqlCode = "select id,channel_id,alarm_queue_size,alarm_object_type,alarm_interval_time,alarm_content from alarm_channel_queue_size";

	/**
	 * If the query fails partway, the exception is logged and the rows read so far are still
	 * returned, so the result may be empty or partial.
	 */
	public Map<String, AlarmPaOverStock> getAllPaOverStockAlarms() {
		Map<String, AlarmPaOverStock> res = new HashMap<String, AlarmPaOverStock>();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode);
			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				AlarmPaOverStock alarmPaOverStock = new AlarmPaOverStock();
				int channelId = rs.getInt("channel_id");
				alarmPaOverStock.setId(rs.getInt("id"));
				alarmPaOverStock.setChannelId(channelId);
				alarmPaOverStock.setAlarmQueueSize((rs.getInt("alarm_queue_size")));
				alarmPaOverStock.setAlarmObjectType((rs.getString("alarm_object_type")));
				alarmPaOverStock.setAlarmIntervalTime((rs.getInt("alarm_interval_time")));
				alarmPaOverStock.setAlarmContent((rs.getString("alarm_content")));
				// The key is the channel id as text, so two rows with the same channel_id leave
				// only the later one in the map.
				res.put(String.valueOf(channelId), alarmPaOverStock);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			// Each close is guarded by a null check because either object may never have been
			// created if getConnection or prepareStatement threw.
			try {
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
		return res;
	}

}
