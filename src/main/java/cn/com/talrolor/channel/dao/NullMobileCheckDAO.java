/*
 * Stores empty-number check summaries in sms_null_mobile_check_summary, keyed by SPID, SUPPLIER,
 * MONITORTIME and SUMMARYTYPE. checkRepeat returns the id of a matching row or 0, updateData adds
 * counts to the row with a given id, and insertData writes a new row. Each method opens its own
 * DbUtil connection and releases it through the inherited closeDbConnection in finally. A missing
 * or empty SUCCESS or FAIL counts as 0.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *      空号检测汇总存库
 * </p>
 *
 */
public class NullMobileCheckDAO extends BaseDAO {

	private final Logger logger = LoggerFactory.getLogger(NullMobileCheckDAO.class);
	
	/**
	 * No bind definitions are installed here.
	 */
	@Override
	public void init() throws SQLException {

	}

	public boolean insertData(Map<String, String> nullMobileMap) {
		Connection conn = null;
		PreparedStatement preparedStatement = null;
		
		String spId = nullMobileMap.get("SPID");
		String supplier = nullMobileMap.get("SUPPLIER");
		String success = nullMobileMap.get("SUCCESS");
		String fail = nullMobileMap.get("FAIL");
		String monitorTime = nullMobileMap.get("MONITORTIME");
		String summaryType= nullMobileMap.get("SUMMARYTYPE");

		// The six placeholders are bound in column order: spId, supplier, success, fail,
		// monitorTime, summary_type.
		String sql = "insert into sms_null_mobile_check_summary (spId, supplier, success, fail, monitorTime, summary_type) values (?,?,?,?,?,?) ";
		
		try {
			conn = DbUtil.getConnection();
			if (conn != null) {
				preparedStatement = conn.prepareStatement(sql);
				preparedStatement.setString(1, spId);
				preparedStatement.setString(2, supplier);
				// A non-numeric count throws NumberFormatException inside the try, so it is logged
				// and the method returns false.
				preparedStatement.setInt(3, StringUtils.isNotEmpty(success) ? Integer.parseInt(success) : 0);
				preparedStatement.setInt(4, StringUtils.isNotEmpty(fail) ? Integer.parseInt(fail) : 0);
				preparedStatement.setString(5, monitorTime);
				preparedStatement.setString(6, summaryType);
				int count = preparedStatement.executeUpdate();
				// true only when at least one row was inserted; a null connection, zero rows or an
				// exception all return false.
				if (count != 0) {
					return true;
				}
				logger.error("insertData effect rows:0, sql:" + sql + ",params:" + nullMobileMap);
			} else {
				logger.error("insertData error, conn is null");
			}
		} catch (Exception e) {
			logger.error("insertData error, sql:" + sql + ",params:" + nullMobileMap + "," + e.getMessage(), e);
		} finally {
			closeDbConnection(conn, preparedStatement);
		}
		return false;
	}

	public int checkRepeat(Map<String, String> record) {
		Connection conn = null;
		PreparedStatement preparedStatement = null;

		String spId = record.get("SPID");
		String supplier = record.get("SUPPLIER");
		String monitorTime = record.get("MONITORTIME");
		String summaryType = record.get("SUMMARYTYPE");

		try {
			conn = DbUtil.getConnection();
			if (conn != null) {

				String sql = "select id from sms_null_mobile_check_summary where spId=? and supplier=? and monitorTime=? and summary_type = ?";
				// limit 1 makes the result the first matching id; the loop returns on its first
				// row.
				sql += " limit 1";
				preparedStatement = conn.prepareStatement(sql);
				preparedStatement.setString(1, spId);
				preparedStatement.setString(2, supplier);
				preparedStatement.setString(3, monitorTime);
				preparedStatement.setString(4, summaryType);
				ResultSet resultSet = preparedStatement.executeQuery();

				while (resultSet.next()) {
					return resultSet.getInt(1);
				}
			} else {
				logger.error("checkRepeat error, conn is null");
			}
		} catch (Exception e) {
			logger.error("checkRepeat error:" + e.getMessage(), e);
		} finally {
			closeDbConnection(conn, preparedStatement);
		}
		// 0 means no match, but it is also returned when the connection is null or the query
		// fails.
		return 0;
	}

	public boolean updateData(Map<String, String> record, int id) {
		Connection conn = null;
		PreparedStatement preparedStatement = null;

		//　处理成功
		String success = record.get("SUCCESS");
		// This parse runs outside the try, so a non-numeric SUCCESS or FAIL throws to the caller
		// instead of returning false.
		int successInt = StringUtils.isNotEmpty(success) ? Integer.parseInt(success) : 0;
		//　处理失败
		String fail = record.get("FAIL");
		int failInt = StringUtils.isNotEmpty(fail) ? Integer.parseInt(fail) : 0;

		try {

			conn = DbUtil.getConnection();
			if (conn != null) {

				// IFNULL treats a null column as 0, so the counts are added, not overwritten.
				String sql = "update sms_null_mobile_check_summary set success=(IFNULL(success,0)+?),fail=(IFNULL(fail,0)+?) where id = ?";
				preparedStatement = conn.prepareStatement(sql);
				preparedStatement.setInt(1, successInt);
				preparedStatement.setInt(2, failInt);
				preparedStatement.setInt(3, id);
				
				int count = preparedStatement.executeUpdate();
				if (count != 0){
					return true;
				}
				logger.error("updateData effect rows:0, sql:" + sql + ",params:" + record);
			} else {
				logger.error("updateData error, conn is null");
				return false;
			}
		} catch (Exception e) {
			logger.error("updateData error:" + e.getMessage(), e);
		} finally {
			closeDbConnection(conn, preparedStatement);
		}
		
		return false;
	}

}
