/*
 * Keeps per-day summary rows in mms_sp_tem_summary, keyed by STAT_TIME, SPID, CHANNELID, OTYPE and
 * CONTENT. checkRepeat looks for a row with that key, insert writes a new row, and update adds
 * counts to the row matching the same key. Every method reads its fields as Strings from the given
 * Map, opens its own connection from DbUtil and closes the statement and then the connection in
 * finally. A six-character STAT_TIME is taken as yyMMdd and prefixed with "20", so str_to_date
 * with '%Y%m%d' receives eight digits.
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

/**
 * <p>
 * 模板汇总
 * </p>
 *
 */
public class MmsTemSummaryDAO extends BaseDAO {
    protected static Log logger = LogFactory.getLog(MmsTemSummaryDAO.class);

    /**
     * Column bind definitions (name, type, size) that init installs as the inherited defines; they
     * name SUCC and FAIL, while insert and update write the SUBMIT_SUCC and SUBMIT_FAIL columns.
     */
    private static final BindDefine[] bindDefines = {
            new BindDefine("STAT_TIME", BindDefine.TYPE_STRING,20),
            new BindDefine("SPID", BindDefine.TYPE_LONG,10),
            new BindDefine("CHANNELID", BindDefine.TYPE_LONG,10),
            new BindDefine("OTYPE", BindDefine.TYPE_LONG,10),
            new BindDefine("CONTENT", BindDefine.TYPE_STRING,100),
            new BindDefine("SUCC", BindDefine.TYPE_LONG,10),
            new BindDefine("FAIL", BindDefine.TYPE_LONG,10),
            new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG,10),
            new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG,10)
    };
    /**
     * Matches on the full five-part key; STAT_TIME must be bound as yyyyMMdd digits for
     * str_to_date to parse it.
     */
    private static final String selectSqlCode = "select id from mms_sp_tem_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and CHANNELID=? and OTYPE=? and CONTENT=?";

    @Override
    public void init() throws SQLException {
        defines = bindDefines;
    }

    /**
     * 查找是否已有相同记录，已存在返回false
     * @param record
     * @return
     */
    public boolean checkRepeat(Map record) {
        // true means "no matching row"; it also stays true when the key is incomplete or any
        // exception occurs, so a failed lookup reads the same as no repeat.
        boolean b = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String stat_time = (String) record.get("STAT_TIME");
            // A yyMMdd value becomes 20yyMMdd; values of any other length pass through unchanged.
            if (stat_time != null &&  stat_time.length() == 6) {
                stat_time = "20" + stat_time;
            }
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String otype = (String) record.get("OTYPE");
            String content = (String) record.get("CONTENT");

            // Only date and SPID are required; a null CHANNELID, OTYPE or CONTENT is still bound,
            // and an SQL comparison with null matches no row, so the result stays true.
            if (stat_time == null || spid == null) {
                return b;
            }
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(selectSqlCode);
            selectStatement.setString(1, stat_time);
            selectStatement.setString(2, spid);
            selectStatement.setString(3, channelid);
            selectStatement.setString(4, otype);
            selectStatement.setString(5, content);
            ResultSet rs = selectStatement.executeQuery();
            // Any row at all flips the result to false; the loop only drains the result set.
            while (rs.next()) { // 检查下一条数据
                b = false;
            }
        } catch(Exception e) {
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
        return b;
    }

    /**
     * 保存记录
     * @param record
     * @return
     */
    public boolean insert(Map record) {
        // Returns true without writing when STAT_TIME or SPID is missing, so true does not prove a
        // row was stored.
        boolean b = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            String stat_time = (String) record.get("STAT_TIME");
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String otype = (String) record.get("OTYPE");
            String content = (String) record.get("CONTENT");
            String succ = (String) record.get("SUCC");
            String fail = (String) record.get("FAIL");
            String arrive_succ = (String) record.get("ARRIVE_SUCC");
            String arrive_fail = (String) record.get("ARRIVE_FAIL");
            if (stat_time == null || spid == null) {
                return b;
            }
            conn = DbUtil.getConnection();
            // The column list and the value list are built in two passes with the same four
            // conditions, so each optional column and its placeholder must be added in the same
            // order or values land in the wrong columns.
            StringBuffer sb = new StringBuffer();
            List<String> params = new ArrayList<String>();
            sb.append("INSERT INTO mms_sp_tem_summary(STAT_TIME, SPID,CHANNELID,OTYPE,CONTENT");
            // The SUCC key feeds the SUBMIT_SUCC column and FAIL feeds SUBMIT_FAIL; null or empty
            // counts are left out of the statement entirely.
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
            // Padding happens here, after the column list and just before the date value is queued
            // for binding.
            if (stat_time != null && stat_time.length() == 6) {
                stat_time = "20" + stat_time;
            }
            // Example: with SUCC "5" and every other count empty, the SQL ends as
            // CONTENT,SUBMIT_SUCC) values(str_to_date(?,'%Y%m%d'),?,?,?,?,?) with six parameters.
            sb.append("str_to_date(?,'%Y%m%d')");
            params.add(stat_time);
            sb.append(",?");
            params.add(spid);
            sb.append(",?");
            params.add(channelid);
            sb.append(",?");
            params.add(otype);
            sb.append(",?");
            params.add(content);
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
            // Every value, counts included, is bound with setString in list order, which matches
            // placeholder order.
            for (int i = 0; i < params.size(); i++) {
                selectStatement.setString(i + 1, params.get(i));
            }
            selectStatement.execute();
            b = true;
        }catch (Exception e) {
            // Any exception, including a failed execute, makes the method return false.
            b = false;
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
        return b;
    }

    /**
     * 更新记录
     * @param record
     * @return
     */
    public boolean update(Map record) {
        // Like insert, returns true with no database call when STAT_TIME or SPID is missing.
        boolean b = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            String stat_time = (String) record.get("STAT_TIME");
            String spid = (String) record.get("SPID");
            String channelid = (String) record.get("CHANNELID");
            String otype = (String) record.get("OTYPE");
            String content = (String) record.get("CONTENT");
            String succ = (String) record.get("SUCC");
            String fail = (String) record.get("FAIL");
            String arrive_succ = (String) record.get("ARRIVE_SUCC");
            String arrive_fail = (String) record.get("ARRIVE_FAIL");
            if (stat_time == null || spid == null) {
                return b;
            }
            conn = DbUtil.getConnection();
            StringBuffer sb = new StringBuffer();
            List<String> params = new ArrayList<String>();
            // Setting SPID to its own value keeps the SET clause non-empty, so each optional
            // increment can start with a comma even when no count is present.
            sb.append("UPDATE mms_sp_tem_summary set SPID=?");
            params.add(spid);
            if (succ != null && !"".equals(succ)) {
                // COALESCE treats a null column as 0 before adding, so the first increment on an
                // empty column stores the delta itself.
                sb.append(",SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?");
                params.add(succ);
            }
            if (fail != null && !"".equals(fail)) {
                sb.append(",SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?");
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
            // Parameter order follows placeholder order: SPID, the present counts, SPID again,
            // date, CHANNELID, OTYPE, CONTENT; for example SUCC "3" and ARRIVE_FAIL "1" give eight
            // parameters.
            sb.append(" where SPID=?");
            params.add(spid);
            sb.append(" and STAT_TIME=");
            // Same yyMMdd padding as checkRepeat, so update targets the same row checkRepeat
            // found.
            if (stat_time != null && stat_time.length() == 6) {
                stat_time = "20" + stat_time;
            }
            sb.append("str_to_date(?,'%Y%m%d')");
            params.add(stat_time);
            sb.append(" and CHANNELID=?");
            params.add(channelid);
            sb.append(" and OTYPE=?");
            params.add(otype);
            sb.append(" and CONTENT=?");
            params.add(content);

            String updateSqlCode = sb.toString();
            selectStatement = conn.prepareStatement(updateSqlCode);
            for (int i = 0; i < params.size(); i++) {
                selectStatement.setString(i + 1, params.get(i));
            }
            // The affected row count is not read, so true is returned even when no row matched the
            // key.
            selectStatement.execute();
            b = true;
        }catch (Exception e) {
            b = false;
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
        return b;
    }

}
