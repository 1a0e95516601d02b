/*
 * Gives the base class, through init, a fixed INSERT into SMS_STAT_SP_DAY_NUM and the nine field
 * definitions that name its values.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSpSendNumDAO extends BaseDAO {
    protected static Log logger = LogFactory.getLog(SmsSpSendNumDAO.class);
    private static final BindDefine [] BIND_DEFINES = {
        new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
        new BindDefine("PA_ID", BindDefine.TYPE_LONG, 5),
        new BindDefine("SPID", BindDefine.TYPE_LONG, 10),
        new BindDefine("SUBMIT_TOTAL", BindDefine.TYPE_LONG, 10),
        new BindDefine("SUBMIT_SUCC", BindDefine.TYPE_LONG, 10),
        new BindDefine("SUBMIT_FAIL", BindDefine.TYPE_LONG, 10),
        new BindDefine("ARRIVE_TOTAL", BindDefine.TYPE_LONG, 10),
        new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),
        new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10)
     };
    /**
     * The nine columns and nine placeholders appear in the same order as the nine BIND_DEFINES
     * entries, with STAT_TIME first and ARRIVE_FAIL last.
     */
    private static final String insertSqlCode = "INSERT INTO SMS_STAT_SP_DAY_NUM(STAT_TIME,PA_ID, SPID, SUBMIT_TOTAL, SUBMIT_SUCC, SUBMIT_FAIL, ARRIVE_TOTAL, ARRIVE_SUCC, ARRIVE_FAIL) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?)";
    
	@Override
	public void init() throws SQLException {
		insertSql = insertSqlCode;
		defines = BIND_DEFINES;
	}
}
