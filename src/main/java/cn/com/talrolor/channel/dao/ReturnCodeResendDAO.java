package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 通道返回码重发配置(sms_return_code_resend)及重发内容查询
 */
public class ReturnCodeResendDAO {
	private static Logger logger = Logger.getLogger(ReturnCodeResendDAO.class);

	/**
	 * key：通道ID，value：<key:错误码，value：重发通道ID>
	 */
	public Map<String, Map<String, String>> getReturnCodeConfig() {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select channel_id,errcode,resend_channel_id from sms_return_code_resend");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String channelId = rs.getString(1);
				// Groups rows by channel. A repeated channel and errcode pair keeps the last row
				// read.
				Map<String, String> codeMap = map.get(channelId);
				if (codeMap == null) {
					codeMap = new HashMap<String, String>();
					map.put(channelId, codeMap);
				}
				codeMap.put(rs.getString(2), rs.getString(3));
			}
		} catch (Exception e) {
			// On error, whatever was loaded before the failure is returned.
			logger.error("getReturnCodeConfig:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return map;
	}

	/**
	 * key：通道ID，value：最多换通道数
	 */
	public Map<String, String> getChannelAccessNum() {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// Takes the largest access_num per channel. Rows with a NULL access_num are ignored,
			// so a channel with none has no entry.
			stmt = conn.prepareStatement("select channel_id,max(access_num) from sms_return_code_resend where access_num is not null group by channel_id");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// The value is the number in text form; callers parse it.
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			logger.error("getChannelAccessNum:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return map;
	}

	/**
	 * 从SMS_SUBMIT取短信内容
	 */
	public String getSubmitContent(String taskId, String mdn) {
		String content = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// limit 1 with no order: if several rows share taskid and mdn, which content is
			// returned is not fixed.
			stmt = conn.prepareStatement("select RES_CONTENT from SMS_SUBMIT where taskid=? and mdn=? limit 1");
			stmt.setString(1, taskId);
			stmt.setString(2, mdn);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				content = rs.getString(1);
			}
		} catch (Exception e) {
			logger.error(taskId + "_" + mdn + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		// null when no row matches or on error.
		return content;
	}

	/**
	 * 按任务取短信内容
	 */
	public String getTaskContent(String taskId) {
		String content = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select content from sms_send_task where id=?");
			stmt.setString(1, taskId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				content = rs.getString(1);
			}
		} catch (Exception e) {
			logger.error(taskId + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		// null when the task is not found or on error.
		return content;
	}
}
