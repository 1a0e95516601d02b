package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 未收到状态报告的提交记录，收到状态报告后删除
 */
public class SmsSubmitNoReportDAO extends BaseDAO {
	protected static Log logger = LogFactory.getLog(SmsSubmitNoReportDAO.class);

	private static final BindDefine[] this_defines = {
			new BindDefine("SPID", 1, 20),//SP_ID
			new BindDefine("TASKID", 1, 20),//TASKID
			new BindDefine("MDN", 3, 21),//MDN
			new BindDefine("CALLMDN", 1, 21),//CALLMDN
			new BindDefine("SIZES", 1, 5),//SIZES
			new BindDefine("NUM", 1, 5),//NUM
			new BindDefine("MESSAGEID", 1, 50),//MESSAGEID
			new BindDefine("RESULT", 1, 1),//RES_RESULT
			new BindDefine("DESC", 1, 20),//RES_DESC
			new BindDefine("CONTENT", 1, 2000),//RES_CONTENT
			new BindDefine("SEND_TIME", 1, 25),//SEND_TIME
			new BindDefine("CHANNELID", 1, 4),//CHANNELID
			new BindDefine("SN", 1, 50),//SN
			new BindDefine("SIGN", 1, 50),//SIGN
			new BindDefine("OTYPE", 1, 2),//OTYPE
			new BindDefine("PROVINCE", 1, 10),//PROVINCE
	};

	private static final String insertSqlCode = "INSERT INTO SMS_SUBMIT_NOREPORT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RES_RESULT, RES_DESC, RES_CONTENT, SEND_TIME,CHANNELID,SN,SIGN,OTYPE,PROVINCE,STATUS,CREATE_TIME ) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?, 0,sysdate())";

	private static final String deleteSqlCode = "delete from SMS_SUBMIT_NOREPORT where taskid=? and mdn=? and messageid=?";

	@Override
	public void init() throws SQLException {
		super.insertSql = insertSqlCode;
		super.defines = this_defines;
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
