/*
 * Stores per-day submit and arrive counts for each channel and SP pair in SMS_SP_CHANNEL_SUMMARY.
 * init fills the inherited insertSql and defines fields with the INSERT statement and a matching
 * list of column bindings. checkRepeat opens its own DbUtil connection to look up a row with the
 * same three key columns a record would be inserted under.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SMS_SP_CHANNEL_SUMMARY 按通道和SP汇总的提交、送达统计保存工具类.
 */
public class SpSmsStatisticDAO extends BaseDAO {
	protected static Log logger = LogFactory.getLog(SpSmsStatisticDAO.class);
	/**
	 * One entry per inserted column, in the same order as the column list and placeholders of
	 * insertSqlCode, so adding a column means changing both together.
	 */
	private static final BindDefine[] this_defines = new BindDefine[] {
			new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
			new BindDefine("CHANNELID", BindDefine.TYPE_LONG, 5),
			new BindDefine("SPID", BindDefine.TYPE_LONG, 10),
			new BindDefine("SUBMIT_TOTAL", BindDefine.TYPE_LONG, 10),
			new BindDefine("SUBMIT_SUCC", BindDefine.TYPE_LONG, 10),
			new BindDefine("SUBMIT_FAIL", BindDefine.TYPE_LONG, 10),
			new BindDefine("ARRIVE_TOTAL", BindDefine.TYPE_LONG, 10),
			new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),
			new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10) };
	private static final String insertSqlCode = "INSERT INTO SMS_SP_CHANNEL_SUMMARY("
			+ "STAT_TIME,CHANNELID, SPID, SUBMIT_TOTAL, SUBMIT_SUCC, SUBMIT_FAIL, ARRIVE_TOTAL, ARRIVE_SUCC, ARRIVE_FAIL) "
			+ "VALUES(?,?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String selectSqlCode = "select SPID from SMS_SP_CHANNEL_SUMMARY where STAT_TIME=? and CHANNELID=? and SPID=?";

	/**
	 * Points the inherited insertSql and defines fields at this table's statement and binding
	 * list.
	 */
	@Override
	public void init() throws SQLException {
		this.insertSql = insertSqlCode;
		this.defines = this_defines;
	}

    /**
     * 插入前按 STAT_TIME、CHANNELID、SPID 判断记录是否已存在
     *
     * @param record
     * @return 不存在时返回 true
     */
    public boolean checkRepeat(Map record) {
        // Starts true, so a record missing any of STAT_TIME, CHANNELID or SPID is reported as new
        // without querying. Any exception, including a map value that is not a String, also leaves
        // the result true.
        boolean b = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String stat_time = (String) record.get("STAT_TIME");
            String  channelid = (String)  record.get("CHANNELID");
            String spid = (String)  record.get("SPID");
            if (null != stat_time &&  null != channelid&&null != spid) {
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(selectSqlCode);
                selectStatement.setString(1, stat_time);
                selectStatement.setString(2, channelid);
                selectStatement.setString(3, spid);
                ResultSet rs =
                        selectStatement.executeQuery();
                // Any returned row sets the result to false; the number of rows does not matter.
                while (rs.next()) {
                    b = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }finally {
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
        return b;

    }

}
