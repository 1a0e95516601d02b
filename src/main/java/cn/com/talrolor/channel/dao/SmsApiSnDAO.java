/*
 * Supplies the insert statement and bind layout for SMS_API_SN_NEW rows holding a task id, SP id,
 * phone number and SN, with createtime filled by the database's sysdate.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

public class SmsApiSnDAO extends BaseDAO {
	 private static final String insertSqlCode = "INSERT INTO SMS_API_SN_NEW(TASKID,SPID, MDN, SN,createtime ) VALUES(?,?, ?, ?,sysdate)"; 
	 /**
	  * The four defines line up in order with the four placeholders of insertSqlCode.
	  */
	 private static final BindDefine[] bindDefines = new BindDefine[] {
	 	new BindDefine("TASKID", BindDefine.TYPE_STRING, 30), 
	 	new BindDefine("SPID", BindDefine.TYPE_STRING, 25), 
		new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER, 21), 
		new BindDefine("SN", BindDefine.TYPE_STRING, 30) 
	};
	@Override
	public void init() throws SQLException{
		insertSql=insertSqlCode;
		defines = bindDefines;
	}
}
