package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * sp余额(sms_sp_charge)及日、月发送量(sms_sp_user_charge)更新
 */
public class CheckSpFeeDAO {
	private static Logger logger = Logger.getLogger(CheckSpFeeDAO.class);

	private static final String USER_CHARGE_TABLE = "sms_sp_user_charge";

	/**
	 * 更新短信余额：returnAmount 返还(加)，其他为扣费(减)；出错返回-1
	 */
	public int updateSpCharge(JSONObject obj) {
		return updateLeftover(obj, "leftover_num");
	}

	/**
	 * 更新彩信余额
	 */
	public int updateSpChargeMms(JSONObject obj) {
		return updateLeftover(obj, "leftover_mms_num");
	}

	/**
	 * 查询日、月发送量记录，无记录返回null
	 */
	public String getSpUserCharge(String sendKey) {
		return getUserCharge(USER_CHARGE_TABLE, sendKey);
	}

	public int updateSpUserCharge(JSONObject obj, String period) {
		return updateUserCharge(USER_CHARGE_TABLE, obj, period);
	}

	public int insertSpUserCharge(JSONObject obj, String period) {
		return insertUserCharge(USER_CHARGE_TABLE, obj, period);
	}

	// 返还为正，扣费为负
	static long leftoverDelta(JSONObject obj) {
		long allnumber = obj.getLongValue("allnumber");
		return "returnAmount".equals(obj.getString("operateType")) ? allnumber : -allnumber;
	}

	// day取daySendKey，month取monthSendKey
	static String sendKey(JSONObject obj, String period) {
		// Any period other than "day", including null, uses monthSendKey.
		return "day".equals(period) ? obj.getString("daySendKey") : obj.getString("monthSendKey");
	}

	static int updateLeftover(JSONObject obj, String column) {
		int result = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		// The column name is concatenated rather than bound, so only the fixed names passed in
		// this package belong here. COALESCE lets a NULL balance start from 0.
		String sql = "update sms_sp_charge set " + column + "=COALESCE(" + column + ",0)+? where sp_id=?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, leftoverDelta(obj));
			stmt.setLong(2, obj.getLongValue("spId"));
			// Affected rows: 0 when no sms_sp_charge row has this spId. Errors give -1.
			result = stmt.executeUpdate();
		} catch (Exception e) {
			logger.error(obj + "_" + e.getMessage(), e);
			result = -1;
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return result;
	}

	static String getUserCharge(String table, String sendKey) {
		// A null key returns null, the same result as no record.
		if (sendKey == null) {
			return null;
		}
		String used = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select used_num from " + table + " where send_key=?");
			stmt.setString(1, sendKey);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				// Returned as the number in text form; a NULL used_num reads as "0".
				used = String.valueOf(rs.getLong(1));
			}
		} catch (Exception e) {
			// Errors are logged and also return null, which looks the same as no record.
			logger.error(sendKey + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return used;
	}

	// 发送量与余额方向相反：扣费加，返还减
	static int updateUserCharge(String table, JSONObject obj, String period) {
		int result = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("update " + table + " set used_num=COALESCE(used_num,0)+?,update_time=now() where send_key=?");
			// Negated delta: deducting 5 adds 5 to used_num, and returning 5 subtracts 5.
			stmt.setLong(1, -leftoverDelta(obj));
			stmt.setString(2, sendKey(obj, period));
			// 0 when no row exists for the key, so the caller can insert instead. Errors also give
			// 0, unlike the -1 from updateLeftover.
			result = stmt.executeUpdate();
		} catch (Exception e) {
			logger.error(obj + "_" + period + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return result;
	}

	static int insertUserCharge(String table, JSONObject obj, String period) {
		int result = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("insert into " + table + "(send_key,sp_id,charge_type,used_num,create_time,update_time) values(?,?,?,?,now(),now())");
			stmt.setString(1, sendKey(obj, period));
			stmt.setLong(2, obj.getLongValue("spId"));
			// charge_type stores the period string exactly as passed.
			stmt.setString(3, period);
			stmt.setLong(4, -leftoverDelta(obj));
			result = stmt.executeUpdate();
		} catch (Exception e) {
			logger.error(obj + "_" + period + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return result;
	}
}
