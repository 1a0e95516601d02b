/*
 * Supplies the bind definitions and the insert statement for rows of SMS_ARRIVE_API, and init
 * assigns both to the inherited insertSql and defines fields.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

public class SmsHttpApiArriveDAO extends BaseDAO{
/**
 * Twelve entries in the same order as the twelve placeholders of insertSqlCode; the DESC entry
 * lines up with the STAT_DESC column.
 */
private static final  BindDefine[] bindDefines = {
	
		new BindDefine("SPID", BindDefine.TYPE_STRING,20),
		new BindDefine("TASKID", BindDefine.TYPE_STRING,20),
		new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER,21),
		new BindDefine("CALLMDN", BindDefine.TYPE_STRING,21),
		new BindDefine("SIZES", BindDefine.TYPE_STRING,5),
		new BindDefine("NUM", BindDefine.TYPE_STRING,5),
		new BindDefine("MESSAGEID", BindDefine.TYPE_STRING,50),
		new BindDefine("RESULT", BindDefine.TYPE_STRING,1),
		new BindDefine("DESC", BindDefine.TYPE_STRING,50),
		new BindDefine("ARRIVE_TIME", BindDefine.TYPE_STRING,30),
		new BindDefine("CHANNELID", BindDefine.TYPE_STRING,10),
		new BindDefine("SN", BindDefine.TYPE_STRING,40)
	};
	
	/**
	 * CREATE_TIME is filled by the database through sysdate() and is not bound.
	 */
	private static final String insertSqlCode="INSERT INTO SMS_ARRIVE_API(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,SN,CREATE_TIME ) VALUES(?,"
		+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,sysdate())";
	
	
	public void init()throws SQLException{
		
		this.insertSql=insertSqlCode;
		this.defines=bindDefines;
		
	}

	
}
