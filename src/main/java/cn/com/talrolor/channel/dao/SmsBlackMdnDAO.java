package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;
import java.util.Map;

public class SmsBlackMdnDAO extends BaseDAO {
	
	
	private static final BindDefine[] bindDefines = {
		new BindDefine("SPID", 1,20),
		new BindDefine("MDN", 3,20),
		new BindDefine("DESCPTION", 1,500),
		new BindDefine("GRADE", 1,1),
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
	
	public boolean checkRepeat(Map record){
		boolean b = false;

		return b ;
	}
	
	
}
