/*
 * Keeps daily per-SP totals in INTER_SP_SUMMARY, one row per STAT_TIME day and SPID. Each public
 * method reads string values from a record map, widens a six-character STAT_TIME by prefixing
 * "20", and opens and closes its own connection. checkRepeat reports whether no row exists for the
 * day and SPID. insert writes a new row with whichever counters are non-empty, and update adds
 * those counters onto the existing row. A missing STAT_TIME or SPID makes all three methods return
 * true without running any SQL.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InterSpSummaryDAO extends BaseDAO {
	/**
	 * A static Commons Logging logger for this class.
	 */
	protected static Log logger = LogFactory.getLog(InterSpSummaryDAO.class);
	/**
	 * Eight fields with a type and a length each: STAT_TIME as a string of 20, and the rest as
	 * longs of 10. init hands them to the inherited defines field.
	 */
	private static final BindDefine[] bindDefines = {
		new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
		new BindDefine("SPID", BindDefine.TYPE_LONG, 10),
		new BindDefine("TOTAL", BindDefine.TYPE_LONG, 10),
		new BindDefine("SUCC", BindDefine.TYPE_LONG, 10),
		new BindDefine("FAIL", BindDefine.TYPE_LONG, 10),
		new BindDefine("ALLNUMBER", BindDefine.TYPE_LONG, 10),
		new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),
		new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10)
	};

	@Override
	public void init() throws SQLException {
		defines = bindDefines;
	}
	/**
	 * Matches on the day only, because '%Y%m%d' reads an eight-digit year, month and day string.
	 */
	private static final String selectSqlCode = "select SPID from INTER_SP_SUMMARY where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=?";
	public boolean checkRepeat(Map record)
	{
		// True means no row was found. It stays true when the keys are missing or the query
		// throws.
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String stat_time = (String)record.get("STAT_TIME");
			// 两位年份补全为四位
			if (stat_time != null && stat_time.length() == 6){
				stat_time = "20"+stat_time;
			}

			String spid = (String)record.get("SPID");

			if (stat_time == null || spid == null)
				return b;

			conn = DbUtil.getConnection();
			selectStatement = conn.prepareStatement(selectSqlCode);
			selectStatement.setString(1, stat_time);
			selectStatement.setString(2, spid);
			ResultSet rs = selectStatement.executeQuery();
			// Any returned row marks the key as already present.
			while (rs.next())
				b = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement != null){
					selectStatement.close();
				}
				if(conn != null) {
					conn.close();
				}
			}catch(SQLException e){
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b;
	}
	public boolean insert(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			String total = (String)record.get("TOTAL");
			String allnumber = (String)record.get("ALLNUMBER");
			String succ = (String)record.get("SUCC");
			String fail = (String)record.get("FAIL");
			String arrive_succ = (String)record.get("ARRIVE_SUCC");
			String arrive_fail = (String)record.get("ARRIVE_FAIL");
			// b is already true here, so a missing key reports success without inserting anything.
			if (stat_time == null || spid == null)
				return b;

			conn = DbUtil.getConnection();

			StringBuffer sb = new StringBuffer();
			// The optional columns and their placeholders are appended in the same order under the
			// same non-empty tests, which keeps each value aligned with its column.
			sb.append("INSERT INTO INTER_SP_SUMMARY(STAT_TIME, SPID");
			if (total != null && !"".equals(total))
				sb.append(",TOTAL");
			if (allnumber != null && !"".equals(allnumber))
				sb.append(",ALLNUMBER");
			if (succ != null && !"".equals(succ))
				sb.append(",SUCC");
			if (fail != null && !"".equals(fail))
				sb.append(",FAIL");
			if (arrive_succ != null && !"".equals(arrive_succ))
				sb.append(",ARRIVE_SUCC");
			if (arrive_fail != null && !"".equals(arrive_fail))
				sb.append(",ARRIVE_FAIL");
			sb.append(") values(");
			// Applies the same two-digit-year widening as checkRepeat, so all three methods bind
			// the same day for the same record.
			if (stat_time != null && stat_time.length() == 6)
				stat_time = "20"+stat_time;
			List<String> params = new ArrayList<String>();
			sb.append("str_to_date(?,'%Y%m%d')");
			params.add(stat_time);
			sb.append(",?");
			params.add(spid);
			if (total != null && !"".equals(total)) {
				sb.append(",?");
				params.add(total);
			}
			if (allnumber != null && !"".equals(allnumber)) {
				sb.append(",?");
				params.add(allnumber);
			}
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
			sb.append(")");
			String insertSqlCode = sb.toString();
			selectStatement = conn.prepareStatement(insertSqlCode);
			for (int i = 0; i < params.size(); i++) {
				selectStatement.setString(i + 1, params.get(i));
			}
			selectStatement.execute();
			// True after the INSERT runs. The catch sets false for any exception, including one
			// raised by the database.
			b = true;
		}
		catch (Exception e)
		{
			b = false;
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement != null){
					selectStatement.close();
				}
				if(conn != null) {
					conn.close();
				}
			}catch(SQLException e){
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b;
	}
	public boolean update(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try{
			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			String total = (String)record.get("TOTAL");
			String allnumber = (String)record.get("ALLNUMBER");
			String succ = (String)record.get("SUCC");
			String fail = (String)record.get("FAIL");
			String arrive_succ = (String)record.get("ARRIVE_SUCC");
			String arrive_fail = (String)record.get("ARRIVE_FAIL");

			if (stat_time == null || spid == null)
				return b;

			conn = DbUtil.getConnection();
			StringBuffer sb = new StringBuffer();
			List<String> params = new ArrayList<String>();
			// SPID is set to the value also used in the WHERE clause, so it changes nothing. It
			// only gives the SET list a first entry so that each optional assignment can begin
			// with a comma.
			sb.append("UPDATE INTER_SP_SUMMARY set SPID=?");
			params.add(spid);
			if (total != null && !"".equals(total)) {
				// COALESCE turns a NULL column into 0 before adding, so a NULL TOTAL plus "5"
				// gives 5.
				sb.append(",TOTAL=COALESCE(TOTAL,0)+?");
				params.add(total);
			}
			if (allnumber != null && !"".equals(allnumber)) {
				sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
				params.add(allnumber);
			}
			if (succ != null && !"".equals(succ)) {
				sb.append(",SUCC=COALESCE(SUCC,0)+?");
				params.add(succ);
			}
			if (fail != null && !"".equals(fail)) {
				sb.append(",FAIL=COALESCE(FAIL,0)+?");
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
			// Rows are matched on SPID and day only, and the SPID value is bound after all SET
			// values.
			sb.append(" where SPID=?");
			params.add(spid);
			sb.append(" and STAT_TIME=");
			// Widening happens before the day is added to params, so the final placeholder
			// receives the eight-digit form.
			if (stat_time != null && stat_time.length() == 6)
				stat_time = "20"+stat_time;
			sb.append("str_to_date(?,'%Y%m%d')");
			params.add(stat_time);

			String updateSqlCode = sb.toString();
			selectStatement = conn.prepareStatement(updateSqlCode);
			for (int i = 0; i < params.size(); i++) {
				selectStatement.setString(i + 1, params.get(i));
			}
			selectStatement.execute();
			// True whenever the statement runs without an exception, whether or not any row
			// matched.
			b = true;
		}
		catch (Exception e)
		{
			b = false;
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement != null){
					selectStatement.close();
				}
				if(conn != null) {
					conn.close();
				}
			}catch(SQLException e){
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b;
	}
}
