/*
 * Keeps per-minute receipt-delay counters in inter_sms_sp_delay_ratio, one row per STAT_TIME, SPID
 * and CHANNELID. Each public method takes a record map of string values, removes one trailing
 * comma from SPID, and opens and closes its own connection. checkRepeat reports whether no
 * matching row exists. A caller can then use insert to create the row with whichever counters are
 * present, or update to add those counters onto the existing row. insert and update build their
 * SQL dynamically so that empty counters are left out of the statement.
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信回执延时信息DAO
 */
public class InterSmsDelaySummaryDAO extends BaseDAO {
	/**
	 * Declared here so this class logs through SLF4J under its own class name instead of through
	 * the inherited logger.
	 */
	private final Logger logger = LoggerFactory.getLogger(InterSmsDelaySummaryDAO.class);
	private static final BindDefine[] bindDefines = new BindDefine[0];

	@Override
	public void init() throws SQLException {
		// Hands the inherited defines field an empty array, because this DAO reads its values
		// straight from the record map by key.
		defines = bindDefines;
	}

	//判断是否存在重复记录
	private static final String selectSqlCode = "select SPID from inter_sms_sp_delay_ratio where CREATETIME=str_to_date(?,'%Y%m%d%H%i') and SPID=? and CHANNELID=? ";

