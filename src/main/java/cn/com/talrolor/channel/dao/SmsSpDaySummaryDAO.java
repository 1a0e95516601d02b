/*
 * Keeps one row per SPID and day in sms_sp_day_summary, holding counters such as SUCC, FAIL and
 * the ARRIVE_* columns, with Redis in front of the id lookup. checkRepeat turns a record's
 * STAT_TIME and SPID into an existing row id, or "0", and caches any id it finds in Redis. insert
 * writes a new row from the record's non-empty fields. update adds a record's counts onto the row
 * with a given id, the form of id that checkRepeat returns. Each method opens its own DbUtil
 * connection and closes it in finally. Record values are cast to String, so a non-String value
 * throws inside the try and is only logged.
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

public class SmsSpDaySummaryDAO extends BaseDAO {
    protected static Log logger = LogFactory.getLog(SmsSpDaySummaryDAO.class);
    /**
     * Field definitions handed to the base class through defines in init. PUSH_SUCC, which insert
     * and update also read, is not among them.
     */
    private static final BindDefine [] BIND_DEFINES = {
        new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
        new BindDefine("SPID", BindDefine.TYPE_LONG, 10),
        new BindDefine("SUCC_PHONE", BindDefine.TYPE_LONG, 10),
        new BindDefine("SUCC", BindDefine.TYPE_LONG, 10),
        new BindDefine("FAIL", BindDefine.TYPE_LONG, 10),
        new BindDefine("FAIL_PHONE", BindDefine.TYPE_LONG, 10),
        new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),
        new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10),
        new BindDefine("ARRIVE_SUCC_PHONE", BindDefine.TYPE_LONG, 10),
        new BindDefine("ARRIVE_FAIL_PHONE", BindDefine.TYPE_LONG, 10)
     };
    /**
     * str_to_date with '%Y%m%d' needs an eight-digit year-month-day string, which is why each
     * method first widens a six-character STAT_TIME.
     */
    private static final String selectSqlCode = "select id from sms_sp_day_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=?";
    
	@Override
	public void init() throws SQLException {
		// Only defines is set and no fixed insertSql is assigned, since insert and update below
		// build their SQL for each record.
		defines = BIND_DEFINES;
	}
	

	/**
	 * Returns the id of the existing row for the record's day and SPID. It returns "0" when
	 * STAT_TIME or SPID is missing, when no row exists, or when anything throws. A usable Redis
	 * value is returned directly; otherwise the database is queried and a found id is cached.
	 * Misses are not cached, so a day with no row reaches the database on every call.
	 */
	public String checkRepeat(Map record) {
        String result = "0";

        Connection conn = null;
        PreparedStatement selectStatement = null;

        try{
            String stat_time = (String)record.get("STAT_TIME");
            // A six-character yyMMdd value gets "20" prepended, giving the eight characters
            // '%Y%m%d' expects. Any other length passes unchanged.
            if(stat_time != null && stat_time.length() == 6)//时间缺少世纪前缀时补全
            {
            	stat_time = "20"+stat_time;
            }
            String spid = (String)record.get("SPID");
            
            if(stat_time == null || spid == null) {
            	return result;
            }
            
            // The key uses the widened STAT_TIME, so the six- and eight-character forms of the
            // same day share one cache entry.
            String key = "spdaysum_"+spid+"_"+stat_time;
            
            String value = JedisUtil.get(key);
            // An empty value or "1" counts as a cache miss and falls through to the database. Any
            // other value is returned as the row id without checking the table.
            if(value != null && !"".equals(value) && !"1".equals(value))
            {
            	result = value;
            }else{
	            conn = DbUtil.getConnection();
	            selectStatement = conn.prepareStatement(selectSqlCode);
	            
	            selectStatement.setString(1, stat_time);
	            selectStatement.setString(2, spid);
	            
	            ResultSet rs = selectStatement.executeQuery();
	            
	            // Only the first row is read, and its id is cached for 86400 seconds. If no row
	            // matches, result stays "0" and nothing is written to Redis.
	            if(rs.next()) {
	                result = rs.getString("id");
	                //写入redis，缓存1天
	                JedisUtil.setex(key, result, 86400);
	            }
            }
        } catch (Exception e) {
            // Errors, including Redis or connection failures, are only logged. The caller gets "0"
            // unless an id was already assigned before the failure.
            logger.error(e);
        }finally
        {
        	// The statement is closed before the connection. A failure here is logged and does not
        	// change the returned id.
        	try{
	        	if(selectStatement != null)
	        		selectStatement.close();
	        	if(conn != null)
		        	conn.close();
        	} catch (SQLException e) {
                logger.error(e);
            }
        }

        return result;
	}

    /**
     * Inserts a new row for the record and returns true on success. Missing STAT_TIME or SPID
     * returns true without writing anything, so true alone does not prove a row was added.
     * Optional counter columns are included only when their value is non-null and non-empty;
     * otherwise the column is left out of the statement entirely.
     */
    public boolean insert(Map record) {
        boolean result = true;

        Connection conn = null;
        PreparedStatement selectStatement = null;

        try{
            String stat_time = (String)record.get("STAT_TIME");
            String spid = (String)record.get("SPID");
            String succPhone = (String)record.get("SUCC_PHONE");
            String failPhone = (String)record.get("FAIL_PHONE");
            String succ = (String)record.get("SUCC");
            String fail = (String)record.get("FAIL");
            String arrive_succ = (String)record.get("ARRIVE_SUCC");
            String arrive_fail = (String)record.get("ARRIVE_FAIL");
            String arrive_succ_phone = (String)record.get("ARRIVE_SUCC_PHONE");
            String arrive_fail_phone = (String)record.get("ARRIVE_FAIL_PHONE");
            String pushSucc = (String)record.get("PUSH_SUCC");
            
            if(stat_time == null || spid == null) {
            	return result;
            }
            
            conn = DbUtil.getConnection();

            StringBuffer sb = new StringBuffer();
            sb.append("INSERT INTO sms_sp_day_summary(STAT_TIME, SPID");
            // Each optional column here must appear in the same order, and under the same
            // condition, as its value in params below, because placeholders are bound by position.
            if(succPhone != null && !"".equals(succPhone))
                sb.append(",SUCC_PHONE");
            if(failPhone != null && !"".equals(failPhone))
                sb.append(",FAIL_PHONE");
            if(succ != null && !"".equals(succ))
                sb.append(",SUCC");
            if(fail != null && !"".equals(fail))
                sb.append(",FAIL");
            if(arrive_succ != null && !"".equals(arrive_succ))
                sb.append(",ARRIVE_SUCC");
            if(arrive_fail != null && !"".equals(arrive_fail))
                sb.append(",ARRIVE_FAIL");
            if(arrive_succ_phone != null && !"".equals(arrive_succ_phone))
                sb.append(",ARRIVE_SUCC_PHONE");
            if(arrive_fail_phone != null && !"".equals(arrive_fail_phone))
                sb.append(",ARRIVE_FAIL_PHONE");
            if(pushSucc != null && !"".equals(pushSucc))
                sb.append(",PUSH_SUCC");
            sb.append(") values(");
            
            // Widening happens after the null check and before binding, by the same rule as
            // checkRepeat, so both methods resolve the same day.
            if(stat_time != null && stat_time.length() == 6)//时间缺少世纪前缀时补全
            {
            	stat_time = "20"+stat_time;
            }
            sb.append("str_to_date(?,'%Y%m%d')");
            // 参数顺序与上面的列顺序一致
            List<String> params = new ArrayList<String>();
            // STAT_TIME and SPID always lead params, matching the two fixed columns.
            params.add(stat_time);
            params.add(spid);
            if(succPhone != null && !"".equals(succPhone))
                params.add(succPhone);
            if(failPhone != null && !"".equals(failPhone))
                params.add(failPhone);
            if(succ != null && !"".equals(succ))
                params.add(succ);
            if(fail != null && !"".equals(fail))
                params.add(fail);
            if(arrive_succ != null && !"".equals(arrive_succ))
                params.add(arrive_succ);
            if(arrive_fail != null && !"".equals(arrive_fail))
                params.add(arrive_fail);
            if(arrive_succ_phone != null && !"".equals(arrive_succ_phone))
                params.add(arrive_succ_phone);
            if(arrive_fail_phone != null && !"".equals(arrive_fail_phone))
                params.add(arrive_fail_phone);
            if(pushSucc != null && !"".equals(pushSucc))
                params.add(pushSucc);
            // The first placeholder is already the str_to_date(?) for STAT_TIME, so one ",?" is
            // added for each remaining parameter. Example: STAT_TIME, SPID and SUCC make three
            // params and the values part "str_to_date(?,'%Y%m%d'),?,?".
            for(int i = 1; i < params.size(); i++)
                sb.append(",?");
            sb.append(")");
            
            String insertSqlCode = sb.toString();
            
            selectStatement = conn.prepareStatement(insertSqlCode);
            // Every value, numeric or not, is bound as a String. The JDBC index i + 1 follows the
            // list's zero-based order.
            for(int i = 0; i < params.size(); i++)
                selectStatement.setString(i + 1, params.get(i));
            selectStatement.execute();

            result = true;
        } catch (Exception e) {
            logger.error(e);
            result = false;
        }finally
        {
        	try{
	        	if(selectStatement != null)
	        		selectStatement.close();
	        	if(conn != null)
		        	conn.close();
        	} catch (SQLException e) {
                logger.error(e);
                // A failure closing the statement or connection also reports false, even if the
                // insert itself ran.
                result = false;
            }
        }

        return result;
	}
    
    /**
     * Adds the record's counts onto the row with the given id and returns true on success. Missing
     * STAT_TIME or SPID returns true with no update. The WHERE clause also requires the row's
     * STAT_TIME to equal the record's day, so an id belonging to another day updates nothing and
     * raises no error.
     */
    public boolean update(Map record, String id) {
        boolean result = true;

        Connection conn = null;
        PreparedStatement selectStatement = null;

        try{
            String stat_time = (String)record.get("STAT_TIME");
            String spid = (String)record.get("SPID");
            String succPhone = (String)record.get("SUCC_PHONE");
            String failPhone = (String)record.get("FAIL_PHONE");
            String succ = (String)record.get("SUCC");
            String fail = (String)record.get("FAIL");
            String arrive_succ = (String)record.get("ARRIVE_SUCC");
            String arrive_fail = (String)record.get("ARRIVE_FAIL");
            String arrive_succ_phone = (String)record.get("ARRIVE_SUCC_PHONE");
            String arrive_fail_phone = (String)record.get("ARRIVE_FAIL_PHONE");
            String pushSucc = (String)record.get("PUSH_SUCC");
            
            if(stat_time == null || spid == null) {
            	return result;
            }
            
            conn = DbUtil.getConnection();

            List<String> params = new ArrayList<String>();
            StringBuffer sb = new StringBuffer();
            // SPID=? is always set first so every optional clause below can begin with a comma. It
            // rewrites SPID with the record's value.
            sb.append("UPDATE sms_sp_day_summary set SPID=?");
            params.add(spid);
            if(succPhone != null && !"".equals(succPhone)) {
                // Counters are incremented, not replaced. COALESCE treats a NULL column as 0, so
                // adding 5 onto NULL stores 5 rather than NULL.
                sb.append(",SUCC_PHONE=COALESCE(SUCC_PHONE,0)+?");
                params.add(succPhone);
            }
            if(failPhone != null && !"".equals(failPhone)) {
                sb.append(",FAIL_PHONE=COALESCE(FAIL_PHONE,0)+?");
                params.add(failPhone);
            }
            if(succ != null && !"".equals(succ)) {
                sb.append(",SUCC=COALESCE(SUCC,0)+?");
                params.add(succ);
            }
            if(fail != null && !"".equals(fail)) {
                sb.append(",FAIL=COALESCE(FAIL,0)+?");
                params.add(fail);
            }
            if(arrive_succ != null && !"".equals(arrive_succ)) {
                sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?");
                params.add(arrive_succ);
            }
            if(arrive_fail != null && !"".equals(arrive_fail)) {
                sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?");
                params.add(arrive_fail);
            }
            if(arrive_succ_phone != null && !"".equals(arrive_succ_phone)) {
                sb.append(",ARRIVE_SUCC_PHONE=COALESCE(ARRIVE_SUCC_PHONE,0)+?");
                params.add(arrive_succ_phone);
            }
            if(arrive_fail_phone != null && !"".equals(arrive_fail_phone)) {
                sb.append(",ARRIVE_FAIL_PHONE=COALESCE(ARRIVE_FAIL_PHONE,0)+?");
                params.add(arrive_fail_phone);
            }
            if(pushSucc != null && !"".equals(pushSucc)) {
                sb.append(",PUSH_SUCC=COALESCE(PUSH_SUCC,0)+?");
                params.add(pushSucc);
            }
            
            // id and then STAT_TIME are bound last, after all counter values. Example: with only
            // SUCC given, the SQL is "set SPID=?,SUCC=COALESCE(SUCC,0)+? where id=? and
            // STAT_TIME=str_to_date(?,'%Y%m%d')". The params are then SPID, SUCC, id and
            // STAT_TIME.
            sb.append(" where id=?");
            params.add(id);
            
            sb.append(" and STAT_TIME=");
            if(stat_time != null && stat_time.length() == 6)//时间缺少世纪前缀时补全
            {
            	stat_time = "20"+stat_time;
            }
            sb.append("str_to_date(?,'%Y%m%d')");
            params.add(stat_time);
            
            String updateSqlCode = sb.toString();
            // Logs only the statement text with its placeholders, not the bound values.
            logger.info("SmsSpDaySummaryThread:"+updateSqlCode);
            
            selectStatement = conn.prepareStatement(updateSqlCode);
            for(int i = 0; i < params.size(); i++)
                selectStatement.setString(i + 1, params.get(i));
            selectStatement.execute();

            result = true;
        } catch (Exception e) {
            result = false;
            logger.error(e);
        }finally
        {
        	try{
	        	if(selectStatement != null)
	        		selectStatement.close();
	        	if(conn != null)
		        	conn.close();
        	} catch (SQLException e) {
                logger.error(e);
                result = false;
            }
        }

        return result;
	}
}
