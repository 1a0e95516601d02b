/*
 * Keeps daily SMS counters per user id, channel id, direction and province in
 * sms_sp_province_summary, using JDBC connections from DbUtil and caching row ids through
 * JedisUtil. checkRepeat builds a five-part key and returns the matching row id from the cache or
 * the database, or "0" when nothing is found. insert writes a new row; update adds the record's
 * counters to the row with a given id and day. Each method uses its own connection and statement,
 * and logs failures instead of throwing them.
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

public class SmsProvinceSummaryDAO extends BaseDAO
{
    protected static Log logger = LogFactory.getLog(SmsProvinceSummaryDAO.class);
    /**
     * Field layout for the inherited defines field: the four key fields followed by the four
     * counters. init copies this array reference into defines.
     */
    private static final BindDefine[] BIND_DEFINES = { new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20), //时间,
        new BindDefine("SPID", BindDefine.TYPE_LONG, 10),//用户id,
        new BindDefine("CHANNELID", BindDefine.TYPE_LONG, 10),//通道id,
        new BindDefine("OTYPE", BindDefine.TYPE_LONG, 10),//方向,
        new BindDefine("PROVINCE", BindDefine.TYPE_STRING, 10),//省份,
        new BindDefine("SUCC", BindDefine.TYPE_LONG, 10),//提交成功
        new BindDefine("FAIL", BindDefine.TYPE_LONG, 10),//提交失败
        new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),//递交送达
        new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10),//递交失败
    };
    /**
     * <=> is MySQL's null-safe equality, so a null PROVINCE matches rows whose PROVINCE is NULL,
     * while SPID, CHANNELID and OTYPE use plain =.
     */
    private final static String selectSqlCode = "select id from sms_sp_province_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and CHANNELID=? and OTYPE=? and PROVINCE<=>?";

    /**
     * Only points the inherited defines field at BIND_DEFINES.
     */
    public void init() throws SQLException
    {
        this.defines = BIND_DEFINES;
    }

    /**
     * Returns the id of the summary row for the record's day, user, channel, direction and
     * province. It returns "0" when STAT_TIME or SPID is null, when no row matches, or when an
     * exception occurs.
     */
    public String checkRepeat(Map record)
    {
        String result = "0";
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try
        {
            String stat_time = (String)record.get("STAT_TIME");
            if ((stat_time != null) && (stat_time.length() == 6))
            {
                stat_time = "20" + stat_time;
            }
            String spid = (String)record.get("SPID");
            String channelid = (String)record.get("CHANNELID");
            String otype = (String)record.get("OTYPE");
            String province = (String)record.get("PROVINCE");

            // Only STAT_TIME and SPID are required; a null CHANNELID, OTYPE or PROVINCE becomes
            // the text "null" inside the key.
            if ((stat_time != null) && (spid != null))
            {
                // 检索缓存中的数据
                String key = spid + "_" + channelid + "_" + otype + "_" + province + "_" + stat_time;
                String value = JedisUtil.get(key);
                // A cached "1" or empty value is treated as a miss and sends the lookup to the
                // database.
                if ((value != null) && (!"".equals(value)) && (!"1".equals(value)))
                {
                    result = value;
                }
                else
                {
                    conn = DbUtil.getConnection();
                    selectStatement = conn.prepareStatement(selectSqlCode);
                    selectStatement.setString(1, stat_time);
                    selectStatement.setString(2, spid);
                    selectStatement.setString(3, channelid);
                    selectStatement.setString(4, otype);
                    selectStatement.setString(5, province);
                    ResultSet rs = selectStatement.executeQuery();
                    if (rs.next())
                    {
                        result = rs.getString("id");
                        // The key is rebuilt here with exactly the same concatenation as key
                        // above; the two must stay identical, or cached ids will never be found.
                        JedisUtil.setex(spid + "_" + channelid + "_" + otype + "_" + province + "_" + stat_time, result, 86400);// 设置1天过时
                    }
                }
            }
        }
        catch (Exception e)
        {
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
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * Writes one new row and returns true. It returns true without writing when STAT_TIME or SPID
     * is null, and false when inserting or closing throws.
     */
    public boolean insert(Map record)
    {
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try
        {
            String stat_time = (String)record.get("STAT_TIME");
            String spid = (String)record.get("SPID");
            String channelid = (String)record.get("CHANNELID");
            String otype = (String)record.get("OTYPE");
            String province = (String)record.get("PROVINCE");
            String succ = (String)record.get("SUCC");
            String fail = (String)record.get("FAIL");
            String arrive_succ = (String)record.get("ARRIVE_SUCC");
            String arrive_fail = (String)record.get("ARRIVE_FAIL");
            if ((stat_time != null) && (spid != null))
            {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // STAT_TIME, SPID, CHANNELID, OTYPE and PROVINCE are always written. The record's
                // SUCC and FAIL values go into columns named SUBMIT_SUCC and SUBMIT_FAIL in this
                // table.
                sb.append("INSERT INTO sms_sp_province_summary(STAT_TIME, SPID,CHANNELID,OTYPE,PROVINCE");

                if ((succ != null) && (!"".equals(succ)))
                {
                    sb.append(",SUBMIT_SUCC");
                }
                if ((fail != null) && (!"".equals(fail)))
                {
                    sb.append(",SUBMIT_FAIL");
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
                // STAT_TIME is widened here, after the SQL text is started but before anything is
                // bound, so the six-to-eight-character rule still applies to the bound value.
                if ((stat_time != null) && (stat_time.length() == 6))
                {
                    stat_time = "20" + stat_time;
                }
                sb.append("str_to_date(?,'%Y%m%d')");
                sb.append(",?");
                sb.append(",?");
                sb.append(",?");
                // Five fixed placeholders match the five fixed columns; optional ones follow the
                // same four conditions as the optional column names.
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
                // Bind order must match the column list: the five fixed values, then the present
                // counters. For example, with only FAIL present there are six parameters.
                selectStatement.setString(index++, stat_time);
                selectStatement.setString(index++, spid);
                selectStatement.setString(index++, channelid);
                selectStatement.setString(index++, otype);
                selectStatement.setString(index++, province);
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
            logger.error(e);
            result = false;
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
                logger.error(e);
                // A failure while closing also makes the method return false, even when the insert
                // itself has already run.
                result = false;
            }
        }
        return result;
    }

    /**
     * Adds the record's counters to the row with the given id and day. It returns true, including
     * when STAT_TIME or SPID is null and nothing is written, and false when updating or closing
     * throws.
     */
    public boolean update(Map record, String id)
    {
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try
        {
            String stat_time = (String)record.get("STAT_TIME");
            String spid = (String)record.get("SPID");
            String channelid = (String)record.get("CHANNELID");
            String otype = (String)record.get("OTYPE");
            String province = (String)record.get("PROVINCE");
            String succ = (String)record.get("SUCC");
            String fail = (String)record.get("FAIL");
            String arrive_succ = (String)record.get("ARRIVE_SUCC");
            String arrive_fail = (String)record.get("ARRIVE_FAIL");
            if ((stat_time != null) && (spid != null))
            {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // SPID=? is always set, so the SET clause is valid with no counters and each
                // optional clause can begin with a comma.
                sb.append("UPDATE sms_sp_province_summary set SPID=?");
                if ((succ != null) && (!"".equals(succ)))
                {
                    // COALESCE counts a NULL column as 0. For example, SUBMIT_SUCC NULL plus "4"
                    // stores 4.
                    sb.append(",SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?");
                }
                if ((fail != null) && (!"".equals(fail)))
                {
                    sb.append(",SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?");
                }
                if ((arrive_succ != null) && (!"".equals(arrive_succ)))
                {
                    sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?");
                }
                if ((arrive_fail != null) && (!"".equals(arrive_fail)))
                {
                    sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?");
                }
                sb.append(" where id=?");
                sb.append(" and STAT_TIME=");
                // Widening happens before binding, so the STAT_TIME bound last is already in
                // eight-character form.
                if ((stat_time != null) && (stat_time.length() == 6))
                {
                    stat_time = "20" + stat_time;
                }
                sb.append("str_to_date(?,'%Y%m%d')");
                String updateSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(updateSqlCode);
                // bind values in the same order as the placeholders above
                int index = 1;
                selectStatement.setString(index++, spid);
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
                result = false;
                logger.error(e);
            }
        }
        return result;
    }
}
