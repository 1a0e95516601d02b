/*
 * Maintains per-day rows of aim_sp_province_summary keyed by SPID, channel, OTYPE and province,
 * with submit and arrival success and failure counts. checkRepeat finds a row id, trying Redis
 * before the database and caching a hit for a day. insert creates a row, and update adds the
 * counts onto an existing row by id and day. Both writes append an optional column and placeholder
 * for each non-empty count, then bind values in the same order, so the two lists must stay in
 * step. The map's SUCC and FAIL values go to the SUBMIT_SUCC and SUBMIT_FAIL columns.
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

public class AimProvinceSummaryDAO extends BaseDAO {
    protected static Log logger = LogFactory.getLog(AimProvinceSummaryDAO.class);

    /**
     * Entries are named by map keys, not columns: SUCC and FAIL here are written to SUBMIT_SUCC
     * and SUBMIT_FAIL by the SQL below.
     */
    private static final BindDefine[] this_defines = {

            new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
            new BindDefine("SPID", BindDefine.TYPE_LONG, 10),
            new BindDefine("CHANNELID", BindDefine.TYPE_LONG, 10),
            new BindDefine("OTYPE", BindDefine.TYPE_LONG, 10),
            new BindDefine("PROVINCE", BindDefine.TYPE_STRING, 10),

            new BindDefine("SUCC", BindDefine.TYPE_LONG, 10),
            new BindDefine("FAIL", BindDefine.TYPE_LONG, 10),
            new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),
            new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10),

    };

    /**
     * Points the inherited defines field at the shared static table; nothing else is prepared
     * here.
     */
    @Override
    public void init() throws SQLException {
        defines = this_defines;
    }

    /**
     * All five key columns must match, with the day given as an eight-digit yyyyMMdd string.
     */
    private static final String selectSqlCode = new StringBuilder()
            .append("select id from aim_sp_province_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and ")
            .append("CHANNELID=? and OTYPE=? and PROVINCE=?").toString();


    /**
     * Returns "0" when STAT_TIME or SPID is missing, when no row matches, or when an error occurs.
     */
    public String checkRepeat(Map record) {
        String result = "0";
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String stat_time = (String) record.get("STAT_TIME");
            // two-digit year dates such as 191125 become 20191125
            if (stat_time != null && stat_time.length() == 6) {
                stat_time = "20" + stat_time;
            }
            String spid = (String) record.get("SPID");

            String channelid = (String) record.get("CHANNELID");
            String otype = (String) record.get("OTYPE");
            String province = (String) record.get("PROVINCE");

            if (stat_time != null && spid != null) {
                // Example: SPID 100, channel 7, OTYPE 1, province GD and day 20191125 give
                // "aimprovc_100_7_1_GD_20191125".
                String key = "aimprovc_" + spid + "_" + channelid + "_" + otype + "_" + province + "_" + stat_time;
                String value = JedisUtil.get(key);
                // An empty or "1" cached value is treated as a miss and the database is queried.
                if (value != null && !"".equals(value) && !"1".equals(value)) {
                    result = value;
                } else {
                    conn = DbUtil.getConnection();

                    selectStatement = conn.prepareStatement(selectSqlCode);

                    selectStatement.setString(1, stat_time);
                    selectStatement.setString(2, spid);
                    selectStatement.setString(3, channelid);
                    selectStatement.setString(4, otype);
                    selectStatement.setString(5, province);


                    ResultSet rs = selectStatement.executeQuery();

                    // Only the first matching row is read, and its id is cached for 86400 seconds.
                    if (rs.next()) {
                        result = rs.getString("id");
                        JedisUtil.setex(key, result, 86400);
                    }
                }
            }

        } catch (Exception e) {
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
                logger.error(e);
            }
        }

        return result;
    }

    /**
     * Returns true when STAT_TIME or SPID is missing and nothing is written. It returns false on
     * an SQL error or a failed close.
     */
    public boolean insert(Map record) {
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String stat_time = (String) record.get("STAT_TIME");

            String spid = (String) record.get("SPID");

            String channelid = (String) record.get("CHANNELID");
            String otype = (String) record.get("OTYPE");
            String province = (String) record.get("PROVINCE");

            String succ = (String) record.get("SUCC");
            String fail = (String) record.get("FAIL");

            String arrive_succ = (String) record.get("ARRIVE_SUCC");
            String arrive_fail = (String) record.get("ARRIVE_FAIL");

            if (stat_time != null && spid != null) {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();

                sb.append("INSERT INTO aim_sp_province_summary");

                // These five columns are always written; the four count columns follow only when
                // non-empty.
                sb.append("(STAT_TIME, SPID,CHANNELID,OTYPE,PROVINCE");

                // Example: SUCC "3", FAIL "", ARRIVE_SUCC null and ARRIVE_FAIL "1" add SUBMIT_SUCC
                // and ARRIVE_FAIL, giving seven placeholders in total.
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

                sb.append(",?");
                sb.append(",?");
                sb.append(",?");
                sb.append(",?");

                if (succ != null && !"".equals(succ)) {
                    sb.append(",?");
                }
                if (fail != null && !"".equals(fail)) {
                    sb.append(",?");
                }
                if (arrive_succ != null && !"".equals(arrive_succ)) {
                    sb.append(",?");
                }
                if (arrive_fail != null && !"".equals(arrive_fail)) {
                    sb.append(",?");
                }
                sb.append(")");
                String insertSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(insertSqlCode);

                // The binds follow the same sequence of tests as the column list, so each value
                // meets its own placeholder.
                int index = 1;
                selectStatement.setString(index++, stat_time);
                selectStatement.setString(index++, spid);
                selectStatement.setString(index++, channelid);
                selectStatement.setString(index++, otype);
                // A null province is bound as the text "null".
                selectStatement.setString(index++, String.valueOf(province));
                if (succ != null && !"".equals(succ)) {
                    selectStatement.setString(index++, succ);
                }
                if (fail != null && !"".equals(fail)) {
                    selectStatement.setString(index++, fail);
                }
                if (arrive_succ != null && !"".equals(arrive_succ)) {
                    selectStatement.setString(index++, arrive_succ);
                }
                if (arrive_fail != null && !"".equals(arrive_fail)) {
                    selectStatement.setString(index++, arrive_fail);
                }

                // Success is reported whenever the statement runs without an exception; the row
                // count is not checked.
                selectStatement.execute();
                result = true;
            }

        } catch (Exception e) {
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
                // A failure while closing turns an otherwise successful insert into false.
                logger.error(e);
                result = false;
            }

        }

        return result;
    }

    /**
     * result starts true, so a record without STAT_TIME or SPID returns true without touching the
     * table.
     */
    public boolean update(Map record, String id) {
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String stat_time = (String) record.get("STAT_TIME");

            String spid = (String) record.get("SPID");

            String channelid = (String) record.get("CHANNELID");
            String otype = (String) record.get("OTYPE");
            String province = (String) record.get("PROVINCE");

            String succ = (String) record.get("SUCC");
            String fail = (String) record.get("FAIL");

            String arrive_succ = (String) record.get("ARRIVE_SUCC");
            String arrive_fail = (String) record.get("ARRIVE_FAIL");


            if (stat_time != null && spid != null) {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // SPID=? keeps the SET clause valid when no count is present.
                sb.append("UPDATE aim_sp_province_summary set SPID=?");

                // Counts are added, not replaced. Example: a NULL SUBMIT_SUCC plus SUCC "3"
                // becomes 3, and a later "2" makes 5.
                if (succ != null && !"".equals(succ)) {
                    sb.append(",SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?");
                }
                if (fail != null && !"".equals(fail)) {
                    sb.append(",SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?");
                }

                if (arrive_succ != null && !"".equals(arrive_succ)) {
                    sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?");
                }
                if (arrive_fail != null && !"".equals(arrive_fail)) {
                    sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?");
                }
                // The row must match both the id and the day; the day is bound last.
                sb.append(" where id=?");

                sb.append(" and STAT_TIME=");
                if (stat_time != null && stat_time.length() == 6) {
                    stat_time = "20" + stat_time;
                }
                sb.append("str_to_date(?,'%Y%m%d')");

                String updateSqlCode = sb.toString();

                selectStatement = conn.prepareStatement(updateSqlCode);

                // Example with only SUCC and ARRIVE_FAIL present: SPID 1, SUCC 2, ARRIVE_FAIL 3,
                // id 4, day 5.
                int index = 1;
                selectStatement.setString(index++, spid);
                if (succ != null && !"".equals(succ)) {
                    selectStatement.setString(index++, succ);
                }
                if (fail != null && !"".equals(fail)) {
                    selectStatement.setString(index++, fail);
                }
                if (arrive_succ != null && !"".equals(arrive_succ)) {
                    selectStatement.setString(index++, arrive_succ);
                }
                if (arrive_fail != null && !"".equals(arrive_fail)) {
                    selectStatement.setString(index++, arrive_fail);
                }
                selectStatement.setString(index++, id);
                selectStatement.setString(index, stat_time);

                // true is set even when no row matches the id and day, because the update count is
                // not read.
                selectStatement.execute();
                result = true;
            }

        } catch (Exception e) {
            result = false;
            // Logs the whole record map with the message so the failing input can be traced.
            logger.error(record + "_" + e.getMessage(), e);
        } finally {
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                result = false;
                logger.error(e);
            }

        }

        return result;
    }
}
