/*
 * Reads and writes rows of sms_resend_errcode_summary keyed by day, SPID, error code, sign and
 * channel id, taking every value as a String from a map. checkAgainErrorCode returns a row id, or
 * "0" when none is found, trying a Redis key before the database and caching a database hit for an
 * hour. insert builds an INSERT that adds ALLNUMBER only when present. update adds ALLNUMBER to
 * the stored count for a given id and day. Each call opens its own connection and releases it
 * through closeConnection.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgainErrorCodeSummaryDAO {

    private final Logger logger = LoggerFactory.getLogger(AgainErrorCodeSummaryDAO.class);

    /**
     * STAT_TIME is compared through str_to_date with %Y%m%d, so the bound string must be eight
     * digits such as "20191125".
     */
    private static final String SELECT_SQL = new StringBuilder()
            .append("select id from sms_resend_errcode_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and ")
            .append("ERRCODE =? and SIGN=? and CHANNELID =?").toString();


    /**
     * Returns "0" when STAT_TIME or SPID is missing, when no row matches, and when an error occurs
     * before an id is read.
     */
    public String checkAgainErrorCode(Map record) {
        Connection conn = null;
        String result = "0";
        PreparedStatement selectStatement = null;
        try {
            String statTime = (String) record.get("STAT_TIME");
            // two-digit year dates such as 191125 become 20191125
            if (statTime != null && statTime.length() == 6) {
                statTime = "20" + statTime;
            }
            String spid = (String) record.get("SPID");
            String errcode = (String) record.get("ERRCODE");

            String sign = (String) record.get("SIGN");
            String channelid = (String) record.get("CHANNELID");

            if (statTime != null && spid != null) {
                // Example: SPID 100, channel 7, errcode E1, sign S and day 20191125 give
                // "ag_100_7_E1_S_20191125". A null part appears as "null" in the key.
                String key = "ag_" + spid + "_" + channelid + "_" + errcode + "_" + sign + "_" + statTime;
                String value = JedisUtil.get(key);
                // A cached empty string or "1" counts as a miss and falls through to the database
                // query.
                if (value != null && !"".equals(value) && !"1".equals(value)) {
                    result = value;
                } else {
                    conn = DbUtil.getConnection();

                    selectStatement = conn.prepareStatement(SELECT_SQL);

                    selectStatement.setString(1, statTime);
                    selectStatement.setString(2, spid);
                    selectStatement.setString(3, errcode);
                    selectStatement.setString(4, sign);
                    selectStatement.setString(5, channelid);

                    ResultSet rs = selectStatement.executeQuery();
                    // If several rows match, each id overwrites the previous one, so the last row
                    // read is returned and left in the cache.
                    while (rs.next()) {
                        result = rs.getString("id");
                        // 更新缓存
                        JedisUtil.setex(key, result, 3600);
                    }
                }
            }

        } catch (Exception e) {
            // The error is logged and swallowed; the caller just sees "0", or an id found before
            // the failure.
            logger.error("查询补发/重提数据是否存在异常:" + e.getMessage(), e);
        } finally {
            closeConnection(selectStatement, conn);
        }
        return result;
    }

    /**
     * result starts true and is reset only in the catch. A record without STAT_TIME or SPID
     * therefore returns true although nothing is inserted.
     */
    public boolean insert(Map record) {
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String stat_time = (String) record.get("STAT_TIME");
            String spid = (String) record.get("SPID");
            String allnumber = (String) record.get("ALLNUMBER");
            String errcode = (String) record.get("ERRCODE");
            String channelid = (String) record.get("CHANNELID");

            String sign = (String) record.get("SIGN");

            if (stat_time != null && spid != null) {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                sb.append("INSERT INTO sms_resend_errcode_summary");
                // The column order here must match the bind positions 1 to 5 below.
                sb.append("(STAT_TIME, SPID,ERRCODE,CHANNELID,SIGN");

                // The ALLNUMBER column, its placeholder and its bind use the same non-empty test,
                // keeping the column and value counts equal.
                if (allnumber != null && !"".equals(allnumber)) {
                    sb.append(",ALLNUMBER");
                }

                sb.append(") values(");
                // The widening only needs to happen before binding, since the SQL text uses a
                // placeholder for the date.
                if (stat_time != null && stat_time.length() == 6) {
                    stat_time = "20" + stat_time;
                }
                sb.append("str_to_date(?,'%Y%m%d')");

                sb.append(",").append("?");
                sb.append(",").append("?");

                sb.append(",").append("?");
                sb.append(",").append("?");

                if (allnumber != null && !"".equals(allnumber)) {
                    sb.append(",").append("?");
                }
                sb.append(")");

                String insertSqlCode = sb.toString();

                selectStatement = conn.prepareStatement(insertSqlCode);

                selectStatement.setString(1, stat_time);
                selectStatement.setString(2, spid);
                // String.valueOf on a null errcode binds the text "null", not SQL NULL.
                selectStatement.setString(3, String.valueOf(errcode));
                selectStatement.setString(4, channelid);
                selectStatement.setString(5, sign);
                if (allnumber != null && !"".equals(allnumber)) {
                    selectStatement.setString(6, allnumber);
                }

                int i = selectStatement.executeUpdate();
                if (i > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {
            result = false;
            logger.error("补发/重提数据插入异常:" + e.getMessage(), e);
        } finally {
            closeConnection(selectStatement, conn);
        }
        return result;
    }

    /**
     * Returns true only when at least one row with this id and day was changed; a missing key or
     * an error leaves false.
     */
    public boolean update(Map record, String id) {
        boolean result = false;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String stat_time = (String) record.get("STAT_TIME");

            String spid = (String) record.get("SPID");

            String allnumber = (String) record.get("ALLNUMBER");

            String errcode = (String) record.get("ERRCODE");

            String channelid = (String) record.get("CHANNELID");

            String sign = (String) record.get("SIGN");

            if (stat_time != null && spid != null) {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // SPID=? is always present, so the SET clause stays valid when ALLNUMBER is
                // absent.
                sb.append("UPDATE sms_resend_errcode_summary set SPID=?");

                if (allnumber != null && !"".equals(allnumber)) {
                    // COALESCE treats a NULL count as 0. Example: a stored NULL plus ALLNUMBER "5"
                    // becomes 5.
                    sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
                }

                sb.append(" where id=?");

                sb.append(" and STAT_TIME=");
                if (stat_time != null && stat_time.length() == 6) {
                    stat_time = "20" + stat_time;
                }
                sb.append("str_to_date(?,'%Y%m%d')");
                String updateSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(updateSqlCode);

                // The running index keeps binds aligned: with ALLNUMBER, id is position 3 and the
                // day 4; without it, 2 and 3.
                int index = 1;
                selectStatement.setString(index++, spid);
                if (allnumber != null && !"".equals(allnumber)) {
                    selectStatement.setString(index++, allnumber);
                }
                selectStatement.setString(index++, id);
                selectStatement.setString(index, stat_time);

                int i = selectStatement.executeUpdate();
                if (i > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {
            logger.error("补发/重提数据更新异常:" + e.getMessage(), e);
        } finally {
            closeConnection(selectStatement, conn);
        }
        return result;
    }

    /**
     * Closes the statement before the connection; each failure is printed and not rethrown, so
     * both closes are attempted.
     */
    private void closeConnection(PreparedStatement stmt, Connection conn) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
