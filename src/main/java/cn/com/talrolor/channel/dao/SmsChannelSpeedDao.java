/*
 * Stores channel speed samples in SMS_CHANNEL_SPEED_MONITOR. parse turns an underscore-separated
 * line into a record map, checkRepeat looks for a row with the same CREATETIME and CHANNELID, and
 * insert writes the record with only the optional columns that have values. The CREATETIME from
 * parse uses the form both statements read with str_to_date.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsChannelSpeedDao extends BaseDAO {
	
	 /**
	  * Hides any same-named logger from BaseDAO so this class logs under its own name.
	  */
	 protected static Log logger = LogFactory.getLog(SmsChannelSpeedDao.class);

	
	/**
	 * Time of day for MONITORTIME and full timestamp for CREATETIME, both in the JVM's default
	 * time zone.
	 */
	private SimpleDateFormat mdf = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat cdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	private static final BindDefine[] bindDefines = {
		new BindDefine("MONITORTIME", BindDefine.TYPE_STRING,30),
		new BindDefine("CHANNELID", BindDefine.TYPE_LONG,10),
		new BindDefine("SPEED", BindDefine.TYPE_LONG,10),
		new BindDefine("TYPE", BindDefine.TYPE_LONG,10),
		new BindDefine("CREATETIME", BindDefine.TYPE_STRING,10),
		};
	
	/**
	 * The str_to_date pattern matches cdf, so the CREATETIME string from parse compares against
	 * the stored value.
	 */
	private static final String selectSqlCode = "select CHANNELID from sms_channel_speed_monitor where CREATETIME=str_to_date(?,'%Y-%m-%d %H:%i:%S') and CHANNELID=?";


	/* (non-Javadoc)
	 * @see cn.com.talrolor.channel.dao.BaseDAO#init()
	 */
	@Override
	public void init() throws SQLException {
		// Only the bind definitions are set; insert builds its own SQL per record.
		this.defines = bindDefines;

	}
	
	/**
	 * Field 0 is ignored, field 1 is the channel id, field 2 is epoch seconds multiplied by 1000
	 * into milliseconds, field 3 is the speed; e.g. "x_12_60_350" gives CHANNELID 12, SPEED 350,
	 * TYPE 0 and both times from 60000 ms. Fewer than four fields or a non-numeric field 2 throws.
	 */
	public Map<String, String> parse(String line) {
		Map<String,String> result=new HashMap<String,String>();
		String[] record = line.split("_");
		result.put("TYPE", "0");
		result.put("CHANNELID", record[1]);
		result.put("MONITORTIME", mdf.format(Long.parseLong(record[2])*1000l));
		result.put("CREATETIME", cdf.format(Long.parseLong(record[2])*1000l));
		result.put("SPEED", record[3]);
		return result;
	}
	
	/**
	 * Returns false if a matching row exists and true otherwise, including when either key is
	 * missing or the query fails.
	 */
	public boolean checkRepeat(Map record){
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String stat_time = (String) record.get("CREATETIME");
			String channelid = (String) record.get("CHANNELID");
			if(stat_time==null||channelid==null){
			} else {
				conn = DbUtil.getConnection();
				selectStatement = conn.prepareStatement(selectSqlCode);
				selectStatement.setString(1, stat_time);
				selectStatement.setString(2, channelid);
				ResultSet rs = selectStatement.executeQuery();
				while (rs.next()) {
					b=false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement!=null) selectStatement.close();
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b;
	}

	/**
	 * Returns false only on an exception; a record missing CREATETIME or CHANNELID inserts nothing
	 * yet still returns true.
	 */
	public boolean insert(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			String monitortime = (String) record.get("MONITORTIME");
			String channelid = (String) record.get("CHANNELID");
			String type = (String) record.get("TYPE");
			String stat_time = (String) record.get("CREATETIME");
			String speed = (String) record.get("SPEED");
			if(stat_time==null||channelid==null){
			} else {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				sb.append("INSERT INTO SMS_CHANNEL_SPEED_MONITOR(CREATETIME, CHANNELID");
				// Each optional column is added only if non-empty, and the same test below adds
				// its placeholder and binds it; with TYPE empty, for instance, the statement has
				// four placeholders.
				if(monitortime!=null&&!"".equals(monitortime))sb.append(",MONITORTIME");
				if(type!=null&&!"".equals(type))sb.append(",TYPE");
				if(speed!=null&&!"".equals(speed))sb.append(",SPEED");
				sb.append(") values(");
				sb.append("str_to_date(?,'%Y-%m-%d %H:%i:%S')");
				sb.append(",?");
				if(monitortime!=null&&!"".equals(monitortime))sb.append(",?");
				if(type!=null&&!"".equals(type))sb.append(",?");
				if(speed!=null&&!"".equals(speed))sb.append(",?");
				sb.append(")");
				String insertSqlCode = sb.toString();
				selectStatement = conn.prepareStatement(insertSqlCode);
				// bind values in the same order as the columns above
				int index = 1;
				selectStatement.setString(index++, stat_time);
				selectStatement.setString(index++, channelid);
				if(monitortime!=null&&!"".equals(monitortime))selectStatement.setString(index++, monitortime);
				if(type!=null&&!"".equals(type))selectStatement.setString(index++, type);
				if(speed!=null&&!"".equals(speed))selectStatement.setString(index++, speed);
				selectStatement.execute();
				b = true;
			}
		} catch (Exception e) {
			b = false;
			e.printStackTrace();
			logger.error(e);
		} finally {
			try {
				if(selectStatement!=null) selectStatement.close();
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return b ;
	}
	
	
}
