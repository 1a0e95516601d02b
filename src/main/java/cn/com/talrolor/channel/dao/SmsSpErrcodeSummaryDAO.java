/*
 * Maintains daily error-code counts in SMS_ERRCODE_SUMMARY, with one row per day, SPID, channel,
 * error code, sign, province and OTYPE. checkRepeat resolves that combination to a row id through
 * Redis and then the database, and returns "0" when none is found. insert creates a row; update
 * adds ALLNUMBER onto a row chosen by id and day. Each method takes its own DbUtil connection and
 * closes it in finally. The province value is read under the lowercase key "province", while every
 * other key is uppercase.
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

public class SmsSpErrcodeSummaryDAO extends BaseDAO {
    protected static Log logger = LogFactory.getLog(SmsSpErrcodeSummaryDAO.class);
    /**
     * Field definitions handed to the base class in init. province and OTYPE, which the methods
     * also read, are not listed.
     */
    private static final BindDefine [] BIND_DEFINES = {
        new BindDefine("STAT_TIME", BindDefine.TYPE_STRING, 20),
        new BindDefine("SPID", BindDefine.TYPE_LONG, 10),
        new BindDefine("ERRCODE", BindDefine.TYPE_STRING, 3000),
        new BindDefine("CHANNELID", BindDefine.TYPE_LONG, 10),
        new BindDefine("SIGN", BindDefine.TYPE_STRING, 3000),
        new BindDefine("ALLNUMBER", BindDefine.TYPE_LONG, 10)
     };
    /**
     * ERRCODE, SIGN and CHANNELID are compared with plain =, so a NULL on either side matches no
     * row. province and OTYPE go through IFNULL, so NULL and the empty string count as equal.
     */
    private static final String selectSqlCode = "select id from SMS_ERRCODE_SUMMARY where STAT_TIME=str_to_date(?,'%Y%m%d') and SPID=? and ERRCODE =? and SIGN=? and CHANNELID =? and IFNULL(province,'') = IFNULL(?,'')  and IFNULL(OTYPE,'') = IFNULL(?,'')";
    
	@Override
	public void init() throws SQLException {
		defines = BIND_DEFINES;
	}
	

	/**
	 * Returns the matching row id, or "0" when STAT_TIME or SPID is missing, nothing matches, or
	 * an error occurs. The seven parameters are bound in the order of the placeholders in
	 * selectSqlCode, so any change to that query must keep this order.
	 */
	public String checkRepeat(Map record) {
        String result = "0";

        Connection conn = null;
        PreparedStatement selectStatement = null;

        try{
            String stat_time = (String)record.get("STAT_TIME");
            if(stat_time != null && stat_time.length() == 6)//时间缺少世纪前缀时补全
            {
            	stat_time = "20"+stat_time;
            }
            String spid = (String)record.get("SPID");
            String errcode = (String)record.get("ERRCODE");
            String sign = (String)record.get("SIGN");
            String channelid = (String)record.get("CHANNELID");
            StringBuilder sql = new StringBuilder(selectSqlCode);
            /*
             * 增加过滤条件
             */
            String province = (String)record.get("province");
            String otype = (String)record.get("OTYPE");
            
            
            if(stat_time == null || spid == null) {
            	return result;
            }
            
            // Each key part is concatenated as is, so a null value becomes the text "null". A null
            // province and an empty province therefore get different cache keys, although the
            // query treats them alike. Unlike the day summary, this key has no prefix.
            String key = spid+"_"+channelid+"_"+errcode+"_"+sign+"_"+stat_time+"_"+province+"_"+otype;
            
            String value = JedisUtil.get(key);
            // As in the day summary DAO, an empty value or "1" counts as a miss. Any other cached
            // value is taken as the id.
            if(value != null && !"".equals(value) && !"1".equals(value))
            {
            	result = value;
            }else{
	            conn = DbUtil.getConnection();
	            selectStatement = conn.prepareStatement(sql.toString());
	            
	            selectStatement.setString(1, stat_time);
	            selectStatement.setString(2, spid);
	            selectStatement.setString(3, errcode);
	            selectStatement.setString(4, sign);
	            selectStatement.setString(5, channelid);
	            selectStatement.setString(6, province);
	            selectStatement.setString(7, otype);
	            
	            ResultSet rs = selectStatement.executeQuery();
	            
	            // Every matching row is read, and each one overwrites result and the cache entry
	            // (3600 seconds). With duplicate rows, the last row returned wins. No match leaves
	            // "0" and caches nothing.
	            while(rs.next()) {
	                result = rs.getString("id");
	                //写入redis，缓存1小时
	                JedisUtil.setex(key, result, 3600);
	            }
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error(e);
        }finally
        {
        	try{
	        	if(selectStatement != null)
	        		selectStatement.close();
	        	if(conn != null)
		        	conn.close();
        	} catch (SQLException e) {
                e.printStackTrace();
        		logger.error(e);
            }
        }

        return result;
	}

    /**
     * Inserts one row; missing STAT_TIME or SPID returns true without writing. STAT_TIME, SPID,
     * ERRCODE, CHANNELID and SIGN are always written, even when null. ALLNUMBER, province and
     * OTYPE are written only when non-empty. A failure while closing is logged but leaves the
     * result true, unlike the day summary insert.
     */
    public boolean insert(Map record) {
        boolean result = true;

        Connection conn = null;
        PreparedStatement selectStatement = null;

        try{
            String stat_time = (String)record.get("STAT_TIME");
            String spid = (String)record.get("SPID");
            String allnumber = (String)record.get("ALLNUMBER");
            String errcode = (String)record.get("ERRCODE");
            String channelid = (String)record.get("CHANNELID");
            String sign = (String)record.get("SIGN");
            String province = (String)record.get("province");
            String otype = (String)record.get("OTYPE");
            boolean hasProvince = false;
            
            if(stat_time == null || spid == null) {
            	return result;
            }
            
            conn = DbUtil.getConnection();

            StringBuffer sb = new StringBuffer();
            sb.append("INSERT INTO SMS_ERRCODE_SUMMARY(STAT_TIME, SPID,ERRCODE,CHANNELID,SIGN");
            if(allnumber != null && !"".equals(allnumber))
                sb.append(",ALLNUMBER");
            // hasProvince records this choice, so the value is added to params under the same
            // condition as the column.
            if(province != null && !"".equals(province)) {
            	sb.append(",province");
            	hasProvince = true;
            }
            if(otype != null && !"".equals(otype))
                sb.append(",OTYPE");
            
            sb.append(") values(");
            
            if(stat_time != null && stat_time.length() == 6)//时间缺少世纪前缀时补全
            {
            	stat_time = "20"+stat_time;
            }
            sb.append("str_to_date(?,'%Y%m%d')");
            // 参数顺序与上面的列顺序一致
            List<String> params = new ArrayList<String>();
            // The five fixed values must follow the column order in the INSERT text: STAT_TIME,
            // SPID, ERRCODE, CHANNELID, SIGN.
            params.add(stat_time);
            params.add(spid);
            params.add(errcode);
            params.add(channelid);
            params.add(sign);
            if(allnumber != null && !"".equals(allnumber))
                params.add(allnumber);
            if(hasProvince) {
            	params.add(province);
            }
            if(otype != null && !"".equals(otype))
                params.add(otype);
            // One ",?" is added for each parameter after STAT_TIME's str_to_date(?). Example: with
            // ALLNUMBER and OTYPE present there are seven params, giving str_to_date(?,'%Y%m%d')
            // followed by six ",?".
            for(int i = 1; i < params.size(); i++)
                sb.append(",?");
            sb.append(")");
            
            String insertSqlCode = sb.toString();
            
            selectStatement = conn.prepareStatement(insertSqlCode);
            for(int i = 0; i < params.size(); i++)
                selectStatement.setString(i + 1, params.get(i));
            selectStatement.execute();

            result = true;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        	logger.error(e);
        }finally
        {
        	try{
	        	if(selectStatement != null)
	        		selectStatement.close();
	        	if(conn != null)
		        	conn.close();
        	} catch (SQLException e) {
                e.printStackTrace();
        		logger.error(e);
            }
        }

        return result;
	}
    
    /**
     * Adds ALLNUMBER onto the row with the given id and day, treating a NULL count as 0; no other
     * count field is read. With no ALLNUMBER, the statement only rewrites SPID. Missing STAT_TIME
     * or SPID returns true with no update, and a close failure does not change the result.
     */
    public boolean update(Map record, String id) {
        boolean result = true;

        Connection conn = null;
        PreparedStatement selectStatement = null;

        try{
            String stat_time = (String)record.get("STAT_TIME");
            String spid = (String)record.get("SPID");
            String allnumber = (String)record.get("ALLNUMBER");
           
            if(stat_time == null || spid == null) {
            	return result;
            }
            
            conn = DbUtil.getConnection();

            List<String> params = new ArrayList<String>();
            StringBuffer sb = new StringBuffer();
            sb.append("UPDATE SMS_ERRCODE_SUMMARY set SPID=?");
            params.add(spid);
            if(allnumber != null && !"".equals(allnumber)) {
                sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
                params.add(allnumber);
            }
            // After SPID and the optional ALLNUMBER, the parameters end with id and then
            // STAT_TIME, matching the placeholder order.
            sb.append(" where id=?");
            params.add(id);
            
            sb.append(" and STAT_TIME=");
            if(stat_time != null && stat_time.length() == 6)//时间缺少世纪前缀时补全
            {
            	stat_time = "20"+stat_time;
            }
            sb.append("str_to_date(?,'%Y%m%d')");
            params.add(stat_time);
            
            String updateSqlCode = sb.toString();
            
            selectStatement = conn.prepareStatement(updateSqlCode);
            for(int i = 0; i < params.size(); i++)
                selectStatement.setString(i + 1, params.get(i));
            selectStatement.execute();

            result = true;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        	logger.error(e);
        }finally
        {
        	try{
	        	if(selectStatement != null)
	        		selectStatement.close();
	        	if(conn != null)
		        	conn.close();
        	} catch (SQLException e) {
                e.printStackTrace();
        		logger.error(e);
            }
        }

        return result;
	}
}
