/*
 * Keeps per-day channel counters in PA_DAY_COUNT, with Redis in front of the duplicate lookup.
 * checkRepeat finds the id of the row matching a record's day, channel, SP, province, OTYPE and
 * INTERTYPE, caches that id in Redis for a day, and returns "0" when no row matches; its result
 * fits the id parameter of update. insert writes a new row from whichever fields are filled in,
 * while update adds the record's submit and report counts onto an existing row. Each method opens
 * and closes its own connection, binds every value as a string, logs exceptions instead of
 * throwing them, and writes nothing when TOTAL_TIME or CHANNELID is missing.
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

public class SmsChannelSummaryDAO extends BaseDAO {

	protected static Log logger = LogFactory.getLog(SmsChannelSummaryDAO.class);

	/**
	 * Field layout that init hands to the inherited defines field: fifteen entries, of which only
	 * TOTAL_TIME is string-typed.
	 */
	private static  final BindDefine[] bindDefines={
		new BindDefine("TOTAL_TIME",BindDefine.TYPE_STRING,20),
		new BindDefine("CHANNELID",BindDefine.TYPE_LONG,10),
		new BindDefine("SUBMITRESP_SUCC",BindDefine.TYPE_LONG,11),
		
		new BindDefine("SUBMITRESP_FAIL",BindDefine.TYPE_LONG,11),
		new BindDefine("REPORT_SUCC",BindDefine.TYPE_LONG,11),
		new BindDefine("REPORT_FAIL",BindDefine.TYPE_LONG,11),
		
		new BindDefine("RESENDSUBMIT_SUCC",BindDefine.TYPE_LONG,11),
		new BindDefine("RESENDSUBMIT_FAIL",BindDefine.TYPE_LONG,11),
		new BindDefine("RESENDARRIVE_SUCC",BindDefine.TYPE_LONG,11),
		
		new BindDefine("RESENDARRIVE_FAIL",BindDefine.TYPE_LONG,11),
		new BindDefine("BERESENDSUBMIT_SUCC",BindDefine.TYPE_LONG,11),
		new BindDefine("BERESENDSUBMIT_FAIL",BindDefine.TYPE_LONG,11),
		
		new BindDefine("BERESENDARRIVE_SUCC",BindDefine.TYPE_LONG,11),
		new BindDefine("BERESENDARRIVE_FAIL",BindDefine.TYPE_LONG,11),
		new BindDefine("SPID",BindDefine.TYPE_LONG,11),
		
	};

	@Override
	public void init() throws SQLException {
		defines=bindDefines;
	}

	/**
	 * TOTAL_TIME is parsed as an eight-digit year-month-day string and CHANNELID uses plain
	 * equality; the other four use MySQL's null-safe <=> against nullif(?,''), so a null or empty
	 * parameter matches only a NULL column, e.g. SPID "" finds rows whose SP_ID is NULL.
	 */
	private static final String selectSqlCode="select id from pa_day_count where TOTAL_TIME=str_to_date(?,'%Y%m%d') and CHANNELID=?  and SP_ID <=> nullif(?,'') and province <=> nullif(?,'')  and otype <=> nullif(?,'') and  intertype <=> nullif(?,'') ";
	/**
	 * Returns the matching row's id, or "0" when no row matches, when TOTAL_TIME or CHANNELID is
	 * null, or when the lookup throws before an id is read.
	 */
	public String checkRepeat(Map record){
		String result = "0";
		
		Connection conn=null;
		PreparedStatement selectStatement=null;
		
		try { 	 
			String stat_time=(String)record.get("TOTAL_TIME");
			String channelid=(String)record.get("CHANNELID");
			String spid=(String)record.get("SPID");
			String intertype=(String)record.get("INTERTYPE");
			String province=(String)record.get("PROVINCE");
			String otype=(String)record.get("OTYPE");
		 
			if(stat_time!=null&&channelid!=null){
				
				//查询redis是否存在
				String key=channelid+"_"+spid+"_"+otype+"_"+province+"_"+stat_time+"_"+intertype;
				// A null field becomes the text "null" in the key while an empty one adds nothing,
				// so null and "" get separate cache entries though the query treats them alike;
				// the setex below must build the identical string.
				String value=JedisUtil.get(key);
				// Only a non-empty value other than "1" is used as a cached id; null, empty and
				// "1" all go to the database.
				if(value==null||"".equals(value)||"1".equals(value)){
					conn = DbUtil.getConnection();
					selectStatement =
							conn.prepareStatement(selectSqlCode);
					selectStatement.setString(1, stat_time);
					selectStatement.setString(2, channelid);
					selectStatement.setString(3, spid);
					selectStatement.setString(4, province);
					selectStatement.setString(5, otype);
					selectStatement.setString(6, intertype);
					ResultSet rs=selectStatement.executeQuery();
					// Only the first matching row is read; a hit is cached for 86400 seconds,
					// while a miss caches nothing, so later calls keep querying until a row
					// exists.
					if(rs.next()){
						result = rs.getString("id");
						JedisUtil.setex(channelid+"_"+spid+"_"+otype+"_"+province+"_"+stat_time+"_"+intertype, result, 86400);
					} 
				}else{
					result = value;
				}
			}

		} catch (Exception e) {
			// Failures are logged and swallowed, so callers cannot tell a failed lookup from a
			// missing row.
			logger.error(e);
		}finally{
			try {
				if(selectStatement!=null)selectStatement.close();
				if(conn!=null)conn.close();
			} catch (SQLException e) {
				logger.error(e);
			}
		}
		return result;
	}
	
	/**
	 * 判断插入
	 * @param record 参数内容
	 */
	public boolean insert(Map record) {
		// Returns true when the insert ran or when nothing was written because TOTAL_TIME or
		// CHANNELID is null; false when an exception is thrown, including the ClassCastException
		// from a record value that is not a String.
		boolean success=true;
		String stat_time=null;
		String spId=null;
		String channelid=null;
		String submitresp_succ=null;
		String submitresp_fail=null;
		String report_succ=null;
		String report_fail=null;
		String province = null;
		String nettype = null;
		String otype = null;
		String price = null;
		String intertype=null;
		
		Connection conn=null;
		PreparedStatement selectStatement=null;
		
		try { 	 
			stat_time=(String)record.get("TOTAL_TIME");
			channelid=(String)record.get("CHANNELID");
			submitresp_succ=(String)record.get("SUBMITRESP_SUCC");
			submitresp_fail=(String)record.get("SUBMITRESP_FAIL");
			report_succ=(String)record.get("REPORT_SUCC");
			report_fail=(String)record.get("REPORT_FAIL");
			spId = (String)record.get("SPID");
			province = (String)record.get("PROVINCE");
			otype = (String)record.get("OTYPE");
			price = (String)record.get("PRICE");
			nettype = (String)record.get("NETTYPE");
			intertype = (String)record.get("INTERTYPE");
			
		
		if(stat_time!=null&&channelid!=null){
			conn = DbUtil.getConnection();
			StringBuffer sb=new StringBuffer();
			// values are bound as statement parameters in column order
			List<String> params=new ArrayList<String>();
			// Column names and placeholders come from two chains of identical conditions in
			// identical order; an optional column is included only when non-null and non-empty,
			// and the chains must stay in step or values land in the wrong columns.
			sb.append("INSERT INTO PA_DAY_COUNT(TOTAL_TIME, CHANNELID"); 
			if(submitresp_succ!=null&&!"".equals(submitresp_succ)){
				sb.append(",SUBMITRESP_SUCC"); 
			}	
			if(submitresp_fail!=null&&!"".equals(submitresp_fail)){
				sb.append(",SUBMITRESP_FAIL"); 
			}	
			if(report_succ!=null&&!"".equals(report_succ)){
				sb.append(",REPORT_SUCC"); 
			}
			if(report_fail!=null&&!"".equals(report_fail)){
				sb.append(",REPORT_FAIL"); 
			}
			if(spId!=null&&!"".equals(spId)){
				sb.append(",SP_ID"); 
			}
			if(province!=null&&!"".equals(province)){
				sb.append(",PROVINCE"); 
			}
			if(otype!=null&&!"".equals(otype)){
				sb.append(",OTYPE"); 
			}
			if(price!=null&&!"".equals(price)){
				sb.append(",PRICE"); 
			}
			if(nettype!=null&&!"".equals(nettype)){
				sb.append(",NETTYPE"); 
			}
			if(intertype!=null&&!"".equals(intertype)){
				sb.append(",INTERTYPE"); 
			}
			
			
			// With only SUBMITRESP_SUCC and SPID filled in this yields INSERT INTO
			// PA_DAY_COUNT(TOTAL_TIME, CHANNELID,SUBMITRESP_SUCC,SP_ID)
			// values(str_to_date(?,'%Y%m%d'),?,?,?) with four bound strings.
			sb.append(") values(");
			sb.append("str_to_date(?,'%Y%m%d')"); 
			params.add(stat_time);
			sb.append(",?"); 
			params.add(channelid);
			if(submitresp_succ!=null&&!"".equals(submitresp_succ)){
				sb.append(",?"); 
				params.add(submitresp_succ);
			}			
			if(submitresp_fail!=null&&!"".equals(submitresp_fail)){
				sb.append(",?"); 
				params.add(submitresp_fail);
			}
			if(report_succ!=null&&!"".equals(report_succ)){
				sb.append(",?"); 
				params.add(report_succ);
			}
			if(report_fail!=null&&!"".equals(report_fail)){
				sb.append(",?"); 
				params.add(report_fail);
			}
			if(spId!=null&&!"".equals(spId)){
				sb.append(",?"); 
				params.add(spId);
			}
			if(province!=null&&!"".equals(province)){
				sb.append(",?");
				params.add(province);
			}
			if(otype!=null&&!"".equals(otype)){
				sb.append(",?"); 
				params.add(otype);
			}
			if(price!=null&&!"".equals(price)){
				sb.append(",?"); 
				params.add(price);
			}
			if(nettype!=null&&!"".equals(nettype)){
				sb.append(",?"); 
				params.add(nettype);
			}
			if(intertype!=null&&!"".equals(intertype)){
				sb.append(",?"); 
				params.add(intertype);
			}
			
			sb.append(")");
			
			String insertSqlCode=sb.toString();
			// params holds values in placeholder order, so index i binds to placeholder i+1;
			// numeric columns receive their values as strings.
			selectStatement = conn.prepareStatement(insertSqlCode);
			for(int i=0;i<params.size();i++){
				selectStatement.setString(i+1, params.get(i));
			}
			  
			selectStatement.execute();
			return success;
		}

	} catch (Exception e) {
		success=false;
		logger.error(e);
	}finally{
		try {
			if(selectStatement!=null)selectStatement.close();
			if(conn!=null)conn.close();
		} catch (SQLException e) {
			success=false;
			logger.error(e);
		}
	}
	return success;
	}



	
	/**
	 * Adds the four SUBMITRESP and REPORT counts to the row with this id; other record fields are
	 * ignored. Returns true after execute or when TOTAL_TIME or CHANNELID is null, and does not
	 * report whether a row matched.
	 */
	public boolean update(Map record,String id){
		
		   boolean success=true;
			String stat_time=null;
			String channelid=null;
			String submitresp_succ=null;
			String submitresp_fail=null;
			String report_succ=null;
			String report_fail=null;
			Connection conn=null;
			PreparedStatement selectStatement=null;
			
			
				try { 	 
				stat_time=(String)record.get("TOTAL_TIME");
				channelid=(String)record.get("CHANNELID");
				submitresp_succ=(String)record.get("SUBMITRESP_SUCC");
				submitresp_fail=(String)record.get("SUBMITRESP_FAIL");
				report_succ=(String)record.get("REPORT_SUCC");
				report_fail=(String)record.get("REPORT_FAIL");
			
				if(stat_time!=null&&channelid!=null){
					conn = DbUtil.getConnection();
					StringBuffer sb=new StringBuffer();
					// values are bound as statement parameters in order of appearance
					List<String> params=new ArrayList<String>();
					// CHANNELID=? always leads the SET list so each optional clause can begin with
					// a comma.
					sb.append("UPDATE PA_DAY_COUNT set CHANNELID=?"); 
					params.add(channelid);
					if(submitresp_succ!=null&&!"".equals(submitresp_succ)){
						// COALESCE counts a NULL as 0: a NULL SUBMITRESP_SUCC plus "5" stores 5,
						// an existing 3 becomes 8.
						sb.append(",SUBMITRESP_SUCC=COALESCE(SUBMITRESP_SUCC,0)+?"); 
						params.add(submitresp_succ);
					}	
					if(submitresp_fail!=null&&!"".equals(submitresp_fail)){
						sb.append(",SUBMITRESP_FAIL=COALESCE(SUBMITRESP_FAIL,0)+?"); 
						params.add(submitresp_fail);
					}	
					if(report_succ!=null&&!"".equals(report_succ)){
						sb.append(",REPORT_SUCC=COALESCE(REPORT_SUCC,0)+?"); 
						params.add(report_succ);
					}
					if(report_fail!=null&&!"".equals(report_fail)){
						sb.append(",REPORT_FAIL=COALESCE(REPORT_FAIL,0)+?"); 
						params.add(report_fail);
					}
					
					// The row must match both id and TOTAL_TIME, so an id stored under a different
					// day updates nothing.
					sb.append(" where id=?");
					params.add(id);
					sb.append(" and TOTAL_TIME=");
					sb.append("str_to_date(?,'%Y%m%d')"); 
					params.add(stat_time);

					String updateSqlCode= sb.toString();
					
					selectStatement = conn.prepareStatement(updateSqlCode);  
					for(int i=0;i<params.size();i++){
						selectStatement.setString(i+1, params.get(i));
					}
					selectStatement.execute();
					return success;
				}
				
			} catch (Exception e) {
				success=false;
				logger.error(e.getMessage(),e);
			}finally{
				try {
					if(selectStatement!=null)selectStatement.close();
					if(conn!=null)conn.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(),e);
					success=false;
				}
			}
			
			return success;
}

		
	
}
