/*
 * Keeps per-day counters in the mms_sp_province_summary table, one row per date, SPID, CHANNELID,
 * OTYPE and PROVINCE, all taken from a record map of string values. checkRepeat finds the row id
 * for such a combination, first in the Jedis cache under a key built from the five fields and then
 * in the database, and caches any id it finds. insert writes a new row holding only the counters
 * that are non-empty, and update adds the given counters onto the row whose id it is handed, such
 * as one returned by checkRepeat. Each method opens its own DbUtil connection and closes it before
 * it returns, and each widens a six-digit date to eight digits by putting 20 in front.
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
 * 查询、更新和插入通道网关客户短彩信单省份轨迹汇总信息表
 * 表名：mms_sp_province_summary
 */
public class MmsProvinceSummaryDAO extends BaseDAO {
     /**
      * Shared class logger; every caught exception is both printed to standard error and passed
      * here.
      */
     protected static Log logger=null;
     static {
         logger = LogFactory.getLog(MmsProvinceSummaryDAO.class);
     }

     /**
      * 初始化配置
      */
     private static final BindDefine[] bindDefines = new BindDefine[]{
         new BindDefine("STAT_TIME",BindDefine.TYPE_STRING,20)
        ,new BindDefine("SPID",BindDefine.TYPE_LONG,10)
        ,new BindDefine("CHANNELID",BindDefine.TYPE_LONG,10)
        ,new BindDefine("OTYPE",BindDefine.TYPE_LONG,10)
        ,new BindDefine("PROVINCE",BindDefine.TYPE_STRING,10)
        ,new BindDefine("SUCC",BindDefine.TYPE_LONG,10)
        ,new BindDefine("FAIL",BindDefine.TYPE_LONG,10)
        ,new BindDefine("ARRIVE_SUCC",BindDefine.TYPE_LONG,10)
        ,new BindDefine("ARRIVE_FAIL",BindDefine.TYPE_LONG,10)
        };
     /**
      * 检查是否存在相同日期、网关账号、通道、操作、省份的业务
      */
     private static final String selectSqlCode = "select id from mms_sp_province_summary where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and CHANNELID=? and OTYPE=? and PROVINCE=?";
     

