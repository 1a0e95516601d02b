/*
 * Keeps per-day, per-phone SMS counters in table sms_phonepool_summary, using JDBC connections
 * from DbUtil and caching row ids through JedisUtil. checkRepeat builds a key from a record's
 * STAT_TIME, PHONE, CITY and optional OTYPE, and returns the matching row id, or "0" when no row
 * is found. insert writes a new row; update adds the record's counters to an existing row and
 * needs a row id such as the one checkRepeat returns. getCityByPhone reads a phone's city from
 * sms_phonepool. Each method opens and closes its own connection and statement, and logs failures
 * instead of throwing them.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsPhonePoolSummaryDAO extends BaseDAO
{
    protected static Log logger = LogFactory.getLog(SmsPhonePoolSummaryDAO.class);
    /**
     * Field layout for the inherited defines field: STAT_TIME, PHONE, CITY and OTYPE, each with a
     * bind type and a size; init copies this array reference into defines.
     */
    private static final BindDefine[] BIND_DEFINES = { new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20), //时间,
        new BindDefine("PHONE", BindDefine.TYPE_STRING, 50),//号码,
        new BindDefine("CITY", BindDefine.TYPE_STRING, 20),//城市
        new BindDefine("OTYPE", BindDefine.TYPE_LONG, 10),//方向
    };
    /**
     * str_to_date with '%Y%m%d' expects an eight-digit year-month-day string, which is why every
     * method widens six-character STAT_TIME values first. OTYPE is compared with plain =, so a
     * null OTYPE bound here matches no row.
     */
    private final static String selectSqlCode = "select id from sms_phonepool_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and PHONE=? and CITY=? and OTYPE=?";

    /**
     * Only points the inherited defines field at BIND_DEFINES; nothing here opens a connection,
     * despite the declared SQLException.
     */
    public void init() throws SQLException
    {
        this.defines = BIND_DEFINES;
    }

    /**
     * Returns the id of the summary row for the record's day, phone, city and direction, looking
     * first in the cache and then in the database. It returns "0" when STAT_TIME or CITY is null,
     * when no row matches, or when any exception occurs, so a caller cannot tell an error from a
     * miss.
     */
    public String checkRepeat(Map record)
    {
        String result = "0";
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try
        {
            String stat_time = (String)record.get("STAT_TIME");
            // A six-character STAT_TIME is taken as a two-digit year and gets the prefix "20",
            // giving eight characters for '%Y%m%d'; any other length passes through unchanged.
            if ((stat_time != null) && (stat_time.length() == 6))
            {
                stat_time = "20" + stat_time;
            }
            String phone = (String)record.get("PHONE");
            String city = (String)record.get("CITY");
            String otype = (String)record.get("OTYPE");
            // PHONE is not checked, so a null phone reaches the key as the text "null" through
            // string concatenation.
            if ((stat_time != null) && (city != null))
            {
                // Key layout: with PHONE "p", CITY "c" and STAT_TIME "d" the key is "p_c_d"; a
                // non-empty OTYPE "2" makes it "p_c_2_d". An empty or null OTYPE uses the shorter
                // form.
                String key = phone + "_" + city + "_" + stat_time;
                if ((otype != null) && (!"".equals(otype)))
                {
                    key = phone + "_" + city + "_" + otype + "_" + stat_time;
                }
                String value = JedisUtil.get(key);
                // A cached value counts as a hit only when it is non-empty and not "1"; the value
                // "1" falls through to the database query just like a miss.
                if ((value != null) && (!"".equals(value)) && (!"1".equals(value)))
                {
                    result = value;
                }
                else
                {
                    conn = DbUtil.getConnection();
                    selectStatement = conn.prepareStatement(selectSqlCode);
                    selectStatement.setString(1, stat_time);
                    selectStatement.setString(2, phone);
                    selectStatement.setString(3, city);
                    // OTYPE is bound even when null or empty, so the shorter key form and this
                    // query can disagree about which rows match.
                    selectStatement.setString(4, otype);
                    ResultSet rs = selectStatement.executeQuery();
                    if (rs.next())
                    {
                        result = rs.getString("id");
                        // Only a found id is cached, so a day with no row is queried again on
                        // every call; 86400 is the number of seconds in one day.
                        JedisUtil.setex(key, result, 86400);// 设置1天过去，缓存统计主表id
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error(e);
        }
        finally
        {
            // Statement is closed before connection; a failure while closing is only logged and
            // does not change the result.
            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * Looks up the city of the record's PHONE in sms_phonepool and returns it, or the fixed
     * default string when no row matches, STAT_TIME is null, or the query fails.
     */
    public String getCityByPhone(Map record)
    {
        String result = "\u672a\u77e5";
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try
        {
            String stat_time = (String)record.get("STAT_TIME");
            if ((stat_time != null) && (stat_time.length() == 6))
            {
                stat_time = "20" + stat_time;
            }
            String phone = (String)record.get("PHONE");
            String citySqlCode = "select city from sms_phonepool where phone=? limit 1";
            // STAT_TIME only gates the query and is never bound, so the widening above has no
            // effect on the result.
            if (stat_time != null)
            {
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(citySqlCode);
                selectStatement.setString(1, phone);
                ResultSet rs = selectStatement.executeQuery();
                if (rs.next())
                {
                    result = rs.getString("city");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error(e);
        }
        finally
        {
            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * Writes one new summary row and returns true; it also returns true without writing anything
     * when STAT_TIME or PHONE is null, and returns false only when an exception is thrown.
     */
    public boolean insert(Map record)
    {
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try
        {
            String stat_time = (String)record.get("STAT_TIME");
            if ((stat_time != null) && (stat_time.length() == 6))
            {
                stat_time = "20" + stat_time;
            }
            String phone = (String)record.get("PHONE");
            String city = (String)record.get("CITY");
            String succ = (String)record.get("SUCC");
            String fail = (String)record.get("FAIL");
            String otype = (String)record.get("OTYPE");
            String arrive_succ = (String)record.get("ARRIVE_SUCC");
            String arrive_fail = (String)record.get("ARRIVE_FAIL");
            if ((stat_time != null) && (phone != null))
            {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // STAT_TIME, PHONE, CITY and OTYPE are always written. Each counter column is
                // added only when its value is non-null and non-empty, so a skipped column takes
                // the table's default.
                sb.append("INSERT INTO sms_phonepool_summary(STAT_TIME, PHONE,CITY,OTYPE");

                if ((succ != null) && (!"".equals(succ)))
                {
                    sb.append(",SUCC");
                }
                if ((fail != null) && (!"".equals(fail)))
                {
                    sb.append(",FAIL");
                }
                if ((arrive_succ != null) && (!"".equals(arrive_succ)))
                {
                    sb.append(",ARRIVE_SUCC");
                }
                if ((arrive_fail != null) && (!"".equals(arrive_fail)))
                {
                    sb.append(",ARRIVE_FAIL");
                }
                sb.append(") values(");

                // Placeholders are appended under the same four conditions and in the same order
                // as the column names, so the column count and value count always match. Example:
                // with SUCC and ARRIVE_FAIL present, the statement has six placeholders, for
                // STAT_TIME, PHONE, CITY, OTYPE, SUCC and ARRIVE_FAIL.
                sb.append("str_to_date(?,'%Y%m%d')");
                sb.append(",?");
                sb.append(",?");
                sb.append(",?");
                if ((succ != null) && (!"".equals(succ)))
                {
                    sb.append(",?");
                }
                if ((fail != null) && (!"".equals(fail)))
                {
                    sb.append(",?");
                }
                if ((arrive_succ != null) && (!"".equals(arrive_succ)))
                {
                    sb.append(",?");
                }
                if ((arrive_fail != null) && (!"".equals(arrive_fail)))
                {
                    sb.append(",?");
                }
                sb.append(")");
                String insertSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(insertSqlCode);
                // bind values in the same order as the placeholders above
                int index = 1;
                selectStatement.setString(index++, stat_time);
                selectStatement.setString(index++, phone);
                selectStatement.setString(index++, String.valueOf(city));
                selectStatement.setString(index++, otype);
                // These conditions must stay identical to the ones used when building the column
                // and placeholder lists; if one is changed alone, values shift into the wrong
                // columns or a placeholder is left unbound.
                if ((succ != null) && (!"".equals(succ)))
                {
                    selectStatement.setString(index++, succ);
                }
                if ((fail != null) && (!"".equals(fail)))
                {
                    selectStatement.setString(index++, fail);
                }
                if ((arrive_succ != null) && (!"".equals(arrive_succ)))
                {
                    selectStatement.setString(index++, arrive_succ);
                }
                if ((arrive_fail != null) && (!"".equals(arrive_fail)))
                {
                    selectStatement.setString(index++, arrive_fail);
                }
                selectStatement.execute();
                result = true;
            }
        }
        catch (Exception e)
        {
            result = false;
            e.printStackTrace();
            logger.error(e);
        }
        finally
        {
            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * Adds the record's counters to the existing row with the given id and day, returning true, or
     * false when an exception is thrown. Like insert, it returns true without writing when
     * STAT_TIME or PHONE is null.
     */
    public boolean update(Map record, String id)
    {
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try
        {
            String stat_time = (String)record.get("STAT_TIME");
            if ((stat_time != null) && (stat_time.length() == 6))
            {
                stat_time = "20" + stat_time;
            }
            String phone = (String)record.get("PHONE");
            String city = (String)record.get("CITY");
            String succ = (String)record.get("SUCC");
            String fail = (String)record.get("FAIL");
            String arrive_succ = (String)record.get("ARRIVE_SUCC");
            String arrive_fail = (String)record.get("ARRIVE_FAIL");
            if ((stat_time != null) && (phone != null))
            {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // PHONE=? is always present, so the SET clause is valid even when no counter is
                // supplied, and each optional clause can begin with a comma.
                sb.append("UPDATE sms_phonepool_summary set PHONE=?");
                if ((succ != null) && (!"".equals(succ)))
                {
                    // COALESCE treats a NULL counter as 0 before adding. For example, a NULL SUCC
                    // plus "5" gives 5, and a later update with "3" gives 8.
                    sb.append(",SUCC=COALESCE(SUCC,0)+?");
                }
                if ((fail != null) && (!"".equals(fail)))
                {
                    sb.append(",FAIL=COALESCE(FAIL,0)+?");
                }
                if ((arrive_succ != null) && (!"".equals(arrive_succ)))
                {
                    sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?");
                }
                if ((arrive_fail != null) && (!"".equals(arrive_fail)))
                {
                    sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?");
                }
                // The row must match both the id and the day; an id whose STAT_TIME differs from
                // the record's day is left unchanged.
                sb.append(" where id=?");
                sb.append(" and STAT_TIME=");
                sb.append("str_to_date(?,'%Y%m%d')");
                String updateSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(updateSqlCode);
                // bind values in the same order as the placeholders above
                int index = 1;
                selectStatement.setString(index++, phone);
                if ((succ != null) && (!"".equals(succ)))
                {
                    selectStatement.setString(index++, succ);
                }
                if ((fail != null) && (!"".equals(fail)))
                {
                    selectStatement.setString(index++, fail);
                }
                if ((arrive_succ != null) && (!"".equals(arrive_succ)))
                {
                    selectStatement.setString(index++, arrive_succ);
                }
                if ((arrive_fail != null) && (!"".equals(arrive_fail)))
                {
                    selectStatement.setString(index++, arrive_fail);
                }
                selectStatement.setString(index++, id);
                selectStatement.setString(index++, stat_time);
                selectStatement.execute();
                result = true;
            }
        }
        catch (Exception e)
        {
            result = false;
            e.printStackTrace();
            // Unlike the other methods, this logs the whole record together with the message and
            // stack trace.
            logger.error(record + "_" + e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }
}
