package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.MongoDBManager;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用户回复：回复记录入库、企业匹配查询、cmpp回复同步
 */
public class SmsReplyDAO extends BaseDAO {
	protected static Log logger = LogFactory.getLog(SmsReplyDAO.class);

	/**
	 * One entry per placeholder of insertSqlCode, in the same order. CREATE_TIME is set in the SQL
	 * and has no entry.
	 */
	private static final BindDefine[] this_defines = {
			new BindDefine("SP_ID", BindDefine.TYPE_STRING, 20),
			new BindDefine("MOBILE", BindDefine.TYPE_PHONE_NUMBER, 21),
			new BindDefine("CALLMDN", BindDefine.TYPE_STRING, 21),
			new BindDefine("SUBPORT", BindDefine.TYPE_STRING, 21),
			new BindDefine("CONTENT", BindDefine.TYPE_STRING, 2000),
			new BindDefine("REPLY_TIME", BindDefine.TYPE_STRING, 30),
			new BindDefine("CHANNELID", BindDefine.TYPE_STRING, 10),
	};

	private static final String insertSqlCode = "INSERT INTO SMS_REPLY_RECORD(SP_ID, MOBILE, CALLMDN, SUBPORT, CONTENT, REPLY_TIME, CHANNELID, CREATE_TIME) VALUES(?,?,?,?,?,?,?,sysdate())";

	// mongo中取码号的集合(api回执)
	private static final String MONGO_COLL = "api_sms_arrive";
	/**
	 * At most this many mongo documents are scanned per lookup. The newest is chosen in memory, so
	 * matches beyond this count are never considered.
	 */
	private static final int MONGO_LIMIT = 1000;
	// 每次取待同步回复的条数
	private static final int REPLY_LIMIT = 1000;

	/**
	 * FastDateFormat can be shared across threads, unlike SimpleDateFormat, so one static instance
	 * serves all static callers.
	 */
	private static FastDateFormat dayFormat = FastDateFormat.getInstance("yyyyMMdd");

	@Override
	public void init() throws SQLException {
		super.insertSql = insertSqlCode;
		super.defines = this_defines;
	}

	/**
	 * 通道绑定的企业id，无绑定为null
	 */
	public String getChannelById(String channelId) {
		// queryRow returns an empty map when no row matches, so this gives null.
		return queryRow("select sp_id from sms_send_channel_info where id=?", channelId, "sp_id").get("sp_id");
	}

