/*
 * Keeps a per-day summary table of SMS submit and delivery counts, keyed by day, SP id, channel id
 * and country code. checkRepeat finds the row id for a key, first through the JedisUtil cache and
 * then in the database, and returns "0" when there is none. insert creates a row with whichever
 * counts are present, and update adds counts onto a row chosen by the same id column that
 * checkRepeat reads. Each call opens and closes its own connection and logs errors instead of
 * throwing them.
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

/**
 * 
 * SP推送，国家汇总统计表
 *
 */
public class SmsCountrySummaryDAO extends BaseDAO{
	protected static Log			logger	= LogFactory.getLog(SmsCountrySummaryDAO.class);
	
	
	/**
	 * Field definitions handed to BaseDAO through init; the count fields are named SUCC and FAIL
	 * here, as in the record keys, while insert and update write them to the SUBMIT_SUCC and
	 * SUBMIT_FAIL columns.
	 */
	private static final BindDefine[] bindDefines=new BindDefine[]{
        	new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),	
        	new BindDefine("SPID", BindDefine.TYPE_LONG, 10),	
        	new BindDefine("CHANNELID", BindDefine.TYPE_LONG, 10),	
        	new BindDefine("COUNTRY_CODE", BindDefine.TYPE_STRING, 50),	
        	new BindDefine("SUCC", BindDefine.TYPE_LONG, 10),	
        	new BindDefine("FAIL", BindDefine.TYPE_LONG, 10),
        	new BindDefine("ARRIVE_SUCC", BindDefine.TYPE_LONG, 10),
        	new BindDefine("ARRIVE_FAIL", BindDefine.TYPE_LONG, 10)
    	};
	
	
	/**
	 * Placeholders in order: the day as yyyyMMdd text parsed by str_to_date, then SP id, channel
	 * id and country code.
	 */
	private static final String selectSqlCode="select id from inter_sp_country_summary "
			+ "where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and CHANNELID=? and COUNTRY_CODE=?";
	
	@Override
	public void init() throws SQLException{
		super.defines=bindDefines;
	}
	
	//根据推送状态报告数据，检查该SP的汇总记录是否已存在，返回已有记录的id，不存在返回"0"
	public String  checkRepeat(Map  record){
			Connection conn=null;
			PreparedStatement selectStatement=null;
			// Stays "0" when the day or SP id is missing, when no row matches, or when an
			// exception is caught before a row is read.
			String id="0";
			try {
				String stat_time =(String)record.get("STAT_TIME");
				// A six-character day is read as yyMMdd and widened to yyyyMMdd by prefixing "20",
				// so the cache key and the query use the same form; insert and update widen it the
				// same way.
				if(stat_time!=null && stat_time.length() == 6){
					stat_time="20"+stat_time;
				}
				String spid =(String)record.get("SPID");
				String channelid =(String)record.get("CHANNELID");
				String country_code =(String)record.get("COUNTRY_CODE");
				
				// A null channel or country is concatenated into the key as the text "null".
				if(stat_time!=null && spid!=null){
					String key="inter_"+spid+"_"+channelid+"_"+country_code+"_"+stat_time;
					
					String  value=JedisUtil.get(key);
					// A missing, empty or "1" cache value is treated as a miss and goes to the
					// database; any other value is taken as the row id.
					if(value==null || "".equals(value) || "1".equals(value)){
						conn=DbUtil.getConnection();
						selectStatement= conn.prepareStatement(selectSqlCode);
						selectStatement.setString(1, stat_time);
						selectStatement.setString(2, spid);
						selectStatement.setString(3, channelid);
						selectStatement.setString(4, country_code);
						ResultSet rs=selectStatement.executeQuery();
						// Only a found id is cached, for 24*3600 = 86400 seconds; a miss leaves
						// the key unset, so the next call queries the database again.
						if(rs.next()){
							id=rs.getString("id");
							//缓存查到的id，一天过期
							JedisUtil.setex(key, id, 24*3600);
						}
					}else{
						id=value;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				logger.error(e);
			} finally {
				try {
					if(selectStatement!=null){
						selectStatement.close();
					}
					if (conn!=null) {
						conn.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e);
				}
			}
			
			return id;
		}
	
	
	//按天，插入汇总数据
	public boolean insert(Map  record){
		// ok becomes false only when an exception is caught; a record without a day or SP id
		// writes nothing and still returns true.
		boolean ok =true;
		Connection conn=null;
		PreparedStatement selectStatement=null;
		try {
			String stat_time =(String)record.get("STAT_TIME");
			String spid =(String)record.get("SPID");
			String channelid =(String)record.get("CHANNELID");
			String country_code =(String)record.get("COUNTRY_CODE");
			String succ =(String)record.get("SUCC");
			String fail =(String)record.get("FAIL");
			String arrive_succ =(String)record.get("ARRIVE_SUCC");
			String arrive_fail =(String)record.get("ARRIVE_FAIL");
			
			
			if(stat_time!=null && spid!=null){
				
				conn=DbUtil.getConnection();
				StringBuffer  sb=new StringBuffer();
				List<String> params=new ArrayList<String>();
				// The four key columns are always written, and each count column is added only
				// when its value is non-null and non-empty. For example, a record holding only
				// SUCC="5" gives columns (STAT_TIME, SPID,CHANNELID,COUNTRY_CODE,SUBMIT_SUCC).
				sb.append("INSERT INTO inter_sp_country_summary(STAT_TIME, SPID,CHANNELID,COUNTRY_CODE");
				
				if(succ!=null && !"".equals(succ)){
					sb.append(",SUBMIT_SUCC");
				}
				if(fail!=null && !"".equals(fail)){
					sb.append(",SUBMIT_FAIL");
				}
				if(arrive_succ!=null && !"".equals(arrive_succ)){
					sb.append(",ARRIVE_SUCC");
				}
				if(arrive_fail!=null && !"".equals(arrive_fail)){
					sb.append(",ARRIVE_FAIL");
				}
				sb.append(") values(");
				
				if(stat_time!=null && stat_time.length() == 6){
					stat_time="20"+stat_time;
				}
				// The values list repeats the column list's optional tests in the same order, so
				// each params entry lines up with its column.
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				
				sb.append(",?");
				params.add(spid);
				sb.append(",?");
				params.add(channelid);
				sb.append(",?");
				params.add(country_code);
				if(succ!=null && !"".equals(succ)){
					sb.append(",?");
					params.add(succ);
				}
				if(fail!=null && !"".equals(fail)){
					sb.append(",?");
					params.add(fail);
				}
				if(arrive_succ!=null && !"".equals(arrive_succ)){
					sb.append(",?");
					params.add(arrive_succ);
				}
				if(arrive_fail!=null && !"".equals(arrive_fail)){
					sb.append(",?");
					params.add(arrive_fail);
				}
				sb.append(")");
				
				String insertSqlCode=sb.toString();
				selectStatement= conn.prepareStatement(insertSqlCode);
				// Every value, counts included, is bound as a string and converted by the
				// database; JDBC parameter indexes start at 1.
				for(int i=0;i<params.size();i++){
					selectStatement.setString(i+1, params.get(i));
				}
				selectStatement.execute();
			
			}
		} catch (Exception e) {
			ok = false;
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement!=null){
					selectStatement.close();
				}
				if (conn!=null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
			
		}
		return ok;
	}
	
	
	
	//按天，更新汇总数据
	public boolean update(Map  record, String  id){
		boolean ok =true;
		Connection conn=null;
		PreparedStatement selectStatement=null;
		try {
			String stat_time =(String)record.get("STAT_TIME");
			String spid =(String)record.get("SPID");
			String channelid =(String)record.get("CHANNELID");
			String country_code =(String)record.get("COUNTRY_CODE");
			String succ =(String)record.get("SUCC");
			String fail =(String)record.get("FAIL");
			String arrive_succ =(String)record.get("ARRIVE_SUCC");
			String arrive_fail =(String)record.get("ARRIVE_FAIL");
			
			
			if(stat_time!=null && spid!=null){
				
				conn=DbUtil.getConnection();
				StringBuffer  sb=new StringBuffer();
				List<String> params=new ArrayList<String>();
				// Opening the SET list with SPID=? lets each optional counter clause be appended
				// with a leading comma.
				sb.append("UPDATE inter_sp_country_summary set SPID=?");
				params.add(spid);
				
				if(succ!=null && !"".equals(succ)){
					// COALESCE treats a NULL counter as 0: NULL plus 5 gives 5, and 3 plus 5 gives
					// 8.
					sb.append(",SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?");
					params.add(succ);
				}
				if(fail!=null && !"".equals(fail)){
					sb.append(",SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?");
					params.add(fail);
				}
				if(arrive_succ!=null && !"".equals(arrive_succ)){
					sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?");
					params.add(arrive_succ);
				}
				if(arrive_fail!=null && !"".equals(arrive_fail)){
					sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?");
					params.add(arrive_fail);
				}
				
				// The row must match both the id and the day; a mismatch updates no rows, and ok
				// stays true because the row count is not checked.
				sb.append(" where id=?");
				params.add(id);
				sb.append(" and STAT_TIME=");
				if(stat_time!=null && stat_time.length() == 6){
					stat_time="20"+stat_time;
				}
				sb.append("str_to_date(?,'%Y%m%d')");
				params.add(stat_time);
				
				String updateSqlCode=sb.toString();
				selectStatement= conn.prepareStatement(updateSqlCode);
				for(int i=0;i<params.size();i++){
					selectStatement.setString(i+1, params.get(i));
				}
				selectStatement.execute();
			
			}
		} catch (Exception e) {
			ok = false;
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement!=null){
					selectStatement.close();
				}
				if (conn!=null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
			
		}
		return ok;
	}
	

	
}
