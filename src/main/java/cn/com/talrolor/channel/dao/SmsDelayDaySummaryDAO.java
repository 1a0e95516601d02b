/*
 * Keeps daily delay statistics per SPID in table sms_sp_delay_day, using Redis through JedisUtil
 * as a short-lived cache. checkRepeatDelay finds the row id for a STAT_TIME/SPID pair, trying the
 * key "sdl_<spid>_<stat_time>" before the database, and returns "0" when no row is found.
 * insertDelay writes a new row holding only the counters present in the record. updateDelay adds
 * the record's counters to an existing row chosen by id and CREATETIME. Each method opens its own
 * connection, binds every value as a string, logs exceptions instead of throwing them, and
 * releases resources through closeConnection.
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsDelayDaySummaryDAO extends BaseDAO{
    protected static Log logger = LogFactory.getLog(SmsDelayDaySummaryDAO.class);
	
	/**
	 * Empty bind definitions; init hands them to the inherited defines field.
	 */
	private final static BindDefine[] this_defines = new BindDefine[] {};
	
	/**
	 * CREATETIME is compared with STAT_TIME parsed at day precision (%Y%m%d), together with SPID.
	 */
	private static final String selectSqlCode = "select id from sms_sp_delay_day where CREATETIME=str_to_date(?,'%Y%m%d') and SPID=?";

	@Override
	public void init() throws SQLException {
		defines = this_defines;
	}

	/**
	 * Returns the matching row id, or "0" when STAT_TIME or SPID is null or no row matches. A
	 * Redis hit skips the database, and a database hit is cached for 3600 seconds (60*60).
	 */
	public String checkRepeatDelay(Map record) {
		logger.info("checkRepeatDelay:"+record);
		String result="0";
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			// drop a trailing comma from the SPID value
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				// Only one comma is removed: "12," becomes "12", but "12,," becomes "12,".
				spid = spid.substring(0, spid.length() - 1);
			}

			if (stat_time!=null && spid!=null) {
				// The key uses the trimmed SPID, so "12," and "12" share one cache entry.
				String key = "sdl_"+spid+"_"+stat_time;
				String value = JedisUtil.get(key);
				// a cached id is used directly; an empty or "1" marker falls back to the database
				if(value!=null&&(!"".equals(value))&&(!"1".equals(value))) {
					result = value;
				} else {
					conn = DbUtil.getConnection();
					selectStatement = conn.prepareStatement(selectSqlCode);
					selectStatement.setString(1,stat_time);
					selectStatement.setString(2, spid);
					ResultSet rs = selectStatement.executeQuery();
					logger.info("sql:"+selectStatement);
					// Only the first matching row's id is used.
					if(rs.next()){
						result=rs.getString("id");
						JedisUtil.setex(key, result, 60*60);
					}
				}
			}
		}catch(Exception e){
			logger.error("checkRepeat error:"+e.getMessage(),e);
		}finally{
			closeConnection(selectStatement, conn);
		}
		logger.info("checkRepeatDelay result:"+result);
		return result;
	}
	
	/**
	 * Closes the statement before the connection. Each failed close is logged on its own, so the
	 * connection is still closed when the statement close fails. Null arguments are skipped, which
	 * covers early returns.
	 */
	private void closeConnection(PreparedStatement ps, Connection conn) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException ex) {
				logger.error("PreparedStatement关闭异常:" + ex.getMessage(), ex);
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ex) {
				logger.error("Connection关闭异常:" + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Returns true only after the insert and the cache write both succeed. It returns false for a
	 * null STAT_TIME or SPID, a null connection, or any exception.
	 */
	public boolean insertDelay(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			// drop a trailing comma from the SPID value
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String five_less = (String)record.get("FIVE_LESS");
			String ten_less = (String)record.get("TEN_LESS");
			String ten_to_twenty = (String)record.get("TEN_TO_TWENTY");
			String twenty_to_thirty = (String)record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty = (String)record.get("THIRTY_TO_SISTY");
			String five_min = (String)record.get("FIVE_MIN");
			String ten_min = (String)record.get("TEN_MIN");
			String sisty_more = (String)record.get("SISTY_MORE");
			String arrive_success = (String)record.get("ARRIVE_SUCCESS");
			String arrive_fail = (String)record.get("ARRIVE_FAIL");
			
			// No connection is open yet, so the finally block closes nothing.
			if (stat_time==null || spid==null) {
				return false;
			}
			
			conn = DbUtil.getConnection();
			if (conn == null) {
				logger.error("连接池获取链接失败:conn == null");
				return false;
			}
			// The column list and the placeholder list come from the same ten checks in the same
			// order, so params lines up with the placeholders. For example, a record with only
			// FIVE_LESS and ARRIVE_SUCCESS yields columns (CREATETIME, SPID,five_less,arrive_succ)
			// and four parameters.
			List<String> params = new ArrayList<String>();
			StringBuffer sb = new StringBuffer();
			sb.append("INSERT INTO sms_sp_delay_day(CREATETIME, SPID");
			if(isNotEmpty(five_less)){
				sb.append(",five_less");
			}
			if(isNotEmpty(ten_less)){
				sb.append(",ten_less");
			}
			if(isNotEmpty(ten_to_twenty)){
				sb.append(",ten_to_twenty");
			}
			if(isNotEmpty(twenty_to_thirty)){
				sb.append(",twenty_to_thirty");
			}
			if(isNotEmpty(thirty_to_sisty)){
				sb.append(",thirty_to_sisty");
			}
			if(isNotEmpty(five_min)){
				sb.append(",five_min");
			}
			if(isNotEmpty(ten_min)){
				sb.append(",ten_min");
			}
			if(isNotEmpty(sisty_more)){
				sb.append(",sisty_more");
			}
			if(isNotEmpty(arrive_success)){
				// The map key ARRIVE_SUCCESS is written to the column arrive_succ.
				sb.append(",arrive_succ");
			}
			if(isNotEmpty(arrive_fail)){
				sb.append(",arrive_fail");
			}
			sb.append(") values(");
			// Here STAT_TIME is parsed to minute precision (%Y%m%d%H%i).
			sb.append("str_to_date(?,'%Y%m%d%H%i')");
			params.add(stat_time);
			sb.append(",?");
			params.add(spid);
			if(isNotEmpty(five_less)){
				sb.append(",?");
				params.add(five_less);
			}
			if(isNotEmpty(ten_less)){
				sb.append(",?");
				params.add(ten_less);
			}
			if(isNotEmpty(ten_to_twenty)){
				sb.append(",?");
				params.add(ten_to_twenty);
			}
			if(isNotEmpty(twenty_to_thirty)){
				sb.append(",?");
				params.add(twenty_to_thirty);
			}
			if(isNotEmpty(thirty_to_sisty)){
				sb.append(",?");
				params.add(thirty_to_sisty);
			}
			if(isNotEmpty(five_min)){
				sb.append(",?");
				params.add(five_min);
			}
			if(isNotEmpty(ten_min)){
				sb.append(",?");
				params.add(ten_min);
			}
			if(isNotEmpty(sisty_more)){
				sb.append(",?");
				params.add(sisty_more);
			}
			if(isNotEmpty(arrive_success)){
				sb.append(",?");
				params.add(arrive_success);
			}
			if(isNotEmpty(arrive_fail)){
				sb.append(",?");
				params.add(arrive_fail);
			}
			sb.append(")");
			String insertSqlCode = sb.toString();
			logger.info("insert sql:"+insertSqlCode+",params:"+record);
			selectStatement = conn.prepareStatement(insertSqlCode);
			// JDBC parameter indexes start at 1, so list entry i binds to placeholder i+1.
			for(int i=0;i<params.size();i++){
				selectStatement.setString(i+1, params.get(i));
			}
			selectStatement.execute();
			// Stores marker "1" under "dl_<spid>_<stat_time>" for 1800 seconds (60*30).
			JedisUtil.setex("dl_"+spid+"_"+stat_time, "1", 60*30);
			return true;
		}catch(Exception e){
			logger.error("insert exception:"+e.getMessage(), e);
		}finally{
			closeConnection(selectStatement, conn);
		}
		return false;
	}

	/**
	 * Returns true for any non-null string of length at least one, so whitespace such as " " still
	 * counts as a value.
	 */
	private boolean isNotEmpty(String str) {
		if(str!=null&&str.length()>0){
			return true;
		}
		return false;
	}

	/**
	 * Adds each present counter to the stored value in the row matched by both id and STAT_TIME. A
	 * true result means the statement ran, even if it matched no row.
	 */
	public boolean updateDelay(Map record, String id) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			// drop a trailing comma from the SPID value
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String five_less = (String)record.get("FIVE_LESS");
			String ten_less = (String)record.get("TEN_LESS");
			String ten_to_twenty = (String)record.get("TEN_TO_TWENTY");
			String twenty_to_thirty = (String)record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty = (String)record.get("THIRTY_TO_SISTY");
			String five_min = (String)record.get("FIVE_MIN");
			String ten_min = (String)record.get("TEN_MIN");
			String sisty_more = (String)record.get("SISTY_MORE");
			String arrive_success = (String)record.get("ARRIVE_SUCCESS");
			String arrive_fail = (String)record.get("ARRIVE_FAIL");
			
			if (stat_time==null || spid==null) {
				return false;
			}
			
			conn = DbUtil.getConnection();
			List<String> params = new ArrayList<String>();
			StringBuffer sb = new StringBuffer();
			// counters are added to the stored values
			sb.append("UPDATE sms_sp_delay_day set SPID=?");
			params.add(spid);
			if(five_less!=null && !"".equals(five_less)){
				// COALESCE treats a stored NULL as 0. Stored NULL plus "5" gives 5, and stored 3
				// plus "5" gives 8.
				sb.append(",five_less=COALESCE(five_less,0)+?");
				params.add(five_less);
			}
			if(ten_less!=null && !"".equals(ten_less)){
				sb.append(",ten_less=COALESCE(ten_less,0)+?");
				params.add(ten_less);
			}
			if(ten_to_twenty!=null && !"".equals(ten_to_twenty)){
				sb.append(",ten_to_twenty=COALESCE(ten_to_twenty,0)+?");
				params.add(ten_to_twenty);
			}
			if(twenty_to_thirty!=null && !"".equals(twenty_to_thirty)){
				sb.append(",twenty_to_thirty=COALESCE(twenty_to_thirty,0)+?");
				params.add(twenty_to_thirty);
			}
			if(thirty_to_sisty!=null && !"".equals(thirty_to_sisty)){
				sb.append(",thirty_to_sisty=COALESCE(thirty_to_sisty,0)+?");
				params.add(thirty_to_sisty);
			}
			if(five_min!=null && !"".equals(five_min)){
				sb.append(",five_min=COALESCE(five_min,0)+?");
				params.add(five_min);
			}
			if(ten_min!=null && !"".equals(ten_min)){
				sb.append(",ten_min=COALESCE(ten_min,0)+?");
				params.add(ten_min);
			}
			if(sisty_more!=null && !"".equals(sisty_more)){
				sb.append(",sisty_more=COALESCE(sisty_more,0)+?");
				params.add(sisty_more);
			}
			if(arrive_success!=null && !"".equals(arrive_success)){
				sb.append(",arrive_succ=COALESCE(arrive_succ,0)+?");
				params.add(arrive_success);
			}
			if(arrive_fail!=null && !"".equals(arrive_fail)){
				sb.append(",arrive_fail=COALESCE(arrive_fail,0)+?");
				params.add(arrive_fail);
			}
			
			// The parameter order is spid, then the counters present, then id, then stat_time,
			// which matches the placeholder order.
			sb.append(" where id=?");
			params.add(id);
			sb.append(" and CREATETIME=");
			// STAT_TIME uses the same minute-precision pattern as insertDelay.
			sb.append("str_to_date(?,'%Y%m%d%H%i')");
			params.add(stat_time);
			String updateSqlCode = sb.toString();
			logger.info("update sql:"+updateSqlCode);
			selectStatement = conn.prepareStatement(updateSqlCode);
			for(int i=0;i<params.size();i++){
				selectStatement.setString(i+1, params.get(i));
			}
			selectStatement.execute();
			return true;
		}catch(Exception e){
			logger.error("update exception:"+e.getMessage(), e);
		}finally{
			closeConnection(selectStatement, conn);
		}
		return false;
	}
}
