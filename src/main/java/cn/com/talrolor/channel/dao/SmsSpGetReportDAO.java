/*
 * Gives the base class, through init, three field definitions and a fixed three-placeholder INSERT
 * into sms_api_report_count.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSpGetReportDAO extends BaseDAO {
    protected static Log logger = LogFactory.getLog(SmsSpGetReportDAO.class);
    private static final BindDefine [] BIND_DEFINES = {
        new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
        new BindDefine("SPID", BindDefine.TYPE_STRING, 20),
        new BindDefine("REPORT_NUM", BindDefine.TYPE_LONG, 10)
     };
    /**
     * The placeholders follow the BIND_DEFINES order: STAT_TIME, SPID, REPORT_NUM.
     */
    private static final String insertSqlCode = "INSERT INTO sms_api_report_count(STAT_TIME, SPID, REPORT_NUM) VALUES(?,?, ?)";
    
	@Override
	public void init() throws SQLException {
		insertSql = insertSqlCode;
		defines = BIND_DEFINES;
	}
}