	/**
	 * 判断是否重复
	 *
	 * @param record
	 * @return
	 */
	public boolean checkRepeat(Map record) {
		// b starts true and becomes false as soon as the query returns any row. True therefore
		// means no matching row was found, and it is also returned when STAT_TIME or SPID is
		// missing or the lookup throws.
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			// 对spid的结尾进行处理           去掉,
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				// Only one trailing comma is removed, so "123," becomes "123" and "123,," becomes
				// "123,".
				spid = spid.substring(0, spid.length() - 1);
			}
			String channelid = (String)record.get("CHANNELID");
			// Only STAT_TIME and SPID gate the lookup. Without both, no query runs.
			if (stat_time != null && spid != null) {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				// str_to_date with '%Y%m%d%H%i' expects a twelve-digit year, month, day, hour and
				// minute string, so the row key is minute-precise.
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, spid);
				selectStatement.setString(3, channelid);
				ResultSet rs = selectStatement.executeQuery();
				while (rs.next()) {
					b = false;
				}
			}

		} catch (Exception e) {
			logger.error("checkRepeat error:" + e.getMessage(), e);
		} finally {
			// Closing the statement also closes the ResultSet obtained from it, as JDBC defines.
			closeConnection(selectStatement, conn);
		}
		return b;
	}

	/**
	 * 插入记录
	 *
	 * @param record
	 * @return
	 */
	public boolean insert(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String) record.get("SPID");
			// 对spid的结尾进行处理           去掉,
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String channelid = (String)record.get("CHANNELID");
			// Every counter is optional. Only values that are non-null and non-empty become a
			// column and a bound parameter.
			String five_less = (String) record.get("FIVE_LESS");
			String ten_less = (String) record.get("TEN_LESS");
			String ten_to_twenty = (String)record.get("TEN_TO_TWENTY");
			String twenty_to_thirty= (String)record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty= (String)record.get("THIRTY_TO_SISTY");
			String sisty_more= (String)record.get("SISTY_MORE");
			String all_number= (String)record.get("ALL_NUMBER");
			String submit_fail= (String)record.get("SUBMIT_FAIL");
			String arrive_success= (String)record.get("ARRIVE_SUCCESS");
			String arrive_fail= (String)record.get("ARRIVE_FAIL");
			// 参数是否合法，合法的话才插入数据
			if (stat_time == null || spid == null) {
				return false;
			}

			conn = DbUtil.getConnection();
			// A pool that hands back no connection makes the method return false before any SQL is
			// built.
			if(conn == null){
				logger.error("连接池获取链接失败:conn == null");
				return false;
			}
			// The column list and the placeholder list are built in two passes that use the same
			// conditions in the same order, so the i-th optional column lines up with the i-th
			// optional "?". Changing one pass without the other shifts every later value into the
			// wrong column.
			StringBuffer sb = new StringBuffer();

			// insertSqlCode
			sb.append("INSERT INTO inter_sms_sp_delay_ratio(CREATETIME, SPID, CHANNELID");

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
			if(isNotEmpty(sisty_more)){
				sb.append(",sisty_more");
			}
			if(isNotEmpty(all_number)){
				sb.append(",all_number");
			}
			if(isNotEmpty(submit_fail)){
				sb.append(",submit_fail");
			}
			if(isNotEmpty(arrive_success)){
				// The ARRIVE_SUCCESS record key is written to the arrive_succ column.
				sb.append(",arrive_succ");
			}
			if(isNotEmpty(arrive_fail)){
				sb.append(",arrive_fail");
			}


			sb.append(") values(");
			// The three key placeholders are always present. For example, with only FIVE_LESS and
			// ALL_NUMBER set, the statement gets five placeholders bound to stat_time, spid,
			// channelid, five_less and all_number.
			sb.append("str_to_date(?,'%Y%m%d%H%i')");
			sb.append(",?");
			sb.append(",?");
			List<String> params = new ArrayList<String>();
			params.add(stat_time);
			params.add(spid);
			params.add(channelid);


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
			if(isNotEmpty(sisty_more)){
				sb.append(",?");
				params.add(sisty_more);
			}
			if(isNotEmpty(all_number)){
				sb.append(",?");
				params.add(all_number);
			}
			if(isNotEmpty(submit_fail)){
				sb.append(",?");
				params.add(submit_fail);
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
			// The whole record map is logged, not only the bound values.
			logger.info("insert sql:"+insertSqlCode+",params:"+record);
			selectStatement = conn.prepareStatement(insertSqlCode);
			// JDBC parameter indexes start at 1. Every value is bound as a string and is left to
			// the database to convert to the column type.
			for (int i = 0; i < params.size(); i++) {
				selectStatement.setString(i + 1, params.get(i));
			}
			selectStatement.execute();
			// True means the INSERT ran without an exception. Any failure, such as a duplicate key
			// from the database, is logged and gives false.
			return true;
		} catch (Exception e) {
			logger.error("insert exception:" + e.getMessage(), e);
			return false;
		} finally {
			closeConnection(selectStatement,conn);
		}
	}

	/**
	 * 根据记录标识更新数据
	 * stat_time  spid   channelid 标识记录
	 *
	 * @param record
	 * @return
	 */
	public boolean update(Map record) {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String)record.get("STAT_TIME");
			String spid = (String)record.get("SPID");
			// 对spid的结尾进行处理           去掉,
			if (StringUtils.isNotEmpty(spid) && spid.endsWith(",")) {
				spid = spid.substring(0, spid.length() - 1);
			}
			String channelid = (String)record.get("CHANNELID");
			String five_less = (String)record.get("FIVE_LESS");
			String ten_less = (String)record.get("TEN_LESS");
			String ten_to_twenty = (String)record.get("TEN_TO_TWENTY");
			String twenty_to_thirty= (String)record.get("TWENTY_TO_THIRTY");
			String thirty_to_sisty= (String)record.get("THIRTY_TO_SISTY");
			String sisty_more= (String)record.get("SISTY_MORE");
			String all_number= (String)record.get("ALL_NUMBER");
			String submit_fail= (String)record.get("SUBMIT_FAIL");
			String arrive_success= (String)record.get("ARRIVE_SUCCESS");
			String arrive_fail= (String)record.get("ARRIVE_FAIL");


			// 参数是否合法，合法的话才更新数据
			if (stat_time == null || spid == null) {
				return false;
			}
			// There is no null check here. A null connection throws at prepareStatement, which the
			// catch turns into false.
			conn = DbUtil.getConnection();

			StringBuffer sb = new StringBuffer();
			List<String> params = new ArrayList<String>();
			// Setting SPID to the same value used in the WHERE clause changes nothing. It gives
			// the SET list a first entry so that every optional assignment can start with a comma.
			sb.append("UPDATE inter_sms_sp_delay_ratio set SPID=?");
			params.add(spid);
			if (five_less!=null && !"".equals(five_less)) {
				// COALESCE treats a NULL column as 0 so the addition cannot yield NULL. For
				// example, a NULL five_less plus FIVE_LESS "3" becomes 3, and a stored 4 plus "3"
				// becomes 7.
				sb.append(",five_less=COALESCE(five_less,0)+?");
				params.add(five_less);
			}
			if (ten_less!=null && !"".equals(ten_less)) {
				sb.append(",ten_less=COALESCE(ten_less,0)+?");
				params.add(ten_less);
			}
			if (ten_to_twenty!=null && !"".equals(ten_to_twenty)) {
				sb.append(",ten_to_twenty=COALESCE(ten_to_twenty,0)+?");
				params.add(ten_to_twenty);
			}
			if (twenty_to_thirty!=null && !"".equals(twenty_to_thirty)) {
				sb.append(",twenty_to_thirty=COALESCE(twenty_to_thirty,0)+?");
				params.add(twenty_to_thirty);
			}

			if (thirty_to_sisty!=null && !"".equals(thirty_to_sisty)) {
				sb.append(",thirty_to_sisty=COALESCE(thirty_to_sisty,0)+?");
				params.add(thirty_to_sisty);
			}
			if (sisty_more!=null && !"".equals(sisty_more)) {
				sb.append(",sisty_more=COALESCE(sisty_more,0)+?");
				params.add(sisty_more);
			}
			if (all_number!=null && !"".equals(all_number)) {
				sb.append(",all_number=COALESCE(all_number,0)+?");
				params.add(all_number);
			}
			if (submit_fail!=null && !"".equals(submit_fail)) {
				sb.append(",submit_fail=COALESCE(submit_fail,0)+?");
				params.add(submit_fail);
			}

			if (arrive_success!=null && !"".equals(arrive_success)) {
				sb.append(",arrive_succ=COALESCE(arrive_succ,0)+?");
				params.add(arrive_success);
			}

			if (arrive_fail!=null && !"".equals(arrive_fail)) {
				sb.append(",arrive_fail=COALESCE(arrive_fail,0)+?");
				params.add(arrive_fail);
			}

			// The WHERE placeholders come after all SET placeholders, so their values are appended
			// to params last, in the order SPID, CREATETIME, CHANNELID.
			sb.append(" where SPID=?");
			params.add(spid);
			sb.append(" and CREATETIME=");

			sb.append("str_to_date(?,'%Y%m%d%H%i')");
			params.add(stat_time);

			sb.append(" and CHANNELID=?");
			params.add(channelid);

			String updateSqlCode = sb.toString();
			logger.info("update sql:" + updateSqlCode);
			selectStatement = conn.prepareStatement(updateSqlCode);
			for (int i = 0; i < params.size(); i++) {
				selectStatement.setString(i + 1, params.get(i));
			}
			selectStatement.execute();

			// True as soon as the statement runs, whether or not any row matched the key.
			return true;
		} catch (Exception e) {
			logger.error("update exception:" + e.getMessage(), e);
			return false;
		} finally {
			closeConnection(selectStatement,conn);
		}
	}


	/**
	 * Each close has its own try, so a failure closing the statement still lets the connection be
	 * closed. Close errors are logged and not rethrown.
	 */
	private void closeConnection(PreparedStatement ps,Connection conn){
		if(ps!=null){
			try{
				ps.close();
			}catch(SQLException e){
				logger.error("PreparedStatement关闭异常:"+e.getMessage(),e);
			}
		}
		if(conn!=null){
			try{
				conn.close();
			}catch(SQLException e){
				logger.error("Connection关闭异常:"+e.getMessage(),e);
			}
		}
	}

	/**
	 * 判断字符串是否为空
	 * @param str
	 * @return 如果为空则为false，反之为true
	 */
	private boolean isNotEmpty(String str) {
		// Whitespace-only strings count as non-empty and are still bound as values.
		return str != null && str.length() > 0;
	}
}