	/**
	 * 查询sms_submit中给该号码最近发送的企业和码号
	 * @return spId,callMdn 查不到为null
	 */
	public String getSmsReplyMdn(String mobile, String channelId) {
		// Rows with an empty SP_ID or CALLMDN are skipped, so a result always has both parts. NULL
		// values are also excluded, since NULL<>'' is not true.
		String sql = "select SP_ID,CALLMDN from SMS_SUBMIT where MDN=? and SP_ID<>'' and CALLMDN<>''";
		if (channelId != null) {
			sql += " and CHANNELID=?";
		}
		// Newest send first, so the reply is matched to the latest sender.
		sql += " order by CREATE_TIME desc limit 1";
		String result = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, mobile);
			if (channelId != null) {
				stmt.setString(2, channelId);
			}
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				// Example: spId 12 and callmdn 106 give "12,106". Split on the first comma.
				result = rs.getString(1) + "," + rs.getString(2);
			}
		} catch (Exception e) {
			logger.error("getSmsReplyMdn error, mobile:" + mobile + ",channelId:" + channelId, e);
		} finally {
			closeDbConnection(conn, stmt);
		}
		return result;
	}

	/**
	 * 所有有效企业的码号、后缀和退订配置
	 * @param type 运营商，匹配在调用方做
	 */
	public List<Map<String, String>> getAllSpList(int type) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select id,mobile_num,unicom_num,telecom_num,mobile_suffix,unicom_suffix,telecom_suffix,unsubscribe_sms from sms_sp_info where status=1");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("ID", rs.getString("id"));
				map.put("MOBILE_NUM", rs.getString("mobile_num"));
				map.put("UNICOM_NUM", rs.getString("unicom_num"));
				map.put("TELECOM_NUM", rs.getString("telecom_num"));
				map.put("MOBILE_SUFFIX", rs.getString("mobile_suffix"));
				map.put("UNICOM_SUFFIX", rs.getString("unicom_suffix"));
				map.put("TELECOM_SUFFIX", rs.getString("telecom_suffix"));
				map.put("UNSUBSCRIBE_SMS", rs.getString("unsubscribe_sms"));
				list.add(map);
			}
		} catch (Exception e) {
			logger.error("getAllSpList error, type:" + type, e);
		} finally {
			closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * 查询sms_submit中企业给该号码最近的发送时间
	 * @return 毫秒，没有发送过为0
	 */
	public long getLastSendTime(String mobile, String spId, String channelId) {
		// max over no rows still yields one row holding NULL, which is why the timestamp is
		// null-checked.
		String sql = "select max(CREATE_TIME) from SMS_SUBMIT where MDN=? and SP_ID=?";
		if (channelId != null) {
			sql += " and CHANNELID=?";
		}
		long time = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, mobile);
			stmt.setString(2, spId);
			if (channelId != null) {
				stmt.setString(3, channelId);
			}
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				Timestamp t = rs.getTimestamp(1);
				if (t != null) {
					time = t.getTime();
				}
			}
		} catch (Exception e) {
			logger.error("getLastSendTime error, mobile:" + mobile + ",spId:" + spId, e);
		} finally {
			closeDbConnection(conn, stmt);
		}
		return time;
	}

	/**
	 * 企业接入子通道，值为 groupId,extendNo
	 */
	public Map<String, String> getSpChannelGroup(String spId, int network) {
		return queryRow("select unicom_group,mobile_group,telecom_group from sms_sp_info where id=?", spId,
				"unicomGroup", "mobileGroup", "telecomGroup");
	}

	/**
	 * 企业的回复敏感词(正则)，key为关键字
	 */
	public Map<String, String> getReplyWord(Map m) {
		// word is selected twice, so each key maps to itself.
		return queryMap("select word,word from sms_reply_word where sp_id=?", (String) m.get("SP_ID"));
	}

	/**
	 * 企业的自动回复，关键字(正则) => 回复内容
	 */
	public Map<String, String> getSmsReplyRequest(Map m) {
		return queryMap("select keyword,content from sms_reply_request where sp_id=?", (String) m.get("SP_ID"));
	}

	/**
	 * 企业码号
	 */
	public Map<String, String> getSpInfo(int type, String spId) {
		return queryRow("select mobile_num,unicom_num,telecom_num from sms_sp_info where id=?", spId,
				"MOBILE_NUM", "UNICOM_NUM", "TELECOM_NUM");
	}

	/**
	 * 有待同步回复的企业，spId => 条数
	 */
	public static Map<String, String> getReplySpids() {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// Counts are returned in text form.
			stmt = conn.prepareStatement("select sp_id,count(*) from SMS_CMPP_REPLY group by sp_id");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			logger.error("getReplySpids error", e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return map;
	}

	/**
	 * 取出企业待同步的回复，取出后即删除
	 */
	public static List<JSONObject> getReplysToJson(List<String> spIds) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		// Returns early on an empty list, because "in ()" is not valid SQL.
		if (spIds == null || spIds.isEmpty()) {
			return list;
		}
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < spIds.size(); i++) {
			in.append(i > 0 ? ",?" : "?");
		}
		List<String> ids = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// At most REPLY_LIMIT rows, oldest id first, shared across all given spIds.
			stmt = conn.prepareStatement("select id,sp_id,mdn,callmdn,subport,taskid,sn,content,reply_time from SMS_CMPP_REPLY where sp_id in (" + in + ") order by id limit " + REPLY_LIMIT);
			for (int i = 0; i < spIds.size(); i++) {
				stmt.setString(i + 1, spIds.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString("id"));
				JSONObject json = new JSONObject();
				json.put("spId", rs.getString("sp_id"));
				json.put("mdn", rs.getString("mdn"));
				json.put("callmdn", rs.getString("callmdn"));
				json.put("subport", rs.getString("subport"));
				json.put("taskId", rs.getString("taskid"));
				json.put("sn", rs.getString("sn"));
				json.put("content", rs.getString("content"));
				json.put("replyTime", rs.getString("reply_time"));
				list.add(json);
			}
			// Closed here because stmt is reused for the delete, and finally closes only the last
			// statement.
			stmt.close();
			if (!ids.isEmpty()) {
				StringBuilder idIn = new StringBuilder();
				for (int i = 0; i < ids.size(); i++) {
					idIn.append(i > 0 ? ",?" : "?");
				}
				// Deletes exactly the ids read above, so rows added in the meantime stay for the
				// next run.
				stmt = conn.prepareStatement("delete from SMS_CMPP_REPLY where id in (" + idIn + ")");
				for (int i = 0; i < ids.size(); i++) {
					stmt.setString(i + 1, ids.get(i));
				}
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			// 未删除成功的不返回，避免重复同步
			logger.error("getReplysToJson error, spIds:" + spIds, e);
			list.clear();
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return list;
	}

	/**
	 * SMS_API_SN_NEW中的拓展码，参数为空不作条件
	 * @param date yyyy-MM-dd 当天
	 * @return 拓展码，查不到为null
	 */
	public static String getSubmitSN(String taskId, String mdn, String subport, String spId, String date) {
		List<String> args = new ArrayList<String>();
		// "1=1" lets every optional condition start with "and".
		StringBuilder sql = new StringBuilder("select SN from SMS_API_SN_NEW where 1=1");
		if (StringUtils.isNotBlank(taskId)) {
			sql.append(" and TASKID=?");
			args.add(taskId);
		}
		if (StringUtils.isNotBlank(spId)) {
			sql.append(" and SPID=?");
			args.add(spId);
		}
		if (StringUtils.isNotBlank(mdn)) {
			sql.append(" and MDN=?");
			args.add(mdn);
		}
		if (StringUtils.isNotBlank(subport)) {
			// subport is compared against SN itself, so a hit returns that same value.
			sql.append(" and SN=?");
			args.add(subport);
		}
		if (StringUtils.isNotBlank(date)) {
			// Half-open range from 0:00 of date to 0:00 of the next day. The date is bound twice.
			sql.append(" and createtime>=str_to_date(?,'%Y-%m-%d') and createtime<DATE_ADD(str_to_date(?,'%Y-%m-%d'),INTERVAL 1 DAY)");
			args.add(date);
			args.add(date);
		}
		sql.append(" order by createtime desc limit 1");
		String sn = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < args.size(); i++) {
				stmt.setString(i + 1, args.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				sn = rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("getSubmitSN error, taskId:" + taskId + ",mdn:" + mdn + ",spId:" + spId, e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return sn;
	}

	/**
	 * mongo中今天发送的、扩展为subport的码号
	 */
	public static String getCallMdnFromMongoForExtendToday(String spId, String mdn, String subport) {
		DBObject time = new BasicDBObject();
		// ARRIVE_TIME is compared as a string, so $gte and $lt order correctly only for the
		// 14-digit yyyyMMddHHmmss form.
		time.put("$gte", today());
		return getCallMdnFromMongo(spId, mdn, subport, time);
	}

	/**
	 * mongo中今天之前发送的码号
	 */
	public static String getOldCallMdnFromMongo(String spId, String mdn, String callmdn) {
		DBObject time = new BasicDBObject();
		time.put("$lt", today());
		logger.debug("getOldCallMdnFromMongo spId:" + spId + ",mdn:" + mdn + ",callmdn:" + callmdn);
		// callmdn is only logged; it is not part of the query.
		return getCallMdnFromMongo(spId, mdn, null, time);
	}

	/**
	 * mongo中扩展为subport的码号
	 */
	public static String getCallMdnFromMongoForExtend(String spId, String mdn, String subport) {
		return getCallMdnFromMongo(spId, mdn, subport, null);
	}

	/**
	 * mongo中最近发送的码号
	 */
	public static String getCallMdnFromMongo(String spId, String mdn) {
		return getCallMdnFromMongo(spId, mdn, null, null);
	}

	/**
	 * 查询sms_submit中企业给该号码最近发送的码号
	 */
	public static String getCallMdnFromMysql(String spId, String mdn) {
		String callmdn = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select CALLMDN from SMS_SUBMIT where SP_ID=? and MDN=? order by CREATE_TIME desc limit 1");
			stmt.setString(1, spId);
			stmt.setString(2, mdn);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				callmdn = rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("getCallMdnFromMysql error, spId:" + spId + ",mdn:" + mdn, e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return callmdn;
	}

	/**
	 * 同步后的回复入库，待推送给企业
	 */
	public static boolean insertReply(JSONObject json) {
		boolean b = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// New rows start with STATUS 0.
			stmt = conn.prepareStatement("INSERT INTO SMS_REPLY_SOCKET(SP_ID, MDN, CALLMDN, SUBPORT, CONTENT, TASKID, SN, REPLY_TIME, CREATETIME, STATUS) VALUES(?,?,?,?,?,?,?,?,?,0)");
			stmt.setString(1, json.getString("spId"));
			stmt.setString(2, json.getString("mdn"));
			stmt.setString(3, json.getString("callmdn"));
			stmt.setString(4, json.getString("subport"));
			stmt.setString(5, json.getString("content"));
			stmt.setString(6, json.getString("taskId"));
			stmt.setString(7, json.getString("sn"));
			stmt.setString(8, json.getString("replyTime"));
			stmt.setString(9, json.getString("createtime"));
			// true only when a row was inserted; errors return false.
			b = stmt.executeUpdate() > 0;
		} catch (Exception e) {
			logger.error("insertReply error:" + json, e);
		} finally {
			DbUtil.closeDbConnection(stmt, conn);
		}
		return b;
	}

	/**
	 * 按spId,mdn取mongo中ARRIVE_TIME最大的CALLMDN
	 * @param subport 不为空时CALLMDN须以其结尾
	 * @param time ARRIVE_TIME条件，可为null
	 */
	private static String getCallMdnFromMongo(String spId, String mdn, String subport, DBObject time) {
		String callmdn = null;
		try {
			DBObject query = new BasicDBObject();
			query.put("SPID", spId);
			query.put("MDN", mdn);
			if (time != null) {
				query.put("ARRIVE_TIME", time);
			}
			List<DBObject> list = MongoDBManager.getInstance().find(MONGO_COLL, query, MONGO_LIMIT);
			String maxTime = null;
			if (list != null) {
				for (DBObject obj : list) {
					String c = (String) obj.get("CALLMDN");
					// A non-string CALLMDN or ARRIVE_TIME throws ClassCastException and ends the
					// scan. The best match found so far is still returned.
					String t = (String) obj.get("ARRIVE_TIME");
					// Skips blank CALLMDN values. When subport is given, also skips values that do
					// not end with it.
					if (StringUtils.isBlank(c) || StringUtils.isNotBlank(subport) && !c.endsWith(subport)) {
						continue;
					}
					// The first match is taken even without a time. A later match replaces it only
					// if it has a time and maxTime is null or smaller. Example: times null,
					// "…0900", "…0800" keep the second.
					if (callmdn == null || t != null && (maxTime == null || t.compareTo(maxTime) > 0)) {
						callmdn = c;
						maxTime = t;
					}
				}
			}
		} catch (Exception e) {
			logger.error("getCallMdnFromMongo error, spId:" + spId + ",mdn:" + mdn + ",subport:" + subport, e);
		}
		return callmdn;
	}

	/**
	 * 今天0点，yyyyMMddHHmmss
	 */
	private static String today() {
		// yyyyMMdd followed by six zeros gives the 14-digit form of ARRIVE_TIME.
		return dayFormat.format(new Date()) + "000000";
	}

	// 一个参数的查询, 首行各列依次放入 keys
	private Map<String, String> queryRow(String sql, String arg, String... keys) {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, arg);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				// Column i+1 goes to keys[i], so keys must follow the select order. With no row,
				// the map stays empty.
				for (int i = 0; i < keys.length; i++) {
					map.put(keys[i], rs.getString(i + 1));
				}
			}
		} catch (Exception e) {
			logger.error(sql + " error, arg:" + arg, e);
		} finally {
			closeDbConnection(conn, stmt);
		}
		return map;
	}

	private Map<String, String> queryMap(String sql, String arg) {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, arg);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Rows with a NULL first column are skipped, so the map never has a null key.
				if (rs.getString(1) != null) {
					map.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (Exception e) {
			logger.error(sql + " error, arg:" + arg, e);
		} finally {
			closeDbConnection(conn, stmt);
		}
		return map;
	}
}
