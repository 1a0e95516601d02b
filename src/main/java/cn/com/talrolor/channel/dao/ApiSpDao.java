package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * sp信息(sms_sp_info)查询
 */
public class ApiSpDao {
	private static Logger logger = Logger.getLogger(ApiSpDao.class);

	/**
	 * 指定库中有效的api sp，key：spId，value：sp名称
	 */
	public static Map<String, String> getAllApiSp(String dbName) {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection(dbName);
			// IFNULL turns a missing name into an empty string, so no map value is null.
			stmt = conn.prepareStatement("select id,IFNULL(sp_name,'') from sms_sp_info where status = 1");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			logger.error(dbName + "_" + e.getMessage(), e);
			// 交给ApiSpInfoHandler, 读取失败时保留上次的sp信息
			throw new IllegalStateException(e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		// Reached only on success; an empty map means no active sp, since a read failure throws
		// instead.
		return map;
	}

	/**
	 * socket接入的sp，key：spId，value：接入号
	 */
	public static Map<String, String> getAllSocketSp() {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// Uses the default database, unlike getAllApiSp, which takes the database name.
			conn = DbUtil.getConnection();
			// Limited to active sps with socket_flag = 1; a missing callmdn becomes an empty
			// string.
			stmt = conn.prepareStatement("select id,IFNULL(callmdn,'') from sms_sp_info where status = 1 and socket_flag = 1");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			logger.error("getAllSocketSp:" + e.getMessage(), e);
			// 交给ApiSpInfoHandler, 读取失败时保留上次的sp信息
			throw new IllegalStateException(e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return map;
	}
}
