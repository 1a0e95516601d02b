/*
 * Keeps one sms_sp_sign_summary row per date, SP, channel, OTYPE and sign, holding submit and
 * receipt counters. checkRepeat finds an existing row's id, first through the Redis cache in
 * JedisUtil and then in the database. update adds counts to the row with a given id, and insert
 * creates a new row. All three read the same map of string values and prefix a six-character
 * STAT_TIME with "20" so it fits the '%Y%m%d' pattern. They act only when STAT_TIME and SPID are
 * present, and each opens and closes its own connection.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSignSummaryDAO extends BaseDAO {

	protected static Log logger = LogFactory.getLog(SmsSignSummaryDAO.class);
	/**
	 * SMS_SP_SIGN_SUMMARY表汇总统计入库SQL的绑定变量的类型定义
	 */
	private static final BindDefine[] bindDefines = {
			// SMS_SP_SIGN_SUMMARY
			new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
			new BindDefine("SPID", BindDefine.TYPE_LONG, 10),
			new BindDefine("CHANNELID", BindDefine.TYPE_LONG, 10),
			new BindDefine("OTYPE", BindDefine.TYPE_LONG, 10),
			new BindDefine("SIGN", BindDefine.TYPE_STRING, 100),
			new BindDefine("SUCC", BindDefine.TYPE_LONG, 10),
			new BindDefine("FAIL", BindDefine.TYPE_LONG, 10),
			new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),
			new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10) };

	/**
	 * 查询汇总记录id的SQL
	 */
	private static final String selectSqlCode = "select id from sms_sp_sign_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and CHANNELID=? and OTYPE=? and SIGN=?";

	/**
	 * Only the bind list is set here; insert and update build their SQL on each call.
	 */
	@Override
	public void init() throws SQLException {
		// 按绑定变量初始化
		defines = bindDefines;
	}

	/**
	 * 判断记录是否存在，存在则返回记录id，否则返回null
	 * @param record
	 * @return
	 */
	public String checkRepeat(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			// Six characters become eight for '%Y%m%d', and eight-character values pass through
			// unchanged. The cache key uses the prefixed form, so both inputs share one key.
			if (stat_time != null && stat_time.length() == 6) {
				stat_time = "20" + stat_time;
			}
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String otype = (String) record.get("OTYPE");
			String sign = (String) record.get("SIGN");
			// The cache key joins the five parts with underscores, and a missing channel, OTYPE or
			// sign appears in it as the text "null". In the query those parts bind as NULL, and
			// col=NULL is never true, so such records never match a database row.
			if (stat_time != null && spid != null) {
				//查询缓存是否有记录
				String value = JedisUtil.get(spid+"_"+channelid+"_"+otype+"_"+sign+"_"+stat_time);
				//没有值则往库里查询
				if(value==null||"".equals(value)){
					conn = DbUtil.getConnection();
					selectStatement = conn.prepareStatement(selectSqlCode);
					selectStatement.setString(1, stat_time);
					selectStatement.setString(2, spid);
					selectStatement.setString(3, channelid);
					selectStatement.setString(4, otype);
					selectStatement.setString(5, sign);
					ResultSet rs = selectStatement.executeQuery();
					// A found id is cached for 86400 seconds (24*60*60) under the same key, so
					// later lookups that day skip the database. When no row exists, nothing is
					// cached and null is returned.
					if (rs.next()) {
						String id = rs.getString("id");
						//缓存一天
						JedisUtil.setex(spid+"_"+channelid+"_"+otype+"_"+sign+"_"+stat_time, id, 24*60*60);
						return id;
					}
				}else{
					return value;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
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
		// Reached when STAT_TIME or SPID is missing, no row was found, or an error was caught.
		return null;
	}
	
	/**
	 * 插入记录
	 * @param record
	 * @return
	 */
	public boolean insert(Map record) {
		boolean inserted = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String otype = (String) record.get("OTYPE");
			String sign = (String) record.get("SIGN");
			String succ = (String) record.get("SUCC");
			String fail = (String) record.get("FAIL");
			String arrive_succ = (String) record.get("ARRIVE_SUCC");
			String arrive_fail = (String) record.get("ARRIVE_FAIL");
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();
				// Columns and placeholders are built in two passes with the same non-empty checks,
				// so the nth optional column lines up with the nth optional value. SUCC goes into
				// SUBMIT_SUCC and FAIL into SUBMIT_FAIL.
				sb.append("INSERT INTO sms_sp_sign_summary(STAT_TIME, SPID,CHANNELID,OTYPE,SIGN");
				if (succ != null && !"".equals(succ)) {
					sb.append(",SUBMIT_SUCC");
				}
				if (fail != null && !"".equals(fail)) {
					sb.append(",SUBMIT_FAIL");
				}
				if (arrive_succ != null && !"".equals(arrive_succ)) {
					sb.append(",ARRIVE_SUCC");
				}
				if (arrive_fail != null && !"".equals(arrive_fail)) {
					sb.append(",ARRIVE_FAIL");
				}
				sb.append(") values(");
				if (stat_time != null && stat_time.length() == 6) {
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				sb.append(",?");
				params.add(spid);
				sb.append(",?");
				params.add(channelid);
				sb.append(",?");
				params.add(otype);
				sb.append(",?");
				params.add(sign);
				if (succ != null && !"".equals(succ)) {
					sb.append(",?");
					params.add(succ);
				}
				if (fail != null && !"".equals(fail)) {
					sb.append(",?");
					params.add(fail);
				}
				if (arrive_succ != null && !"".equals(arrive_succ)) {
					sb.append(",?");
					params.add(arrive_succ);
				}
				if (arrive_fail != null && !"".equals(arrive_fail)) {
					sb.append(",?");
					params.add(arrive_fail);
				}
				// With only SUCC="5" and ARRIVE_FAIL="2", this yields INSERT INTO
				// sms_sp_sign_summary(STAT_TIME,
				// SPID,CHANNELID,OTYPE,SIGN,SUBMIT_SUCC,ARRIVE_FAIL)
				// values(str_to_date(?,'%Y%m%d'),?,?,?,?,?,?) with seven string parameters.
				sb.append(")");
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				for (int i = 0; i < params.size(); i++) {
					selectStatement.setString(i + 1, params.get(i));
				}
				selectStatement.execute();
				inserted = true;
			}
		} catch (Exception e) {
			// Any failure, including a cast error from a non-string value, is only logged and
			// reported as false.
			inserted = false;
			logger.error(e);
		} finally {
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
		return inserted;
	}

	/**
	 * 更新统计数据
	 * @param record
	 * @param id
	 * @return
	 */
	public boolean update(Map record,String id) {
		boolean updated = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String otype = (String) record.get("OTYPE");
			String sign = (String) record.get("SIGN");
			String succ = (String) record.get("SUCC");
			String fail = (String) record.get("FAIL");
			String arrive_succ = (String) record.get("ARRIVE_SUCC");
			String arrive_fail = (String) record.get("ARRIVE_FAIL");
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();
				// Setting SPID to its own value first keeps the SET list non-empty, so every
				// optional counter clause can begin with a comma.
				sb.append("UPDATE sms_sp_sign_summary set SPID=?");
				params.add(spid);
				if (succ != null && !"".equals(succ)) {
					// Each counter grows by the given amount, and a NULL column counts as 0;
					// SUBMIT_SUCC 10 plus SUCC="5" gives 15.
					sb.append(",SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?");
					params.add(succ);
				}
				if (fail != null && !"".equals(fail)) {
					sb.append(",SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?");
					params.add(fail);
				}
				if (arrive_succ != null && !"".equals(arrive_succ)) {
					sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?");
					params.add(arrive_succ);
				}
				if (arrive_fail != null && !"".equals(arrive_fail)) {
					sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?");
					params.add(arrive_fail);
				}			
				// Params follow the placeholder order: SPID, the counters present, id, then
				// STAT_TIME. A row whose date differs is left unchanged, and updated only shows
				// that no exception occurred, not how many rows changed.
				sb.append(" where id=?");
				params.add(id);
				sb.append(" and STAT_TIME=");
				if (stat_time != null && stat_time.length() == 6) {
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				String updateSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(updateSqlCode);
				for (int i = 0; i < params.size(); i++) {
					selectStatement.setString(i + 1, params.get(i));
				}
				selectStatement.execute();
				updated = true;
			}
		} catch (Exception e) {
			updated = false;
			e.printStackTrace();
			logger.error(e);
		} finally {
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
		return updated;
	}

	
}
