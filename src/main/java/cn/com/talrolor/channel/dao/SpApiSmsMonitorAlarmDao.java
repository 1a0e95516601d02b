/*
 * Loads API SMS monitoring and alarm settings for SP accounts from alarm_sp_api, keeping only rows
 * whose alarm_flag is 1, and turns each row into an ApiSmsMonitorEntry. IFNULL in the query turns
 * missing numeric settings into 0, so thresholds, intervals and counts come back as 0 rather than
 * NULL.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.ApiSmsMonitorEntry;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SpApiSmsMonitorAlarmDao extends BaseDAO{

    private static final String SELECT_SQL = "SELECT id, sp_id, alarm_content, IFNULL(no_send_time,0) no_send_time, IFNULL(submit_succ_ratetime,0) submit_succ_ratetime, " +
            "IFNULL(submit_succ_rate,0) submit_succ_rate, audit_num_type," +
            "IFNULL(audit_num_rate,0)  audit_num_rate," +
            "IFNULL(audit_num_time,0)   audit_num_time," +
            "IFNULL(audit_num,0)  audit_num, alarm_type," +
            "IFNULL(alarm_num,0)   alarm_num," +
            "IFNULL(alarm_interval_time,0)   alarm_interval_time," +
            "phone,email FROM alarm_sp_api where alarm_flag=1";

    /**
     * Left empty: this DAO sets no insert SQL or bindings.
     */
    @Override
    public void init() throws SQLException {
    	
    }
    
    /**
     * 查询SP账户数据库,获取API监控告警信息
     */
    public List<ApiSmsMonitorEntry> getApiMonitorConfig(){
        // The list is empty when no row is enabled or the query fails; if an error occurs partway
        // through reading rows, the entries read before it are still returned.
        List<ApiSmsMonitorEntry> res = new ArrayList<>();
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(SELECT_SQL);
            ResultSet rs = selectStatement.executeQuery();
            while(rs.next()){

                ApiSmsMonitorEntry entry = new ApiSmsMonitorEntry();

                entry.setSpId(rs.getLong("sp_id"));
                //无消息获取时间
                entry.setRevInterval(rs.getInt("no_send_time"));
                // submit_succ_ratetime feeds the success-rate interval, not the rate itself.
                entry.setSucRateInterval(rs.getInt("submit_succ_ratetime"));

                //提交成功率
                entry.setSucRate(rs.getInt("submit_succ_rate"));
                // audit_num_type and alarm_type are not wrapped in IFNULL, so they can be null.
                entry.setAuditType(rs.getString("audit_num_type"));
                entry.setAudInterval(rs.getInt("audit_num_time"));
                entry.setAuditRate(rs.getInt("audit_num_rate"));
                entry.setAuditNo(rs.getInt("audit_num"));
                entry.setAlarmType(rs.getString("alarm_type"));
                // Column and setter names differ here: alarm_interval_time feeds Interval and
                // alarm_num feeds AlarmTimes.
                entry.setInterval(rs.getInt("alarm_interval_time"));
                entry.setAlarmTimes(rs.getInt("alarm_num"));

                entry.setAlarmContent(rs.getString("alarm_content"));
                entry.setPhone(rs.getString("phone"));
                entry.setEmail(rs.getString("email"));

                res.add(entry);

            }
        }catch (Exception e){
            e.printStackTrace();
            logger.error(e);
        }finally {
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

        return res;
    }
}
