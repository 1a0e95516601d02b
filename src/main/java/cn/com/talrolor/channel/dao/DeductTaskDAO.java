package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 扣量短信回补：sms_deduct_arrive 中 status=1(待回补) 的记录重新提交，处理后置 2
 */
public class DeductTaskDAO {
	private static Logger logger = Logger.getLogger(DeductTaskDAO.class);

	// 待回补状态(入库为0，回补完成为2)
	private static final int STATUS_RESEND = 1;

	public List<Map<String, String>> getDeductTask() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// Reads every pending row in one query with no limit. Status is not changed here, so a
			// row stays pending until updateDeductTask sets it.
			stmt = conn.prepareStatement("select id,taskid,sp_id,mdn,otype,res_content,callmdn,sn from sms_deduct_arrive where status = ?");
			stmt.setInt(1, STATUS_RESEND);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", rs.getString(1));
				map.put("taskid", rs.getString(2));
				map.put("sp_id", rs.getString(3));
				map.put("mdn", rs.getString(4));
				map.put("otype", rs.getString(5));
				map.put("res_content", rs.getString(6));
				map.put("callmdn", rs.getString(7));
				map.put("sn", rs.getString(8));
				list.add(map);
			}
		} catch (Exception e) {
			// On error, the rows read before the failure are still returned.
			logger.error("getDeductTask:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return list;
	}

	public int updateDeductTask(String id, int status) {
		int result = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("update sms_deduct_arrive set status = ? where id = ?");
			stmt.setInt(1, status);
			// id must be numeric; a non-number throws, is logged, and returns 0.
			stmt.setLong(2, Long.valueOf(id));
			result = stmt.executeUpdate();
		} catch (Exception e) {
			logger.error(id + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		// Rows updated: 0 when the id is not found or on error.
		return result;
	}
}
