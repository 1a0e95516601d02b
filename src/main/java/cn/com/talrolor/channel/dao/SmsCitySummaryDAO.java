/*
 * Keeps per-day submit and arrival totals per SP, channel and city in sms_sp_city_summary, using
 * Redis to remember rows already known to exist. checkRepeat returns false when a row for the
 * record's day, SPID, CHANNELID and CITY is cached or found and true otherwise, caching a hit for
 * a day; insert creates a row and update adds counts to an existing one. Each method widens a
 * six-character STAT_TIME by prefixing "20" before the '%Y%m%d' parse, opens and closes its own
 * connection, binds all values as strings and logs rather than throws failures.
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

public class SmsCitySummaryDAO extends BaseDAO {

	protected static Log logger = LogFactory.getLog(SmsCitySummaryDAO.class);

	/**
	 * Nine entries for the inherited defines field; STAT_TIME and PROVINCE are string-typed, the
	 * rest long.
	 */
	private static  final BindDefine[] bindDefines={
		new BindDefine("STAT_TIME",BindDefine.TYPE_STRING,20),
		new BindDefine("SPID",BindDefine.TYPE_LONG,10),
		new BindDefine("CHANNELID",BindDefine.TYPE_LONG,10),
		new BindDefine("OTYPE",BindDefine.TYPE_LONG,10),
		new BindDefine("PROVINCE",BindDefine.TYPE_STRING,10),
		
		new BindDefine("SUCC",BindDefine.TYPE_LONG,10),
		new BindDefine("FAIL",BindDefine.TYPE_LONG,10),
		new BindDefine("ARRIVE_SUCC",BindDefine.TYPE_LONG,10),
		new BindDefine("ARRIVE_FAIL",BindDefine.TYPE_LONG,10),
		
	};

	@Override
	public void init() throws SQLException {
		defines=bindDefines;
	}

	/**
	 * All four columns use plain =, unlike the null-safe matching of the channel totals query.
	 */
	private static final String selectSqlCode="select SPID from sms_sp_city_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and CHANNELID=? and CITY=?";	
	/**
	 * Returns true when no row is known, including when STAT_TIME or SPID is null or the lookup
	 * throws, so errors read as not a repeat.
	 */
	public boolean checkRepeat(Map record){
		boolean notRepeat=true;
		Connection conn=null;
		PreparedStatement selectStatement=null;
		
		try { 	 
			String stat_time=(String)record.get("STAT_TIME");
			// A six-character yymmdd value gains "20" to become the eight characters '%Y%m%d'
			// expects; this runs before the key is built, so keys hold the widened form.
			if(stat_time!=null&&stat_time.length()==6){
				stat_time="20"+stat_time;
			}
			String spid=(String)record.get("SPID");
			String channelid=(String)record.get("CHANNELID");
			String city=(String)record.get("CITY");
		 
			if(stat_time!=null&&spid!=null){
				
				//查询redis是否存在
				String key=spid+"_"+channelid+"_"+city+"_"+stat_time;
				// Key is SPID, CHANNELID, CITY and the widened day joined by underscores, and the
				// setex below must build the same string; only the cached value "1" counts as a
				// hit.
				String value=JedisUtil.get(key);
				if("1".equals(value)){//如果存在
					notRepeat=false;
				}else{
					conn = DbUtil.getConnection();
					selectStatement =
							conn.prepareStatement(selectSqlCode);
					selectStatement.setString(1, stat_time);
					selectStatement.setString(2, spid);
					selectStatement.setString(3, channelid);
					selectStatement.setString(4, city);
					ResultSet rs=selectStatement.executeQuery();
					// A found row is cached as "1" for 86400 seconds; a miss caches nothing.
					// insert writes no key, so the first check after an insert reaches the
					// database and caches then.
					if(rs.next()){
						notRepeat=false;
						//存入redis
						JedisUtil.setex(spid+"_"+channelid+"_"+city+"_"+stat_time, "1", 86400);
					} 
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}finally{
			try {
				if(selectStatement!=null)selectStatement.close();
				if(conn!=null)conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return notRepeat;
	}
	
	/**
	 * 判断插入
	 * @param record 参数内容
	 */
	public boolean insert(Map record) {
		// Returns true when the insert ran or when nothing was written because STAT_TIME or SPID
		// is null, false when reading the record or running the statement throws; a failure while
		// closing is only logged.
		boolean success=true;
		
		Connection conn=null;
		PreparedStatement selectStatement=null;
		
		try { 	 
			String stat_time=(String)record.get("STAT_TIME");
			String spid=(String)record.get("SPID");
			String channelid=(String)record.get("CHANNELID");
			String city=(String)record.get("CITY");
			String succ=(String)record.get("SUCC");
			String fail=(String)record.get("FAIL");
			String arrive_succ=(String)record.get("ARRIVE_SUCC");
			String arrive_fail=(String)record.get("ARRIVE_FAIL");
			
		
		if(stat_time!=null&&spid!=null){
			conn = DbUtil.getConnection();
			StringBuffer sb=new StringBuffer();
			// values are bound as statement parameters in column order
			List<String> params=new ArrayList<String>();
			// STAT_TIME, SPID, CHANNELID and CITY are always listed and bound; each counter is
			// added only when non-null and non-empty, the record's SUCC and FAIL going to
			// SUBMIT_SUCC and SUBMIT_FAIL. Both chains must keep the same order.
			sb.append("INSERT INTO sms_sp_city_summary(STAT_TIME, SPID,CHANNELID,CITY"); 
			if(succ!=null&&!"".equals(succ)){
				sb.append(",SUBMIT_SUCC"); 
			}			
			
			if(fail!=null&&!"".equals(fail)){
				sb.append(",SUBMIT_FAIL"); 
			}
			if(arrive_succ!=null&&!"".equals(arrive_succ)){
				sb.append(",ARRIVE_SUCC"); 
			}
			if(arrive_fail!=null&&!"".equals(arrive_fail)){
				sb.append(",ARRIVE_FAIL"); 
			}
			
			
			sb.append(") values(");
			if(stat_time!=null&&stat_time.length()==6){
				stat_time="20"+stat_time;
			}
			sb.append("str_to_date(?,'%Y%m%d')"); 
			params.add(stat_time);
			
			sb.append(",?"); 
			params.add(spid);
			sb.append(",?"); 
			params.add(channelid);
			sb.append(",?"); 
			params.add(city);
			if(succ!=null&&!"".equals(succ)){
				sb.append(",?"); 
				params.add(succ);
			}			
			
			if(fail!=null&&!"".equals(fail)){
				sb.append(",?"); 
				params.add(fail);
			}
			if(arrive_succ!=null&&!"".equals(arrive_succ)){
				sb.append(",?"); 
				params.add(arrive_succ);
			}
			if(arrive_fail!=null&&!"".equals(arrive_fail)){
				sb.append(",?"); 
				params.add(arrive_fail);
			}
			
			
			sb.append(")");
			
			String insertSqlCode=sb.toString();
			selectStatement = conn.prepareStatement(insertSqlCode);
			for(int i=0;i<params.size();i++){
				selectStatement.setString(i+1, params.get(i));
			}
			  
			selectStatement.execute();
			success=true;
		}

	} catch (Exception e) {
		success=false;
		e.printStackTrace();
		logger.error(e);
	}finally{
		try {
			if(selectStatement!=null)selectStatement.close();
			if(conn!=null)conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(e);
		}
	}
	return success;
	}

	
	/**
	 * Adds counts to the row matched by SPID, STAT_TIME, CHANNELID and CITY, the same four columns
	 * checkRepeat queries; SPID=? leads the SET list so each optional clause can begin with a
	 * comma.
	 */
	public boolean update(Map record){
		
		   boolean success=true;
			String stat_time=null;
			String spid=null;
			String channelid=null;
			String city=null;
			String succ=null;
			String fail=null;
			String arrive_succ=null;
			String arrive_fail=null;
			
			Connection conn=null;
			PreparedStatement selectStatement=null;
			
			
			try { 	 
				 stat_time=(String)record.get("STAT_TIME");
				 spid=(String)record.get("SPID");
				 channelid=(String)record.get("CHANNELID");
				 city=(String)record.get("CITY");
				 succ=(String)record.get("SUCC");
				 fail=(String)record.get("FAIL");
				 arrive_succ=(String)record.get("ARRIVE_SUCC");
				 arrive_fail=(String)record.get("ARRIVE_FAIL");
			
				if(stat_time!=null&&spid!=null){
					conn = DbUtil.getConnection();
					StringBuffer sb=new StringBuffer();
					// values are bound as statement parameters in order of appearance
					List<String> params=new ArrayList<String>();
					sb.append("UPDATE sms_sp_city_summary set SPID=?"); 
					params.add(spid);
					if(succ!=null&&!"".equals(succ)){
						// A NULL counter counts as 0: NULL plus "4" stores 4, an existing 10
						// becomes 14.
						sb.append(",SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?"); 
						params.add(succ);
					}			
					
					if(fail!=null&&!"".equals(fail)){
						sb.append(",SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?"); 
						params.add(fail);
					}
					if(arrive_succ!=null&&!"".equals(arrive_succ)){
						sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?"); 
						params.add(arrive_succ);
					}
					if(arrive_fail!=null&&!"".equals(arrive_fail)){
						sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?"); 
						params.add(arrive_fail);
					}
					
					// WHERE values are appended as SPID, STAT_TIME, CHANNELID, CITY, matching
					// their placeholders.
					sb.append(" where SPID=?"); 
					params.add(spid);
					
					sb.append(" and STAT_TIME=");
					if(stat_time!=null&&stat_time.length()==6){
						stat_time="20"+stat_time;
					}
					sb.append("str_to_date(?,'%Y%m%d')"); 
					params.add(stat_time);
					
					sb.append(" and CHANNELID=?"); 
					params.add(channelid);
					sb.append(" and CITY=?"); 
					params.add(city);
					
					String updateSqlCode= sb.toString();
					
					selectStatement = conn.prepareStatement(updateSqlCode);  
					for(int i=0;i<params.size();i++){
						selectStatement.setString(i+1, params.get(i));
					}
					// No update count is checked, so true comes back even when no row matched.
					selectStatement.execute();
					success=true;
				}
				
			} catch (Exception e) {
				success=false;
				e.printStackTrace();
				logger.error(e);
			}finally{
				try {
					if(selectStatement!=null)selectStatement.close();
					if(conn!=null)conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e);
				}
			}
			
			return success;
}

		
	
}
