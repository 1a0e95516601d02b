/*
 * Configures inserts into sms_black_object: the four bind definitions fill the four placeholders
 * in order, and CREATETIME comes from sysdate().
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;
import java.util.Map;

public class SmsBlackMdnDAO extends BaseDAO {
	
	
	private static final BindDefine[] bindDefines = {
		new BindDefine("SPID", BindDefine.TYPE_STRING,20),
		new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER,20),
		new BindDefine("DESCPTION", BindDefine.TYPE_STRING,500),
		new BindDefine("GRADE", BindDefine.TYPE_STRING,1),
	};
	
	
	private static final String insertSqlCode="INSERT INTO sms_black_object(SPID, MDN, DESCPTION,GRADE,CREATETIME ) VALUES(?,?,?,?,sysdate())";
	

	/* (non-Javadoc)
	 * @see cn.com.talrolor.channel.dao.BaseDAO#init()
	 */
	@Override
	public void init() throws SQLException {
		this.insertSql = insertSqlCode;
		this.defines = bindDefines;

	}
	
	/**
	 * Returns false for every record without looking at it or querying the database.
	 */
	public boolean checkRepeat(Map record){
		return false;
	}
	
	
}
