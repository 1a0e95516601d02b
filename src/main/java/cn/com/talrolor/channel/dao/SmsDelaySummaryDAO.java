/*
 * Reads and writes rows of sms_sp_delay_ratio keyed by CREATETIME, SPID and CHANNELID, and uses
 * Redis as a short-lived cache of row ids. checkRepeatDelay finds a row id, first from the key
 * dl_<spid>_<channelid>_<stat_time> and then from the table. A result of "0" means no id was
 * found, while a real id is what updateDelay needs to target a row. insertDelay and updateDelay
 * build SQL from whichever count fields of the record are non-empty, appending columns and
 * parameters in the same order. checkRepeat, insert and update follow the same pattern with fewer
 * fields, and insert and update parse CREATETIME as a date only. Every method opens its own
 * connection from DbUtil and closes it before returning.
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

public class SmsDelaySummaryDAO extends BaseDAO {
	protected static Log logger = LogFactory
			.getLog(SmsDelaySummaryDAO.class);
	/**
	 * Empty bind definition array that init assigns to the inherited defines field; every
	 * statement here binds its own parameters through setString.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[0];
	/**
	 * Looks up a row id at minute precision: stat_time must hold year, month, day, hour and minute
	 * digits (%Y%m%d%H%i), followed by SPID and CHANNELID as the second and third parameters.
	 */
	private static final String selectSqlCode = "select id from sms_sp_delay_ratio where CREATETIME=str_to_date(?,'%Y%m%d%H%i') and SPID=? and CHANNELID=? ";

	public SmsDelaySummaryDAO() {

	}

	@Override
	public void init() throws SQLException {
		this.defines = bindDefines;
	}

	/**
	 * 判断本条记录是否是重复数据
	 * 
	 * @param record
	 *            本条记录
	 * @return 记录的id
	 */
	public String checkRepeatDelay(Map record) {
		logger.info("checkRepeatDelay:" + record);
		// Stays "0" when stat_time or spid is missing, or when neither cache nor table has a row,
		// so "0" means no usable id.
		String result = "0";
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			if (stat_time == null || spid == null) {
			} else {
				// Same key format that insertDelay writes after a successful insert; a null
				// channelid becomes the text null inside the key.
				String key = "dl_" + spid + "_" + channelid + "_" + stat_time;
				String value = JedisUtil.get(key);
				// The value "1" is the marker insertDelay stores, saying a row exists but giving
				// no id, so it falls through to the database query just as an empty or missing
				// value does.
				if (value != null && !"".equals(value) && !"1".equals(value)) {
					result = value;
				} else {
					conn = DbUtil.getConnection();

					selectStatement = conn.prepareStatement(selectSqlCode);
					selectStatement.setString(1, stat_time);
					selectStatement.setString(2, spid);
					selectStatement.setString(3, channelid);
					ResultSet rs = selectStatement.executeQuery();
					logger.info("sql:" + selectStatement);
					// Only the first matching row is read, and caching its id replaces any "1"
					// marker stored under the same key.
					if (rs.next()) {
						result = rs.getString("id");
						// 保存到redis中，只保留一个小时
						JedisUtil.setex(key, result, 3600);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged, not thrown; the method returns whatever result held when the
			// exception occurred.
			logger.error("checkRepeat error:" + e.getMessage(), e);
		} finally {
			closeConnection(selectStatement, conn);

		}
		logger.info("checkRepeatDelay result:" + result);
		return result;
	}

	/**
	 * Closes the statement first and then the connection, each in its own try, so a failure
	 * closing the statement is logged and the connection is still closed; null arguments are
	 * skipped, which lets callers pass whatever they had opened before an error.
	 */
	private void closeConnection(PreparedStatement ps, Connection conn) {

		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.error("PreparedStatement关闭异常:" + e.getMessage(), e);
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error("Connection关闭异常:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 按顺序绑定语句参数
	 */
	private void setParams(PreparedStatement ps, List<String> params) throws SQLException {
		// JDBC indexes start at 1, so list entry i binds to placeholder i+1; every value is bound
		// as a string, and the list needs exactly one entry per ? in the statement, in order.
		for (int i = 0; i < params.size(); i++) {
			ps.setString(i + 1, params.get(i));
		}
	}

	/**
	 * 判断本条记录是否是重复数据
	 * 
	 * @param record
	 *            本条记录
	 */
	public boolean checkRepeat(Map record) {
		// True means no matching row was found; it also stays true when stat_time or spid is
		// missing or when the query throws.
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			// A stat_time beginning with 1 gets 20 prepended, so its first four digits form the %Y
			// year that selectSqlCode parses.
			if (stat_time != null && stat_time.startsWith("1")) {
				stat_time = "20" + stat_time;
			}
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			if (stat_time == null || spid == null) {
			} else {

				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, spid);
				selectStatement.setString(3, channelid);
				ResultSet rs = selectStatement.executeQuery();
				// Any returned row marks the record as a repeat; the loop only consumes the rows.
				while (rs.next()) {
					result = false;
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
		return result;
	}

	/**
	 * 插入一条延迟统计记录
	 * 
	 * @param record
	 */
	public boolean insertDelay(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			// A single trailing comma is cut off, so 1001, becomes 1001; the trimmed spid is used
			// for both the new row and the cache key.
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String channelid = (String) record.get("CHANNELID");
			String five_less = (String) record.get("FIVE_LESS");
			String ten_less = (String) record.get("TEN_LESS");
			String ten_to_twenty = (String) record.get("TEN_TO_TWENTY");
			String twenty_to_thirty = (String) record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty = (String) record.get("THIRTY_TO_SISTY");
			String five_min = (String) record.get("FIVE_MIN");
			String ten_min = (String) record.get("TEN_MIN");
			String sisty_more = (String) record.get("SISTY_MORE");

			String all_number = (String) record.get("ALL_NUMBER");
			String submit_fail = (String) record.get("SUBMIT_FAIL");
			String arrive_success = (String) record.get("ARRIVE_SUCCESS");
			String arrive_fail = (String) record.get("ARRIVE_FAIL");

			// Without stat_time or spid, nothing is written and the method falls through to return
			// false.
			if (stat_time == null || spid == null) {
			} else {

				conn = DbUtil.getConnection();

				// Returns false before any SQL is built; the finally block still runs
				// closeConnection with a null statement and connection.
				if (conn == null) {
					logger.error("连接池获取链接失败:conn == null");
					return false;
				}
				// The column list and the values list are appended by the same sequence of
				// isNotEmpty checks, which keeps each ? at the position of its column; adding or
				// reordering a field in one block and not the other shifts every later value into
				// the wrong column.
				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();

				sb.append(
						"INSERT INTO sms_sp_delay_ratio(CREATETIME, SPID, CHANNELID");
				// Example: with only ALL_NUMBER and ARRIVE_SUCCESS set, the columns are
				// CREATETIME, SPID, CHANNELID, all_number, arrive_succ, and params holds
				// stat_time, spid, channelid, all_number, arrive_success.
				if (isNotEmpty(five_less)) {
					sb.append(",five_less");
				}
				if (isNotEmpty(ten_less)) {
					sb.append(",ten_less");
				}
				if (isNotEmpty(ten_to_twenty)) {
					sb.append(",ten_to_twenty");
				}
				if (isNotEmpty(twenty_to_thirty)) {
					sb.append(",twenty_to_thirty");
				}
				if (isNotEmpty(thirty_to_sisty)) {
					sb.append(",thirty_to_sisty");
				}
				if (isNotEmpty(five_min)) {
					sb.append(",five_min");
				}
				if (isNotEmpty(ten_min)) {
					sb.append(",ten_min");
				}
				if (isNotEmpty(sisty_more)) {
					sb.append(",sisty_more");
				}

				if (isNotEmpty(all_number)) {
					sb.append(",all_number");
				}
				if (isNotEmpty(submit_fail)) {
					sb.append(",submit_fail");
				}
				if (isNotEmpty(arrive_success)) {
					// The record key ARRIVE_SUCCESS is stored in the column arrive_succ.
					sb.append(",arrive_succ");
				}
				if (isNotEmpty(arrive_fail)) {
					sb.append(",arrive_fail");
				}
				sb.append(") values(");

				// CREATETIME is parsed to the minute, in the same format selectSqlCode and
				// updateDelay use, so later lookups match this row.
				sb.append("str_to_date(?,'%Y%m%d%H%i')");
				params.add(stat_time);
				sb.append(",?");
				params.add(spid);
				sb.append(",?");
				// channelid is always bound, even when null, so it always takes the third
				// placeholder.
				params.add(channelid);
				if (isNotEmpty(five_less)) {
					sb.append(",?");
					params.add(five_less);
				}
				if (isNotEmpty(ten_less)) {
					sb.append(",?");
					params.add(ten_less);
				}
				if (isNotEmpty(ten_to_twenty)) {
					sb.append(",?");
					params.add(ten_to_twenty);
				}
				if (isNotEmpty(twenty_to_thirty)) {
					sb.append(",?");
					params.add(twenty_to_thirty);
				}
				if (isNotEmpty(thirty_to_sisty)) {
					sb.append(",?");
					params.add(thirty_to_sisty);
				}
				if (isNotEmpty(five_min)) {
					sb.append(",?");
					params.add(five_min);
				}
				if (isNotEmpty(ten_min)) {
					sb.append(",?");
					params.add(ten_min);
				}
				if (isNotEmpty(sisty_more)) {
					sb.append(",?");
					params.add(sisty_more);
				}

				if (isNotEmpty(all_number)) {
					sb.append(",?");
					params.add(all_number);
				}
				if (isNotEmpty(submit_fail)) {
					sb.append(",?");
					params.add(submit_fail);
				}
				if (isNotEmpty(arrive_success)) {
					sb.append(",?");
					params.add(arrive_success);
				}
				if (isNotEmpty(arrive_fail)) {
					sb.append(",?");
					params.add(arrive_fail);
				}

				sb.append(")");

				String insertSqlCode = sb.toString();

				logger.info("insert sql:" + insertSqlCode + ",params:" + record);

				selectStatement = conn.prepareStatement(insertSqlCode);
				setParams(selectStatement, params);

				selectStatement.execute();
				// Marks the slot with 1 for 1800 seconds; checkRepeatDelay treats this marker as
				// no id, queries the table, and then caches the real id.
				JedisUtil.setex(
						"dl_" + spid + "_" + channelid + "_" + stat_time, "1",
						1800);
				return true;
			}
		} catch (Exception e) {
			logger.error("insert exception:" + e.getMessage(), e);
		} finally {
			closeConnection(selectStatement, conn);
		}

		return false;
	}

	/**
	 * True only for a non-null string of length above zero, so a string of spaces counts as
	 * present and is inserted as it stands.
	 */
	private boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
	/**
	 * Adds the record's non-empty counts onto the row chosen by id and CREATETIME instead of
	 * replacing them. Each column becomes COALESCE(column,0) plus the new value, so a NULL column
	 * starts from 0. Returns true once the statement runs, even if no row matched, and false when
	 * stat_time or spid is missing or any exception occurs.
	 */
	public boolean updateDelay(Map record, String id) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String channelid = (String) record.get("CHANNELID");
			String five_less = (String) record.get("FIVE_LESS");
			String ten_less = (String) record.get("TEN_LESS");
			String ten_to_twenty = (String) record.get("TEN_TO_TWENTY");
			String twenty_to_thirty = (String) record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty = (String) record.get("THIRTY_TO_SISTY");
			String five_min = (String) record.get("FIVE_MIN");
			String ten_min = (String) record.get("TEN_MIN");
			String sisty_more = (String) record.get("SISTY_MORE");

			String all_number = (String) record.get("ALL_NUMBER");
			String submit_fail = (String) record.get("SUBMIT_FAIL");
			String arrive_success = (String) record.get("ARRIVE_SUCCESS");
			String arrive_fail = (String) record.get("ARRIVE_FAIL");

			if (stat_time == null || spid == null) {
			} else {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();
				// Starting the SET clause with SPID=? gives it a first assignment, so every
				// optional column can be appended with a leading comma, and the clause stays valid
				// when no count is present.
				sb.append("UPDATE sms_sp_delay_ratio set SPID=?");
				params.add(spid);
				if (five_less != null && !"".equals(five_less)) {
					// Example: an existing five_less of 7 plus a FIVE_LESS of 3 leaves 10; an
					// existing NULL plus 3 leaves 3.
					sb.append(",five_less=COALESCE(five_less,0)+?");
					params.add(five_less);
				}
				if (ten_less != null && !"".equals(ten_less)) {
					sb.append(",ten_less=COALESCE(ten_less,0)+?");
					params.add(ten_less);
				}
				if (ten_to_twenty != null && !"".equals(ten_to_twenty)) {
					sb.append(",ten_to_twenty=COALESCE(ten_to_twenty,0)+?");
					params.add(ten_to_twenty);
				}
				if (twenty_to_thirty != null && !"".equals(twenty_to_thirty)) {
					sb.append(",twenty_to_thirty=COALESCE(twenty_to_thirty,0)+?");
					params.add(twenty_to_thirty);
				}
				if (thirty_to_sisty != null && !"".equals(thirty_to_sisty)) {
					sb.append(",thirty_to_sisty=COALESCE(thirty_to_sisty,0)+?");
					params.add(thirty_to_sisty);
				}
				if (five_min != null && !"".equals(five_min)) {
					sb.append(",five_min=COALESCE(five_min,0)+?");
					params.add(five_min);
				}
				if (ten_min != null && !"".equals(ten_min)) {
					sb.append(",ten_min=COALESCE(ten_min,0)+?");
					params.add(ten_min);
				}
				if (sisty_more != null && !"".equals(sisty_more)) {
					sb.append(",sisty_more=COALESCE(sisty_more,0)+?");
					params.add(sisty_more);
				}
				if (all_number != null && !"".equals(all_number)) {
					sb.append(",all_number=COALESCE(all_number,0)+?");
					params.add(all_number);
				}
				if (submit_fail != null && !"".equals(submit_fail)) {
					sb.append(",submit_fail=COALESCE(submit_fail,0)+?");
					params.add(submit_fail);
				}
				if (arrive_success != null && !"".equals(arrive_success)) {
					sb.append(",arrive_succ=COALESCE(arrive_succ,0)+?");
					params.add(arrive_success);
				}
				if (arrive_fail != null && !"".equals(arrive_fail)) {
					sb.append(",arrive_fail=COALESCE(arrive_fail,0)+?");
					params.add(arrive_fail);
				}
				// id and stat_time are the last two parameters, after all count values, in the
				// same order as their placeholders.
				sb.append(" where id=?");
				params.add(id);
				sb.append(" and CREATETIME=");
				sb.append("str_to_date(?,'%Y%m%d%H%i')");
				params.add(stat_time);

				String updateSqlCode = sb.toString();

				logger.info("update sql:" + updateSqlCode);

				selectStatement = conn.prepareStatement(updateSqlCode);
				setParams(selectStatement, params);
				selectStatement.execute();
				return true;
			}
		} catch (Exception e) {
			logger.error("update exception:" + e.getMessage(), e);
		} finally {
			closeConnection(selectStatement, conn);
		}
		return false;
	}

	/**
	 * 插入一条新记录
	 * 
	 * @param record
	 *            : 插入的值
	 */
	public boolean insert(Map record) {
		// Only an exception sets this to false; a record without stat_time or spid returns true
		// with nothing inserted.
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String ten_less = (String) record.get("TEN_LESS");
			String ten_to_twenty = (String) record.get("TEN_TO_TWENTY");
			String twenty_to_thirty = (String) record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty = (String) record.get("THIRTY_TO_SISTY");
			String sisty_more = (String) record.get("SISTY_MORE");
			String all_number = (String) record.get("ALL_NUMBER");
			if (stat_time == null || spid == null) {
			} else {

				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();
				// Covers only six count fields, with no submit, arrive or under-five counts.
				sb.append("INSERT INTO sms_sp_delay_ratio(CREATETIME, SPID,CHANNELID");
				if (ten_less != null && !"".equals(ten_less)) {
					sb.append(",ten_less");
				}
				if (ten_to_twenty != null && !"".equals(ten_to_twenty)) {
					sb.append(",ten_to_twenty");
				}
				if (twenty_to_thirty != null && !"".equals(twenty_to_thirty)) {
					sb.append(",twenty_to_thirty");
				}
				if (thirty_to_sisty != null && !"".equals(thirty_to_sisty)) {
					sb.append(",thirty_to_sisty");
				}
				if (sisty_more != null && !"".equals(sisty_more)) {
					sb.append(",sisty_more");
				}
				if (all_number != null && !"".equals(all_number)) {
					sb.append(",all_number");
				}
				sb.append(") values(");
				// Prefixing 20 to a stat_time beginning with 1 gives str_to_date a four-digit
				// year; here CREATETIME is parsed with %Y%m%d, so it holds a date with no time.
				if (stat_time != null && stat_time.startsWith("1")) {
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				sb.append(",?");
				params.add(spid);
				sb.append(",?");
				params.add(channelid);
				if (ten_less != null && !"".equals(ten_less)) {
					sb.append(",?");
					params.add(ten_less);
				}
				if (ten_to_twenty != null && !"".equals(ten_to_twenty)) {
					sb.append(",?");
					params.add(ten_to_twenty);
				}
				if (twenty_to_thirty != null && !"".equals(twenty_to_thirty)) {
					sb.append(",?");
					params.add(twenty_to_thirty);
				}
				if (thirty_to_sisty != null && !"".equals(thirty_to_sisty)) {
					sb.append(",?");
					params.add(thirty_to_sisty);
				}
				if (sisty_more != null && !"".equals(sisty_more)) {
					sb.append(",?");
					params.add(sisty_more);
				}
				if (all_number != null && !"".equals(all_number)) {
					sb.append(",?");
					params.add(all_number);
				}
				sb.append(")");
				
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				setParams(selectStatement, params);

				selectStatement.execute();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			result = false;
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

		return result;
	}

	/**
	 * 更新数据
	 * 
	 * @param record
	 *            : 更新的值
	 */
	public boolean update(Map record) {
		// Only an exception sets this to false; a record without stat_time or spid returns true
		// with nothing updated.
		boolean result = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String ten_less = (String) record.get("TEN_LESS");
			String ten_to_twenty = (String) record.get("TEN_TO_TWENTY");
			String twenty_to_thirty = (String) record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty = (String) record.get("THIRTY_TO_SISTY");
			String sisty_more = (String) record.get("SISTY_MORE");
			String all_number = (String) record.get("ALL_NUMBER");

			if (stat_time == null || spid == null) {
			} else {

				conn = DbUtil.getConnection();

				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();
				// Starting with SPID=? keeps the SET clause valid when no count is present, the
				// same as in updateDelay.
				sb.append("UPDATE sms_sp_delay_ratio set SPID=?");
				params.add(spid);
				if (ten_less != null && !"".equals(ten_less)) {
					sb.append(",ten_less=COALESCE(ten_less,0)+?");
					params.add(ten_less);
				}
				if (ten_to_twenty != null && !"".equals(ten_to_twenty)) {
					sb.append(",ten_to_twenty=COALESCE(ten_to_twenty,0)+?");
					params.add(ten_to_twenty);
				}
				if (twenty_to_thirty != null && !"".equals(twenty_to_thirty)) {
					sb.append(",twenty_to_thirty=COALESCE(twenty_to_thirty,0)+?");
					params.add(twenty_to_thirty);
				}
				if (thirty_to_sisty != null && !"".equals(thirty_to_sisty)) {
					sb.append(",thirty_to_sisty=COALESCE(thirty_to_sisty,0)+?");
					params.add(thirty_to_sisty);
				}
				if (sisty_more != null && !"".equals(sisty_more)) {
					sb.append(",sisty_more=COALESCE(sisty_more,0)+?");
					params.add(sisty_more);
				}
				if (all_number != null && !"".equals(all_number)) {
					sb.append(",all_number=COALESCE(all_number,0)+?");
					params.add(all_number);
				}

				// Rows are matched by SPID, date-only CREATETIME and CHANNELID instead of by id,
				// so spid is bound twice: once for SET and once here.
				sb.append(" where SPID=?");
				params.add(spid);
				sb.append(" and CREATETIME=");
				if (stat_time != null && stat_time.startsWith("1")) {
					stat_time = "20" + stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				sb.append(" and CHANNELID=?");
				params.add(channelid);

				String updateSqlCode = sb.toString();

				selectStatement = conn.prepareStatement(updateSqlCode);
				setParams(selectStatement, params);
				selectStatement.execute();
				result = true;
			}
		} catch (Exception e) {
			result = false;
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

		return result;
	}

}
