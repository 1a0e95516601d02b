package cn.com.talrolor.channel.dao;

import com.alibaba.fastjson.JSONObject;

/**
 * sp彩信余额(sms_sp_charge.leftover_mms_num)及彩信日、月发送量(mms_sp_user_charge)更新
 */
public class CheckSpMmsFeeDAO {

	/**
	 * Shares the SQL helpers of CheckSpFeeDAO; only this table and the mms leftover column differ.
	 */
	private static final String USER_CHARGE_TABLE = "mms_sp_user_charge";

	public int updateSpCharge(JSONObject obj) {
		return CheckSpFeeDAO.updateLeftover(obj, "leftover_mms_num");
	}

	public String getSpUserCharge(String sendKey) {
		return CheckSpFeeDAO.getUserCharge(USER_CHARGE_TABLE, sendKey);
	}

	public int updateSpUserCharge(JSONObject obj, String period) {
		return CheckSpFeeDAO.updateUserCharge(USER_CHARGE_TABLE, obj, period);
	}

	public int insertSpUserCharge(JSONObject obj, String period) {
		return CheckSpFeeDAO.insertUserCharge(USER_CHARGE_TABLE, obj, period);
	}
}
