/*
 * Reads SMS alarm settings and daily send statistics from the database, taking a fresh DbUtil
 * connection for each call and closing it in a finally block. getMonitorConfig turns every enabled
 * alarm_sp_arrive row into a SpSmsMonitorEntry. The two static methods total one day's submit and
 * arrive counts, for a single SP or a single channel, and return them in maps keyed by result
 * column name. No state is shared between calls, and each query method reports failures only by
 * printing and logging them, then returning whatever it had collected.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.SpSmsMonitorEntry;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpSmsArriveAlarmDao extends BaseDAO {
    /**
     * IFNULL supplies defaults so the getInt calls never see NULL for these columns: an unset
     * alarm_interval_time becomes 1, delay_time becomes 5, and the rate and rate-time columns
     * become 0. Only rows whose alarm_flag is 1 are returned, and the aliases must match the
     * labels read in getMonitorConfig, including submit_succ_rateTtme as spelled.
     */
    private static final String SELECT_SQL = "SELECT id, sp_id, alarm_type, auto_switch_channel," +
            "IFNULL(alarm_interval_time,1) alarm_interval_time, alarm_content, IFNULL(arrive_succ_ratetime,0)  arrive_succ_ratetime," +
            "IFNULL(arrive_succ_rate,0) arrive_succ_rate,IFNULL(submit_succ_rateTtme,0) submit_succ_rateTtme," +
            "IFNULL(submit_succ_rate,0)  submit_succ_rate,phone,email,IFNULL(delay_time,5) delay_time FROM alarm_sp_arrive where alarm_flag=1";
    /**
     * Unlike SpSmsStatisticDAO.init, this assigns neither insertSql nor defines.
     */
    @Override
    public void init() throws SQLException {
    }

    /**
     * Returns an empty list, not null, when nothing matches or when the connection or query fails;
     * if an exception occurs mid-scan, the entries already added are still returned. Example: a
     * row with both delay_time and alarm_interval_time NULL yields an entry with delayTime 5 and
     * cycle 1.
     */
    public List<SpSmsMonitorEntry> getMonitorConfig(){
        List<SpSmsMonitorEntry> res=new ArrayList<>();
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(SELECT_SQL);
            ResultSet rs =selectStatement.executeQuery();
            while (rs.next()){
                SpSmsMonitorEntry entry=new SpSmsMonitorEntry();
                entry.setSpId(rs.getLong("sp_id"));
                entry.setArriveInterval(rs.getInt("arrive_succ_ratetime"));
                entry.setArriveRate(rs.getInt("arrive_succ_rate"));
                entry.setSubmitInterval(rs.getInt("submit_succ_rateTtme"));
                entry.setSubmitRate(rs.getInt("submit_succ_rate"));
                entry.setDelayTime(rs.getInt("delay_time"));
                entry.setAlarmType(rs.getString("alarm_type"));
                entry.setCycle(rs.getInt("alarm_interval_time"));
                entry.setAlarmContent(rs.getString("alarm_content"));
                entry.setPhone(rs.getString("phone"));
                entry.setEmail(rs.getString("email"));
                res.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        } finally {
            try {
                if (selectStatement != null)
                    selectStatement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e);
            }
        }
        return res;
    }


    /**
     * Binds the year-month-day date string to both date placeholders, so the window runs from that
     * day's midnight up to but not including the next midnight. Each matching row overwrites the
     * same five keys, so with several rows the last one read wins. With no rows, or on any
     * failure, the map is empty; NULL counts arrive as 0 through IFNULL.
     */
    public static Map<String,Long> getStatistics(long spId,String date){
        Map<String,Long> res=new HashMap<>();
        String sql="SELECT id, spid," +
                "IFNULL(succ,0) succ,IFNULL(fail,0) fail, " +
                "IFNULL(allnumber,0) allnumber," +
                "IFNULL(arrive_succ,0) arrive_succ,IFNULL(arrive_fail,0) arrive_fail " +
                "FROM sms_sp_summary " +
                "WHERE spid=? AND stat_time >= str_to_date( ?, '%Y-%m-%d' ) " +
                "AND stat_time < DATE_ADD( str_to_date( ?, '%Y-%m-%d' ), INTERVAL 1 DAY )";
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(sql);
            selectStatement.setLong(1, spId);
            selectStatement.setString(2, date);
            selectStatement.setString(3, date);
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                res.put("allnumber",rs.getLong("allnumber"));
                res.put("succ",rs.getLong("succ"));
                res.put("fail",rs.getLong("fail"));
                res.put("arrive_succ",rs.getLong("arrive_succ"));
                res.put("arrive_fail",rs.getLong("arrive_fail"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }finally {
            try {
                if (selectStatement != null)
                    selectStatement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e);
            }
        }
        return res;
    }

    /**
     * Unlike getStatistics, this sums the channel's province summary rows for the day. Because the
     * SUMs have no GROUP BY, the query yields one row even when nothing matches. SUM over no rows
     * is NULL and getLong reads SQL NULL as 0, so the map then holds succ, fail, arrive_succ and
     * arrive_fail all equal to 0. The map never contains allnumber and is empty only on failure.
     */
    public static Map<String,Long> getChannelStatistics(String channelId,String date){
        Map<String,Long> res=new HashMap<>();
        String sql="SELECT channelid,sum(IFNULL(submit_succ,0)) succ,sum(IFNULL(submit_fail,0)) fail," +
                "sum(IFNULL(arrive_succ,0)) arrive_succ,sum(IFNULL(arrive_fail,0)) arrive_fail " +
                "FROM sms_sp_province_summary " +
                "WHERE channelid=? AND stat_time >= str_to_date( ?, '%Y-%m-%d' ) " +
                "AND stat_time < DATE_ADD( str_to_date( ?, '%Y-%m-%d' ), INTERVAL 1 DAY )";
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(sql);
            selectStatement.setString(1, channelId);
            selectStatement.setString(2, date);
            selectStatement.setString(3, date);
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                res.put("succ",rs.getLong("succ"));
                res.put("fail",rs.getLong("fail"));
                res.put("arrive_succ",rs.getLong("arrive_succ"));
                res.put("arrive_fail",rs.getLong("arrive_fail"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }finally {
            try {
                if (selectStatement != null)
                    selectStatement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e);
            }
        }
        return res;
    }
}
