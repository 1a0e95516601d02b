/*
 * Keeps one summary row per date, SPID, MODEID and OTYPE in aim_sp_summary. Records arrive as maps
 * of string values keyed by upper-case column names. checkRepeat finds an existing row's id,
 * trying JedisUtil's cache first and then the database. insert writes a new row from the record's
 * non-empty fields, and update adds the record's counts to the row with a given id. In all three
 * methods a six-character STAT_TIME is prefixed with "20" so it parses with '%Y%m%d', and each
 * call opens and closes its own DbUtil connection.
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

public class AimSpSummaryDAO extends BaseDAO {
	protected static Log logger = LogFactory.getLog(AimSpSummaryDAO.class);
	/**
	 * Column names, types and lengths handed to BaseDAO through init; the SQL built in this class
	 * does not read this array.
	 */
	private static final BindDefine[] bindDefines = {
            new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
            new BindDefine("SPID", BindDefine.TYPE_LONG, 10),
            new BindDefine("TOTAL", BindDefine.TYPE_LONG, 10),
            new BindDefine("SUCC", BindDefine.TYPE_LONG, 10),
            new BindDefine("FAIL", BindDefine.TYPE_LONG, 10),
            new BindDefine("ALLNUMBER", BindDefine.TYPE_LONG, 10),
            new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),
            new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10),
            new BindDefine("MODEID", BindDefine.TYPE_LONG, 20),
            new BindDefine("SHOW_SUCC", BindDefine.TYPE_LONG, 10),
            new BindDefine("SHOW_FAIL", BindDefine.TYPE_LONG, 10),
            new BindDefine("BUMP_FAIL", BindDefine.TYPE_LONG, 10),
            new BindDefine("BUMP_SUCC", BindDefine.TYPE_LONG, 10)};

    
	/**
	 * IFNULL(x,'') on both sides lets a null modeId or otype argument match a row whose column is
	 * NULL or the empty string.
	 */
	private static final String selectSqlCode = "select id from aim_sp_summary where stat_time=str_to_date(?,'%Y%m%d') and SPID=? and IFNULL(modeId,'') = IFNULL(?,'') and IFNULL(otype,'') = IFNULL(?,'')";
	
	/**
	 * 初始化绑定定义
	 * 
	 * @see BaseDAO#init()
	 */
	@Override
	public void init() throws SQLException {
		// Assigns the shared static array itself to the inherited defines, not a copy.
		defines = bindDefines;
	}
	
	/** 记录绑定参数并返回占位符 */
	private static String bind(List<String> params, String value) {
		// Appending in the same order the placeholders are emitted keeps params index i bound to
		// the (i+1)th '?' in the statement.
		params.add(value);
		return "?";
	}
	
	public String checkRepeat(Map record){
		// "0" is returned for no matching row, for a missing STAT_TIME or SPID, and for any
		// exception, so callers cannot tell these cases apart.
		String result = "0";
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("STAT_TIME");
			// A six-character yyMMdd value gains the century prefix, giving the eight digits the
			// '%Y%m%d' pattern expects.
			if(stat_time!=null&&stat_time.length() == 6)
				stat_time = "20"+stat_time;
			String spid = (String) record.get("SPID");
			String modeId = (String) record.get("MODEID");
			String otype = (String) record.get("OTYPE");
			if(stat_time==null||spid==null)
				return result;
			// A null MODEID or OTYPE becomes the text "null" in the key, e.g. SPID 12 with neither
			// field set gives "aimsum_12_<date>_null_null".
			String key = "aimsum_"+spid+"_"+stat_time+"_"+modeId+"_"+otype;
			String value = JedisUtil.get(key);
			// An empty or "1" cached value counts as a miss and falls through to the database
			// query.
			if(value!=null&&!"".equals(value)&&!"1".equals(value)){//缓存中有，并且不是“1”
				 result = value;
			}else{
				conn = DbUtil.getConnection();
				//查询当天汇总记录是否已存在
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, spid);
				selectStatement.setString(3, modeId);
				selectStatement.setString(4, otype);
				ResultSet rs = selectStatement.executeQuery();
				// Only the first matching id is used; when nothing matches, result stays "0" and
				// nothing is cached.
				if(rs.next()){
					result = rs.getString("id");
					//更新到缓存
					JedisUtil.setex(key, result, 86400);
				}				
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, leaving result at "0" or at whatever was already
			// read.
			logger.error(e);
		}finally{
			try {
				if(selectStatement!=null)
					selectStatement.close();
				if(conn!=null)
					conn.close();
			} catch (SQLException e) {
				logger.error(e);
			}
		}
		return result;
	}
		/**
		 * sp侧状态表基础数据插入
		 */
		public boolean insert(Map record){
			// A record without STAT_TIME or SPID returns true without inserting anything.
			boolean success = true;
			Connection conn = null;
			PreparedStatement selectStatement = null;
			try {
				String stat_time = (String) record.get("STAT_TIME");
				String spid = (String) record.get("SPID");
				String total = (String) record.get("TOTAL");
				String allnumber = (String) record.get("ALLNUMBER");
				String succ = (String) record.get("SUCC");
				String fail = (String) record.get("FAIL");
				String arrive_succ = (String) record.get("ARRIVE_SUCC");
				String arrive_fail = (String) record.get("ARRIVE_FAIL");
				String modeId = (String) record.get("MODEID");
				String showSucc = (String) record.get("SHOW_SUCC");
				String showFail = (String) record.get("SHOW_FAIL");
				String bump_fail = (String) record.get("BUMP_FAIL");
				String bump_succ = (String) record.get("BUMP_SUCC");
				String otype = (String) record.get("OTYPE");
				
				if(stat_time==null||spid==null)
					return success;
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();
				// The column list and the values list are built by two parallel chains of the same
				// tests in the same order; a field added to one chain must be added to the other
				// at the same position, or column and value counts diverge.
				sb.append("INSERT INTO aim_sp_summary(STAT_TIME, SPID");
				if(total!=null&&!"".equals(total))
					sb.append(",TOTAL");
				if(allnumber!=null&&!"".equals(allnumber))
					sb.append(",ALLNUMBER");
				if(succ!=null&&!"".equals(succ))
					sb.append(",SUCC");
				if(fail!=null&&!"".equals(fail))
					sb.append(",FAIL");
				if(arrive_succ!=null&&!"".equals(arrive_succ))
					sb.append(",ARRIVE_SUCC");
				if(arrive_fail!=null&&!"".equals(arrive_fail))
					sb.append(",ARRIVE_FAIL");
				if(modeId!=null&&!"".equals(modeId))
					sb.append(",MODEID");
				if(showSucc!=null&&!"".equals(showSucc))
					sb.append(",SHOW_SUCC");
				if(showFail!=null&&!"".equals(showFail))
					sb.append(",SHOW_FAIL");
				if(bump_fail!=null&&!"".equals(bump_fail))
					sb.append(",BUMP_FAIL");
				if(bump_succ!=null&&!"".equals(bump_succ))
					sb.append(",BUMP_SUCC");
				if(otype!=null&&!"".equals(otype))
					sb.append(",OTYPE");
				sb.append(") values(");
				// The date is widened only here, after the column list is built, and before its
				// value is bound.
				if(stat_time!=null&&stat_time.length() == 6)
					stat_time = "20"+stat_time;
				// Example: STAT_TIME six characters, SPID "7", TOTAL "5", nothing else set gives
				// INSERT INTO aim_sp_summary(STAT_TIME, SPID,TOTAL)
				// values(str_to_date(?,'%Y%m%d'),?,?) with params [20+date, 7, 5].
				sb.append("str_to_date(").append(bind(params, stat_time)).append(",'%Y%m%d')");
				sb.append(",").append(bind(params, spid));
				if(total!=null&&!"".equals(total))
					sb.append(",").append(bind(params, total));
				if(allnumber!=null&&!"".equals(allnumber))
					sb.append(",").append(bind(params, allnumber));
				if(succ!=null&&!"".equals(succ))
					sb.append(",").append(bind(params, succ));
				if(fail!=null&&!"".equals(fail))
					sb.append(",").append(bind(params, fail));
				if(arrive_succ!=null&&!"".equals(arrive_succ))
					sb.append(",").append(bind(params, arrive_succ));
				if(arrive_fail!=null&&!"".equals(arrive_fail))
					sb.append(",").append(bind(params, arrive_fail));
				if(modeId!=null&&!"".equals(modeId))
					sb.append(",").append(bind(params, modeId));
				if(showSucc!=null&&!"".equals(showSucc))
					sb.append(",").append(bind(params, showSucc));
				if(showFail!=null&&!"".equals(showFail))
					sb.append(",").append(bind(params, showFail));
				if(bump_fail!=null&&!"".equals(bump_fail))
					sb.append(",").append(bind(params, bump_fail));
				if(bump_succ!=null&&!"".equals(bump_succ))
					sb.append(",").append(bind(params, bump_succ));
				if(otype!=null&&!"".equals(otype))
					sb.append(",").append(bind(params, otype));
				sb.append(")");
				String insertSqlCode = sb.toString();

				// Only the SQL with its placeholders is logged, not the bound values.
				logger.info(
						new StringBuilder().append("AimSpSummaryDAO:").append(insertSqlCode).toString());

				selectStatement = conn.prepareStatement(insertSqlCode);
				for (int i = 0; i < params.size(); i++)
					selectStatement.setString(i + 1, params.get(i));
				selectStatement.execute();
				success = true;
			} catch (Exception e) {
				logger.error(new StringBuilder().append("AimSpSummaryDAO:").append(e.getMessage())
						.toString(), e);
				// Any failure while building or executing the insert is reported as false.
				success = false;
			} finally {
				try {
					if (selectStatement != null)
						selectStatement.close();
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
					logger.error(new StringBuilder().append("AimSpSummaryDAO:")
							.append(e.getMessage()).toString(), e);
					// A failure while closing turns the result into false even after the insert
					// itself succeeded.
					success = false;
				}
			}
			return success;
		}

		/**
		 * sp侧状态表基础数据更新
		 */
		public boolean update(Map record,String id){
			// Like insert, a missing STAT_TIME or SPID returns true without touching the database.
			boolean success = true;
			Connection conn = null;
			PreparedStatement selectStatement = null;
			try {
				String stat_time = (String) record.get("STAT_TIME");
				String spid = (String) record.get("SPID");
				String total = (String) record.get("TOTAL");
				String allnumber = (String) record.get("ALLNUMBER");
				String succ = (String) record.get("SUCC");
				String fail = (String) record.get("FAIL");
				String arrive_succ = (String) record.get("ARRIVE_SUCC");
				String arrive_fail = (String) record.get("ARRIVE_FAIL");
				String modeId = (String) record.get("MODEID");
				String showSucc = (String) record.get("SHOW_SUCC");
				String showFail = (String) record.get("SHOW_FAIL");
				String bump_fail = (String) record.get("BUMP_FAIL");
				String bump_succ = (String) record.get("BUMP_SUCC");
				String otype = (String) record.get("OTYPE");
				
				if(stat_time==null||spid==null)
					return success;
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				List<String> params = new ArrayList<String>();
				// SPID=? is always the first SET item, so the SET list is never empty and every
				// optional item can begin with a comma.
				sb.append("UPDATE aim_sp_summary set SPID=").append(bind(params, spid));
				if(total!=null&&!"".equals(total))
					sb.append(",TOTAL=COALESCE(TOTAL,0)+").append(bind(params, total));
				if(allnumber!=null&&!"".equals(allnumber))
					sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+").append(bind(params, allnumber));
				if(succ!=null&&!"".equals(succ))
					sb.append(",SUCC=COALESCE(SUCC,0)+").append(bind(params, succ));
				if(fail!=null&&!"".equals(fail))
					sb.append(",FAIL=COALESCE(FAIL,0)+").append(bind(params, fail));
				if(arrive_succ!=null&&!"".equals(arrive_succ))
					sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+").append(bind(params, arrive_succ));
				if(arrive_fail!=null&&!"".equals(arrive_fail))
					sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+").append(bind(params, arrive_fail));
				if(showSucc!=null&&!"".equals(showSucc))
					sb.append(",SHOW_SUCC=COALESCE(SHOW_SUCC,0)+").append(bind(params, showSucc));
				if(showFail!=null&&!"".equals(showFail))
					sb.append(",SHOW_FAIL=COALESCE(SHOW_FAIL,0)+").append(bind(params, showFail));
				if(bump_fail!=null&&!"".equals(bump_fail))
					sb.append(",BUMP_FAIL=COALESCE(BUMP_FAIL,0)+").append(bind(params, bump_fail));
				if(bump_succ!=null&&!"".equals(bump_succ))
					sb.append(",BUMP_SUCC=COALESCE(BUMP_SUCC,0)+").append(bind(params, bump_succ));
				// The row is selected by id and the normalized date, and also by MODEID when one
				// is given; OTYPE is neither set nor matched.
				sb.append(" where id=").append(bind(params, id));
				sb.append(" and STAT_TIME=");
				if(stat_time!=null&&stat_time.length() == 6)
					stat_time = "20"+stat_time;
				sb.append("str_to_date(").append(bind(params, stat_time)).append(",'%Y%m%d')");
				if(modeId!=null&&!"".equals(modeId))
					sb.append("and MODEID=").append(bind(params, modeId));
				String updateSqlCode = sb.toString();

				logger.info(
						new StringBuilder().append("AimSpSummaryDAO|updateSqlCode:").append(updateSqlCode).toString());

				selectStatement = conn.prepareStatement(updateSqlCode);
				for (int i = 0; i < params.size(); i++)
					selectStatement.setString(i + 1, params.get(i));
				// The affected-row count is not checked, so an update that matches no row still
				// returns true.
				selectStatement.execute();
				success = true;
			} catch (Exception e) {
				success = false;
				// Exceptions are logged and reported only through the false result.
				logger.error(e);
			} finally {
				try {
					if (selectStatement != null)
						selectStatement.close();
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
					logger.error(e);
					success = false;
				}
			}
			return success;
		}
}
