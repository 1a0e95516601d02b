/*
 * Supplies the inherited insertSql and defines fields with an UPDATE that adds six submit and
 * receipt counts to the SMS_SP_CHANNEL_SUMMARY row for one date, channel and SP.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSpChannelDAO extends BaseDAO {

	protected static Log logger = LogFactory.getLog(SmsSpChannelDAO.class);
	/**
	 * SMS_SP_CHANNEL_SUMMARY更新SQL的绑定变量的类型定义
	 */
	private static final BindDefine[] bindDefines = {
		//SMS_SP_CHANNEL_SUMMARY
		new BindDefine("SUBMIT_TOTAL", BindDefine.TYPE_LONG,10),
		new BindDefine("SUBMIT_SUCC", BindDefine.TYPE_LONG,10),
		new BindDefine("SUBMIT_FAIL", BindDefine.TYPE_LONG,10),
		new BindDefine("ARRIVE_TOTAL", BindDefine.TYPE_LONG,10),
		new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG,10),
		new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG,10),
		new BindDefine("STAT_TIME", BindDefine.TYPE_STRING,20),
		new BindDefine("CHANNELID", BindDefine.TYPE_LONG,10),
		new BindDefine("SPID", BindDefine.TYPE_LONG,10)
		};
	
	/**
	 * SMS_SP_CHANNEL_SUMMARY表统计数据更新SQL
	 */
	private static final String insertSqlCode ="UPDATE SMS_SP_CHANNEL_SUMMARY SET " + 
			"SUBMIT_TOTAL=SUBMIT_TOTAL+?, " + 
			"SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?, " + 
			"SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?, " + 
			"ARRIVE_TOTAL=COALESCE(ARRIVE_TOTAL,0)+?, " + 
			"ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?, " + 
			"ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+? " + 
			"WHERE STAT_TIME=? " + 
			"AND CHANNELID=? " + 
			"AND SPID=?" ;
	
	/**
	 * The bind list must keep the placeholder order: six counts, then STAT_TIME, CHANNELID and
	 * SPID. SUBMIT_TOTAL has no COALESCE, so where it is NULL the SQL sum stays NULL, while the
	 * other five counters start from 0.
	 */
	@Override
	public void init() throws SQLException {
		// 按插入的SQL语句初始化
		insertSql = insertSqlCode;
		// 按绑定变量初始化
		defines = bindDefines;
	}
	
	
}