     /**
      * 初始化配置
      */
     @Override
    public void init() throws SQLException{
         // Hands this table's column definitions to the defines field inherited from BaseDAO,
         // replacing whatever it held.
         defines = bindDefines;
     }
     /**
      * 检查是否存在相同日期、网关账号、通道、操作、省份的业务
      * @param record 包含STAT_TIME、SPID、CHANNELID、OTYPE、PROVINCE的数据MAP
      * @return 0 不存在；其它值 返回已存在业务表ID
      */
     public String checkRepeat(Map record)
     {
          // Stays 0 unless a cached or queried id replaces it, so a missing date or SPID, a miss
          // in both cache and table, or an exception before the lookup all yield 0.
          String result="0";
         Connection conn=null;
         PreparedStatement selectStatement=null;

         try
         {
             String stat_time=(String)record.get("STAT_TIME");
             //两位年份的六位日期补全为20xx
             if(stat_time!=null&&stat_time.length() == 6)
             {
        	   stat_time="20"+stat_time;
             }
             String spid=(String)record.get("SPID");
             String channelid=(String)record.get("CHANNELID");
             String otype=(String)record.get("OTYPE");
             String province=(String)record.get("PROVINCE");

             // Only date and SPID are required here; CHANNELID, OTYPE or PROVINCE may be null, and
             // a null one then appears as the text null in the cache key.
             if(stat_time==null||spid==null)
             {
                return result;
             }
             // The key uses the widened date, so the six- and eight-digit forms of one day share a
             // cache entry; for example, SPID 10, CHANNELID 3, OTYPE 1 and PROVINCE ab give
             // m_10_3_1_ab_ followed by the eight-digit date.
             String key = "m_"+spid+"_"+channelid+"_"+otype+"_"+province+"_"+stat_time;
            String value = JedisUtil.get(key);
            // A null, empty or "1" cache value counts as a miss and falls through to the database;
            // any other value is returned as the row id without a query.
            if(null!=value&&!"".equals(value)&&!"1".equals(value)){
                return value;
            }
            
            conn = DbUtil.getConnection();
             selectStatement =conn.prepareStatement(selectSqlCode);
             // The five bindings follow the placeholder order in selectSqlCode, and the database
             // parses the date string with the %Y%m%d pattern.
             selectStatement.setString(1, stat_time);
             selectStatement.setString(2, spid);
             selectStatement.setString(3, channelid);
             selectStatement.setString(4, otype);
             selectStatement.setString(5, province);      
            
            ResultSet rs=selectStatement.executeQuery();
            // Only the first matching id is read; when nothing matches, nothing is cached, so the
            // next call for this combination queries again.
            if(rs.next())
            {
                result=rs.getString("id");
                // Caches the found id under the same key with a lifetime value of 86400, so later
                // checks for this combination can be answered from the cache.
                JedisUtil.setex(key,result,86400);
            }
         
         }catch(Exception e)
         {
             e.printStackTrace();
             logger.error(e);
         }
         finally
         {
             try
             {
                 // The statement is closed before its connection; a failure while closing is
                 // logged and leaves the returned value unchanged.
                 if(selectStatement!=null)
                 {
                     selectStatement.close();
                     selectStatement=null;
                 }
                 if(conn!=null)
                 {
                     conn.close();
                     conn=null;
                 }
             
             }catch(SQLException e2)
             {
                 e2.printStackTrace();
                 logger.error(e2);
             }
           
            }

          return result;
     }
     /**
      * 插入数据
      * @param record 待插入的MAP数据.要求包含STAT_TIME、SPID、CHANNELID、OTYPE、PROVINCE。可包含SUCC、FAIL、ARRIVE_SUCC、ARRIVE_FAIL
      * @return 是否成功
      */
     public boolean insert(Map record)
     {
         // Also returned when the date or SPID is missing, so a skipped insert reports success
         // just as a written row does.
         boolean result=true;
         Connection conn=null;
         PreparedStatement selectStatement=null;

         try
         {
             
             String stat_time=(String)record.get("STAT_TIME");
             String spid=(String)record.get("SPID");
             String channelid=(String)record.get("CHANNELID");
             String otype=(String)record.get("OTYPE");
             String province=(String)record.get("PROVINCE");
     
             String succ=(String)record.get("SUCC");
             String fail=(String)record.get("FAIL");
             String arrive_succ=(String)record.get("ARRIVE_SUCC");
             String arrive_fail=(String)record.get("ARRIVE_FAIL");
             
             
             if(stat_time==null||spid==null)
             {
                 return result;
             }
            conn = DbUtil.getConnection();
             // Columns and values are built side by side: each counter that is non-null and
             // non-empty adds one column here and, checked in the same order below, one
             // placeholder and one parameter, which keeps the two lists aligned.
             StringBuffer sb=new StringBuffer();
             List<String> params=new ArrayList<String>();

             sb.append("INSERT INTO mms_sp_province_summary(STAT_TIME, SPID,CHANNELID,OTYPE,PROVINCE");
             if(succ!=null&&!"".equals(succ))
             {
                 // The record key SUCC fills the column SUBMIT_SUCC, and FAIL fills SUBMIT_FAIL.
                 sb.append(",SUBMIT_SUCC");
             }
             if(fail!=null&&!"".equals(fail))
             {
                     sb.append(",SUBMIT_FAIL");
             }
             if(arrive_succ!=null&&!"".equals(arrive_succ))
             {
                sb.append(",ARRIVE_SUCC");
             }
             if(arrive_fail!=null&&!"".equals(arrive_fail))
             {
                 sb.append(",ARRIVE_FAIL");
             }
               
             sb.append(") values(");
             // The date is widened only at this point, after the null check above has already
             // passed.
             if(stat_time!=null&&stat_time.length() == 6)
            {
                 stat_time="20"+stat_time;
             }
             sb.append("str_to_date(?,'%Y%m%d')");
             params.add(stat_time);
             sb.append(",?");
             params.add(spid);
             sb.append(",?");
             params.add(channelid);
             sb.append(",?");
             params.add(otype);
             sb.append(",?");
             params.add(province);

             // With only SUCC and ARRIVE_FAIL set, the statement ends
             // values(str_to_date(?,'%Y%m%d'),?,?,?,?,?,?) and params holds seven strings in that
             // order.
             if(succ!=null&&!"".equals(succ))
             {
            sb.append(",?");
            params.add(succ);
             }
             if(fail!=null&&!"".equals(fail))
             {
            sb.append(",?");
            params.add(fail);
             }
             if(arrive_succ!=null&&!"".equals(arrive_succ))
             {
            sb.append(",?");
            params.add(arrive_succ);
             }
             if(arrive_fail!=null&&!"".equals(arrive_fail))
             {
            sb.append(",?");
            params.add(arrive_fail);
             }
               
             sb.append(")");
             String insertSqlCode=sb.toString();
             selectStatement =conn.prepareStatement(insertSqlCode);
             for(int i=0;i<params.size();i++)
             {
                 // Every value, the counters included, is bound as a string, and the database
                 // converts it to the column's type.
                 selectStatement.setString(i+1, params.get(i));
             }
             selectStatement.execute();        
                 
             result=true;
         }catch(Exception e)
         {
             // Any failure, from getting the connection to executing the statement, is reported as
             // false after logging.
             result=false;
             e.printStackTrace();
             logger.error(e);
         }
         finally
         {
             try
             {
                 if(selectStatement!=null)
                 {
                     selectStatement.close();
                     selectStatement=null;
                 }
                 if(conn!=null)
                 {
                     conn.close();
                     conn=null;
                 }
             
             }catch(SQLException e2)
             {
                 e2.printStackTrace();
                 logger.error(e2);
             }
           
            }
     
          return result;
     }
     /**
      * 修改包含更新数据
      * @param record 待更新的MAP数据.要求包含STAT_TIME、SPID。可包含SUCC、FAIL、ARRIVE_SUCC、ARRIVE_FAIL
      * @param primaryId 主键值
      * @return 是否成功
      */
     public boolean update(Map record,String primaryId)
     {
          // Returned unchanged when the date or SPID is missing, so a skipped update also reports
          // success.
          boolean result=true;
         Connection conn=null;
         PreparedStatement selectStatement=null;

         try
         {
             String stat_time=(String)record.get("STAT_TIME");
             String spid=(String)record.get("SPID");
             String channelid=(String)record.get("CHANNELID");
             String otype=(String)record.get("OTYPE");
             String province=(String)record.get("PROVINCE");
     
             String succ=(String)record.get("SUCC");
             String fail=(String)record.get("FAIL");
             String arrive_succ=(String)record.get("ARRIVE_SUCC");
             String arrive_fail=(String)record.get("ARRIVE_FAIL");
             
             
             if(stat_time==null||spid==null)
             {
                    return result;
             }
            conn = DbUtil.getConnection();
             StringBuffer sb=new StringBuffer();
             List<String> params=new ArrayList<String>();

             // Setting SPID to the given value keeps the SET list non-empty even when no counter
             // is present.
             sb.append("UPDATE mms_sp_province_summary set SPID=?");
             params.add(spid);
             if(succ!=null&&!"".equals(succ))
             {
            // Counters are added rather than replaced; COALESCE treats a NULL column as 0, so a
            // stored NULL plus 5 becomes 5.
            sb.append(",SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?");
            params.add(succ);
             }
             if(fail!=null&&!"".equals(fail))
             {
            sb.append(",SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?");
            params.add(fail);
             }
             if(arrive_succ!=null&&!"".equals(arrive_succ))
             {
            sb.append(",ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?");
            params.add(arrive_succ);
             }
             if(arrive_fail!=null&&!"".equals(arrive_fail))
             {
            sb.append(",ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+?");
            params.add(arrive_fail);
             }
               
             // The row must match both primaryId and the date, so an id whose row has another date
             // changes nothing and still returns true.
             sb.append(" where id=?");
             params.add(primaryId);
               
             sb.append(" and STAT_TIME=");         
             if(stat_time!=null&&stat_time.length() == 6)
            {
                 stat_time="20"+stat_time;
             }
             sb.append("str_to_date(?,'%Y%m%d')");
             // With only FAIL set, params are spid, fail, primaryId and the date: four values for
             // the four placeholders in SET, id and STAT_TIME order.
             params.add(stat_time);

             
             String updateSqlCode=sb.toString();
             selectStatement =conn.prepareStatement(updateSqlCode);
             for(int i=0;i<params.size();i++)
             {
                 selectStatement.setString(i+1, params.get(i));
             }
             // The affected row count is not checked, so success means only that no exception was
             // thrown.
             selectStatement.execute();        
                 
                 
             result=true;
         }catch(Exception e)
         {
             result=false;
             e.printStackTrace();
             logger.error(e);
         }
         finally
         {
             // Closing failures are logged but do not turn a successful update into false.
             try {
                 if(selectStatement!=null) {
                     selectStatement.close();
                     selectStatement=null;
                 }
                 if(conn!=null)
                 {
                     conn.close();
                     conn=null;
                 }
             
             }catch(SQLException e2)
             {
                 e2.printStackTrace();
                 logger.error(e2);
             }
        
            }

          return result;
     }


}
