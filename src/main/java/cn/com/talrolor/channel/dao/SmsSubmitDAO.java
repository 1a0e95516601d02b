/*
 * Stores and looks up per-message submit data. In the SMS_SUBMIT table, checkRepeat reports
 * whether no row has the same task, phone number and message id. getSubmitResult fetches one row
 * for a task, number and sequence created after a given day, packed into a comma-separated string.
 * updateSubmitResult rewrites a row's result, description and channel by id. updateSubmit writes
 * similar result fields into the "sms_submit" MongoDB collection, matched by task, SP, number and
 * sequence. Each SQL method opens and closes its own connection and reports errors only through
 * the log and its return value.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HlMongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSubmitDAO extends BaseDAO {
	protected static Log logger = LogFactory.getLog(SmsSubmitDAO.class);

	/**
	 * Record keys with type constants and sizes for the base class; the trailing comments name the
	 * SMS_SUBMIT column where it differs from the key, such as RESULT for RES_RESULT.
	 */
	private static final BindDefine[] this_defines = {
			new BindDefine("SPID", BindDefine.TYPE_STRING, 20),//SP_ID
			new BindDefine("TASKID", BindDefine.TYPE_STRING, 20),//TASKID
			new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER, 21),//MDN
			new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 21),//CALLMDN
			new BindDefine("SIZES", BindDefine.TYPE_STRING, 5),//SIZES
			new BindDefine("NUM", BindDefine.TYPE_STRING, 5),//NUM
			new BindDefine("MESSAGEID", BindDefine.TYPE_STRING, 50),//MESSAGEID
			new BindDefine("RESULT", BindDefine.TYPE_STRING, 1),//RES_RESULT
			new BindDefine("DESC", BindDefine.TYPE_STRING, 20),//RES_DESC
			new BindDefine("CONTENT", BindDefine.TYPE_STRING, 2000),//RES_CONTENT
			new BindDefine("SEND_TIME", BindDefine.TYPE_STRING, 25),//SEND_TIME
			new BindDefine("CHANNELID", BindDefine.TYPE_STRING, 4),//CHANNELID
			new BindDefine("SN", BindDefine.TYPE_STRING, 50),//SN
			new BindDefine("SIGN", BindDefine.TYPE_STRING, 50),//SIGN
			new BindDefine("OTYPE", BindDefine.TYPE_STRING, 2),//OTYPE
			new BindDefine("PROVINCE", BindDefine.TYPE_STRING, 10),//PROVINCE
	};

	/**
	 * FastDateFormat is thread-safe, so one static instance can be shared.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
	
	/**
	 * Sixteen placeholders follow the columns SP_ID through PROVINCE; STATUS is fixed at 0 and
	 * CREATE_TIME comes from the database clock.
	 */
	private static final String insertSqlCode = "INSERT INTO SMS_SUBMIT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RES_RESULT, RES_DESC, RES_CONTENT, SEND_TIME,CHANNELID,SN,SIGN,OTYPE,PROVINCE,STATUS,CREATE_TIME ) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?, 0,sysdate())";
	
	private static final String selectSqlCode = "select id from SMS_SUBMIT where taskid=? and mdn=? and messageid=?";
	private static final String selectSqlCode1 = "select id,RES_RESULT,channelid,otype,province from SMS_SUBMIT where taskid=? and mdn=? and num=? and create_time>str_to_date(?,'%Y%m%d') limit 1";
	
	@Override
	public void init() throws SQLException {
		super.insertSql = String.format(insertSqlCode, fdf.format(new Date()));
		super.defines = this_defines;
	}
	
	/**
	 * Returns true only when TASKID, MDN and MESSAGEID are all present and no row matches them,
	 * meaning the record is new. It returns false when a row exists, when a key is missing, or on
	 * any error, such as a TASKID that is not a number and makes Long.valueOf throw.
	 */
	public boolean checkRepeat(Map record) {
		boolean result = false;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String messageid = (String) record.get("MESSAGEID");
			if(taskId != null && mdn != null && messageid!=null){
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				// taskid is bound as a long; mdn and messageid stay strings.
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setString(3, messageid);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					//存在的，就不需要插入
					result = false;
				}else{
					result = true;
				}
			}
		} catch (Exception e) {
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
		return result;
	}
	/**
	 * 获得该条信息的发送结果,返回id,RES_RESULT,channelid,otype,province
	 * @param day yyyyMMdd
	 */
	public String getSubmitResult(Map record,String day) {
		// summary stays null when TASKID, MDN or NUM is missing, when no row matches, or on any
		// error, including TASKID or NUM that do not parse as numbers.
		String summary = null;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String taskId = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String num = (String) record.get("NUM");

			if(taskId != null && mdn != null && num!=null){
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode1);
				selectStatement.setLong(1, Long.valueOf(taskId));
				selectStatement.setString(2, mdn);
				selectStatement.setInt(3, Integer.valueOf(num));
				// day is parsed as yyyyMMdd and only rows created strictly after midnight of that
				// day qualify; with limit 1 and no ORDER BY, the database decides which matching
				// row comes back.
				selectStatement.setString(4, day);
				ResultSet rs = selectStatement.executeQuery();
				if (rs.next()) {
					String id = rs.getString(1);
					String result = rs.getString(2);
					String channelId = rs.getString(3);
					String otype = rs.getString(4);
					String province = rs.getString(5);
					// Fields are joined in select order, and a NULL column becomes the text
					// "null": id 7, result 0, channel 12, otype 1 and no province give
					// "7,0,12,1,null".
					summary = id+","+result+","+channelId+","+otype+","+province;
				}
			}
		} catch (Exception e) {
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
		return summary;
	}
	
	/**
	 * 修改sms_submit表中的发送结果
	 */
	public int updateSubmitResult(String id,String result,String res_desc,String channelId) {
		// Returns the number of rows changed: 1 for an existing id, 0 when the id is unknown or
		// anything fails.
		Connection conn = null;
		PreparedStatement updateStatement = null;
		int update_result = 0;
		try {
			conn = DbUtil.getConnection();
			String updateSqlCode = "update SMS_SUBMIT set RES_RESULT=?,RES_DESC=?,CHANNELID=? where id=?";
			updateStatement = conn.prepareStatement(updateSqlCode);
			// RES_RESULT is bound as an int and id as a long, so both strings must hold plain
			// integers or the update is skipped and 0 is returned.
			updateStatement.setInt(1, Integer.valueOf(result));
			updateStatement.setString(2, res_desc);
			updateStatement.setString(3, channelId);
			updateStatement.setLong(4, Long.valueOf(id));
			update_result = updateStatement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			update_result = 0;
		} finally {
			try {
				if (updateStatement != null) {
					updateStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return update_result;
		
	}

    /**
    * @param taskId       任务编号
    * @param spId         SP编号
    * @param mdn          手机号
    * @param num          短信序列号
    * @param result       发送结果
    * @param province     省份
    * @param sign         签名
    * @param otype        运营商
    * @param sendTime     发送时间
    * @param channelid    通道编号
    * @param msgId        流水号
    *
    */
    public boolean updateSubmit(String taskId,
                                String spId,
                                String mdn,
                                String num,
                                String result,
                                String province,
                                String sign,
                                String otype,
                                String sendTime,
                                String channelid,
                                String callmdn,
                                String msgId,
                                String res_desc) {

        // Documents are matched on TID, SID, MDN and NUM, all stored as strings.
        DBObject whereFields = new BasicDBObject();
        whereFields.put("TID", taskId);
        whereFields.put("SID", spId);
        whereFields.put("MDN", mdn);
        whereFields.put("NUM", num);

        // Wrapping the fields in $set writes only these keys and keeps any other fields of a
        // matched document.
        DBObject setFields = new BasicDBObject();
        DBObject object = new BasicDBObject();
        object.put("RESULT", result);
        object.put("PROVINCE", province);
        object.put("SIGN", sign);
        object.put("OTYPE", otype);
        object.put("STIME", sendTime);
        object.put("CID", channelid);
        object.put("CMDN", callmdn);
        object.put("MID", msgId);
        object.put("RES_DESC", res_desc);
        setFields.put("$set", object);

        try {
            // Returns true whenever the call does not throw, whether or not a document matched.
            HlMongoDBManager.getInstance().update("sms_submit", setFields, whereFields, false, false);
            return true;
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
        }

        return false;
    }
}
