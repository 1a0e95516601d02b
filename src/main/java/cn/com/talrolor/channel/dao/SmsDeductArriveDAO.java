/*
 * Writes SMS deduction and delivery rows to sms_deduct_arrive. init gives the base class an insert
 * statement and the field definitions that fill its placeholders in order. update appends submit
 * or delivery results to the row that matches an SP id, task id and phone number. It opens and
 * closes its own connection, and it reports failure through its return value instead of throwing.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsDeductArriveDAO extends BaseDAO {
	/**
	 * The order must match insertSqlCode: SPID to SIGN fill the six placeholders before send_time,
	 * CHANNELID to CONTENT fill the next four, and SOURCE fills the last.
	 */
	private static final BindDefine[]	bindDefines	= new BindDefine[] {
			new BindDefine("SPID", BindDefine.TYPE_STRING, 20), 			// sp_id
            new BindDefine("TASKID", BindDefine.TYPE_STRING, 20), 		// taskId
            new BindDefine("MDN", BindDefine.TYPE_PHONE_NUMBER, 21), 			// mdn
            new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 21), 		// callmdn
            new BindDefine("SIZES", BindDefine.TYPE_INTEGER, 4, "1"),		// sizes
            new BindDefine("SIGN", BindDefine.TYPE_STRING, 40), 			// sign
            new BindDefine("CHANNELID", BindDefine.TYPE_STRING, 10), 	//CHANNELID
            new BindDefine("OTYPE", BindDefine.TYPE_STRING, 2),			// otype
            new BindDefine("PROVINCE", BindDefine.TYPE_STRING, 10),		//PROVINCE
            new BindDefine("CONTENT", BindDefine.TYPE_STRING, 4000), 	// res_content
            new BindDefine("SOURCE", BindDefine.TYPE_STRING, 50)			//source
    };

	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
	/**
	 * send_time and create_time come from the database clock, and status is inserted as 0.
	 */
	private static final String	insertSqlCode	= "insert into sms_deduct_arrive(sp_id, taskid, mdn, callmdn, sizes, sign,  send_time,channelid,otype,province,res_content,status,create_time,source) VALUES(?, ?, ?, ?, ?, ?, now(), ?, ?,?,?,0,sysdate(),?)";

	@Override
	public void init() throws SQLException {
		insertSql = String.format(insertSqlCode, fdf.format(new Date()));
		super.defines = bindDefines;
	}
	
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");

	
	public boolean update(Map  record){
		boolean ok =true;
		Connection conn=null;
		PreparedStatement selectStatement=null;
		try {
			String spid =(String)record.get("SPID");
			String taskId =(String)record.get("TASKID");
			String mdn =(String)record.get("MDN");
			String type =(String)record.get("TYPE");
			String num =(String)record.get("NUM");
			String result =(String)record.get("RESULT");
			String desc =(String)record.get("DESC");
			
			// Without a task id and SP id, nothing is written and true is returned.
			if(taskId!=null && spid!=null){
				
				conn=DbUtil.getConnection();
				StringBuffer  sb=new StringBuffer();
				List<String> params=new ArrayList<String>();
				// When TYPE is null, this is the only SET clause.
				sb.append("UPDATE sms_deduct_arrive set SP_ID=?");
				params.add(spid);
				
				// Any TYPE other than "submit" takes this branch, so the else branch runs only for
				// "submit". With NUM "2", RESULT "0" and DESC "ok", it appends "2:0," to
				// RES_RESULT and "2:ok," to RES_DESC, and IFNULL starts a NULL column from empty
				// text.
				if(type!=null && !"submit".equals(type)){//状态数据
					sb.append(",RES_RESULT=CONCAT(IFNULL(RES_RESULT,''),?,?)");
					params.add(num+":");
					params.add(result+",");
					sb.append(",RES_DESC=CONCAT(IFNULL(RES_DESC,''),?,?)");
					params.add(num+":");
					params.add(desc+",");
				}else if(type!=null && !"arrive".equals(type)){//提交数据
					sb.append(",RESULT=CONCAT(IFNULL(RESULT,''),?,?)");
					params.add(num+":");
					params.add(result+",");
					sb.append(",STAT_DESC=CONCAT(IFNULL(STAT_DESC,''),?,?)");
					params.add(num+":");
					params.add(desc+",");
				}
				
				sb.append(" where SP_ID=?");
				params.add(spid);
				sb.append(" and TASKID=?");
				params.add(taskId);
				sb.append(" and MDN=?");
				params.add(mdn);
				
				String updateSqlCode=sb.toString();
				selectStatement= conn.prepareStatement(updateSqlCode);
				for(int i=0;i<params.size();i++){
					selectStatement.setString(i+1, params.get(i));
				}
				selectStatement.execute();
			
			}
		} catch (Exception e) {
			ok = false;
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement!=null){
					selectStatement.close();
				}
				if (conn!=null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
			
		}
		return ok;
	}
	
}
