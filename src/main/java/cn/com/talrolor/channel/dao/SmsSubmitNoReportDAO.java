package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 未收到状态报告的提交记录(字段同 SMS_SUBMIT)，收到状态报告后删除
 */
public class SmsSubmitNoReportDAO extends SmsSubmitDAO {
	protected static Log logger = LogFactory.getLog(SmsSubmitNoReportDAO.class);

	/**
	 * STATUS is fixed at 0 and CREATE_TIME is set by the database. There are 16 placeholders, one
	 * for each column before STATUS.
	 */
	private static final String insertSqlCode = "INSERT INTO SMS_SUBMIT_NOREPORT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RES_RESULT, RES_DESC, RES_CONTENT, SEND_TIME,CHANNELID,SN,SIGN,OTYPE,PROVINCE,STATUS,CREATE_TIME ) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?, 0,sysdate())";

	private static final String deleteSqlCode = "delete from SMS_SUBMIT_NOREPORT where taskid=? and mdn=? and messageid=?";

	@Override
	public void init() throws SQLException {
		// The parent init runs first, so this table's SQL is the final value of insertSql,
		// whatever the parent assigned.
		super.init();
		super.insertSql = insertSqlCode;
	}

	/**
	 * 收到状态报告，删除对应提交记录，返回删除条数
	 */
	public int deleteSubmit(String mdn, String taskid, String messageid) {
		int result = 0;
		Connection conn = null;
		PreparedStatement deleteStatement = null;
		try {
			conn = DbUtil.getConnection();
			deleteStatement = conn.prepareStatement(deleteSqlCode);
			deleteStatement.setString(1, taskid);
			deleteStatement.setString(2, mdn);
			deleteStatement.setString(3, messageid);
			// All three keys must match. Returns 0 when no row matches or on error.
			result = deleteStatement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			DbUtil.closeDbConnection(deleteStatement, conn);
		}
		return result;
	}
}
