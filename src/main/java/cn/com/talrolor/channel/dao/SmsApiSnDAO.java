package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;

public class SmsApiSnDAO extends BaseDAO {
	 private static final String insertSqlCode = "INSERT INTO SMS_API_SN_NEW(TASKID,SPID, MDN, SN,createtime ) VALUES(?,?, ?, ?,sysdate)"; 
	 private static final BindDefine[] bindDefines = new BindDefine[] {
	 	new BindDefine("TASKID", 1, 30), 
	 	new BindDefine("SPID", 1, 25), 
		new BindDefine("MDN", 3, 21), 
		new BindDefine("SN", 1, 30) 
	};
	@Override
	public void init() throws SQLException{
		insertSql=insertSqlCode;
		defines = bindDefines;
	}
}
