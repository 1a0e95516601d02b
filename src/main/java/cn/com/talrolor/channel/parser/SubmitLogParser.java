/*
 * Consumes submit-log lines. Each line is parsed into a map, deduplicated through a Redis counter,
 * and then handled in one of two ways. Records with AGAIN_SEND go to a deduct list or to the
 * re-send reconciliation in processAgainSend; all others are stored through SmsSubmitDAO. After a
 * record is stored, smsSpChannelSummary, smsSendTaskSummary and smsSpSignSummary add one to
 * time-bucketed Redis hash counters. The repair methods subtract one from the counters of a
 * previously stored result, so that count moves to the new result. Failed lines are handed to the
 * interval writer and their dedup key is deleted, so a replay of that line is not dropped as a
 * repeat.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSubmitDAO;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SubmitLogParser extends LogParser {
	private static Logger logger = Logger.getLogger(SubmitLogParser.class);
	private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
	/**
	 * Per-instance writer that receives every line that fails to store, is re-sent before its
	 * first receipt, or throws; file names use the prefix "submit_fail_".
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");
	/**
	 * Bucket width in seconds for the summary counters (default 30). A timestamp is floored to a
	 * multiple of it, e.g. 1000000017 / 30 * 30 = 999999990.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Dedup window in minutes (default 60); it is multiplied by 60 before being used as a key
	 * expiry in seconds.
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);

	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private static String updateApiTaskFlag = SystemMessage.getString("updateApiTaskFlag");
	/**
	 * FastDateFormat is thread-safe, so these static formatters can be shared by all instances and
	 * by the static alarm methods.
	 */
	private static FastDateFormat fst = FastDateFormat
			.getInstance("yyyyMMdd");
	private static FastDateFormat fst1 = FastDateFormat
			.getInstance("yyyyMMddHHmm");
	private static String mq_type = SystemMessage.getString("mq_type");
	/**
	 * Only the value "1" enables the alternate storage path, and only for SPs whose sp_type is
	 * "3".
	 */
	private static String hl_mongodbflag = SystemMessage.getString("hl_mongodbflag", "0");
	/**
	 * Bucket width in seconds for the signature counters (default 60), kept separate from
	 * REDIS_SUMMARY_INTERVAL.
	 */
	private static Integer REDIS_SIGN_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.sign.summary.interval", 60);

	@Override
	public void parseMsg(String msg) {
		// Declared outside the try so the catch block can delete the dedup key, but only once the
		// key has been built.
		String msgId = null;
		try {
			long begin = System.currentTimeMillis();
			Map obj = this.parse(msg);
			// 判断是否有扣量回执状态
			String again_send = (String) obj.get("AGAIN_SEND");
			// Deduct records skip the SPID check and the dedup counter entirely. Their selected
			// fields go as JSON onto the "deduct_sms_record" list, and the method returns without
			// storing anything.
			if (again_send != null && "deduct".equals(again_send)) {
				JSONObject json = new JSONObject();
				json.put("TYPE", "submit");
				json.put("SPID", (String) obj.get("SPID"));
				json.put("TASKID", (String) obj.get("TASKID"));
				json.put("MDN", (String) obj.get("MDN"));
				json.put("NUM", (String) obj.get("NUM"));
				json.put("RESULT", (String) obj.get("RESULT"));
				json.put("DESC", (String) obj.get("DESC"));
				long len = JedisUtil.lpush(0, "deduct_sms_record", json.toJSONString());
				logger.info("deduct_sms_report len:" + len + ",lpush:" + json.toJSONString() + "(" + (System.currentTimeMillis() - begin) + "ms)");
				return;
			}

			// 判断spid是否为空
			String spId = (String) obj.get("SPID");
			// The literal text "null" is rejected as well as null and the empty string.
			if (spId == null || "".equals(spId) || "null".equals(spId)) {
				logger.warn("process line " + msg + " spid in null");
				return;
			}

			// 合成msgid key比对重复
			StringBuilder sb = new StringBuilder();
			// Dedup key shape: "m_" + TASKID + "_" + MDN + "_" + NUM + "_" + MESSAGEID. For
			// example, T, M, 1, X gives "m_T_M_1_X". A missing field is appended as "null".
			sb.append("m_").append((String) obj.get("TASKID")).append("_").append((String) obj.get("MDN")).append("_").append((String) obj.get("NUM"))
					.append("_").append((String) obj.get("MESSAGEID"));
			msgId = sb.toString();

			begin = System.currentTimeMillis();
			// INCR returns 1 only for the first sight of the key inside the window. The expire
			// call that follows resets the TTL on every sighting, so repeats keep the key alive.
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM, msgId);
			JedisUtil.expire(REDIS_MSGID_DATABASE_NUM, msgId, repeat_cache_time * 60);

			if (flag > 1) {
				logger.info(msgId + " is repeat");
				return;
			}

			long d1 = System.currentTimeMillis() - begin;
			// 处理同源返回回执状态
			int returnNum = this.processAgainSend(obj);

			// Any non-zero code from processAgainSend ends processing here. Only code 3 (no stored
			// submit yet) deletes the dedup key and writes the line out, so it can be processed
			// again later. Codes 1 and 2 already updated the store and counters inside
			// processAgainSend.
			if (returnNum > 0) {
				if (returnNum == 3) {
					JedisUtil.del(REDIS_MSGID_DATABASE_NUM, msgId);
					this.writer.writeRecord(msg);
				}
				return;
			}

			// 判断spid类型
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
			boolean ismongo = false;
			if (spInfo != null) {
				String sp_type = spInfo.get("sp_type");
				if ("3".equals(sp_type) && "1".equals(hl_mongodbflag)) {
					ismongo = true;
				}
			}
			int result = 0;
			if (ismongo) {
				result = processLineToMongoDb(obj, msg);
			} else {
				result = processLine(obj, msg);
			}
			long d2 = System.currentTimeMillis() - begin;
			// Counters are only touched after a successful store, so a failed line leaves the
			// summaries unchanged.
			if (result == 0) {
				this.smsSpChannelSummary(obj);
				this.smsSendTaskSummary(obj);
				this.smsSpSignSummary(obj);
				long d3 = System.currentTimeMillis() - begin;
				logger.info("result:" + result + ",process line " + msg + " (" + d1 + "," + d2 + "," + d3 + "ms)");
			} else if (result == 2) {
				return;
			} else {
				// A failed store removes the dedup key before the line is written out; otherwise
				// the line would be skipped as a repeat when it is replayed within the window.
				JedisUtil.del(REDIS_MSGID_DATABASE_NUM, msgId);
				this.writer.writeRecord(msg);
				return;
			}
		} catch (Exception e) {
			// Any exception in the steps above ends here. The line is written out, and the dedup
			// key is removed only if it had already been built.
			logger.error(msg + "_" + e.getMessage(), e);
			this.writer.writeRecord(msg);
			if (msgId != null) {
				JedisUtil.del(REDIS_MSGID_DATABASE_NUM, msgId);
			}
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		// Lines are handled one after another. Because parseMsg catches its own exceptions, one
		// bad line does not stop the rest of the list.
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	/**
	 * Returns 0 when the DAO accepts the record, and 1 when it rejects it or anything throws. A
	 * null or empty record returns 0 without calling the DAO.
	 */
	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				String content = (String) record.get("CONTENT");
				String mdn = (String) record.get("MDN");
				// SIGN, OTYPE and PROVINCE are filled into the caller's map only when absent.
				// smsSpSignSummary later reads SIGN from the same map, so values filled here also
				// reach the signature counters.
				if (!record.containsKey("SIGN")) {
					String sign = ReplaceSignUtil.getContainsSign(content);
					record.put("SIGN", sign);
				}
				if (!record.containsKey("OTYPE")) {
					int otype = mdnRegexUtil.isValid(mdn);
					record.put("OTYPE", String.valueOf(otype));
				}
				// Province is looked up from the first 7 characters of MDN, and only when MDN is
				// longer than 7 characters; otherwise the key stays absent.
				if (!record.containsKey("PROVINCE") && mdn != null && mdn.length() > 7) {
					String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
					record.put("PROVINCE", province);
				}
				boolean b = submitDbHandler.process(record);
				if (!(b)) {
					result = 1;
				} else {
					result = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn(msg + "_" + e, e);
		}
		return result;
	}

	/**
	 * Same enrichment as processLine, but the record is written through updateSubmit with explicit
	 * arguments instead of process. Returns 0 on success and 1 on rejection or exception.
	 */
	public int processLineToMongoDb(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				String content = (String) record.get("CONTENT");
				String mdn = (String) record.get("MDN");
				String sign = (String) record.get("SIGN");
				if (!record.containsKey("SIGN")) {
					sign = ReplaceSignUtil.getContainsSign(content);
					record.put("SIGN", sign);
				}
				int otype = 0;
				if (!record.containsKey("OTYPE")) {
					otype = mdnRegexUtil.isValid(mdn);
					record.put("OTYPE", String.valueOf(otype));
				}
				// Province defaults to "" when the record has none and MDN is too short for a
				// lookup, so updateSubmit receives an empty string rather than null.
				String province = record.containsKey("PROVINCE") ? (String) record.get("PROVINCE") : "";
				if (!record.containsKey("PROVINCE") && mdn != null && mdn.length() > 7) {
					province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
					record.put("PROVINCE", province);
				}
				String spId = (String) record.get("SPID");
				String channelid = (String) record.get("CHANNELID"); // 渠道
				String callmdn = (String) record.get("CALLMDN"); // 被叫号
				String msgId = (String) record.get("MESSAGEID"); // messageid
				String taskId = (String) record.get("TASKID");
				String num = (String) record.get("NUM");
				String sendTime = (String) record.get("SEND_TIME");
				String res_desc = (String) record.get("DESC");
				String res_result = (String) record.get("RESULT");
				// OTYPE is re-read from the map because the local otype stays 0 when the record
				// already carried an OTYPE.
				boolean b = submitDbHandler.updateSubmit(taskId, spId, mdn, num, res_result, province, sign, (String) record.get("OTYPE"), sendTime, channelid,
						callmdn, msgId, res_desc);
				if (!(b)) {
					result = 1;
				} else {
					result = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn(msg + "_" + e, e);
		}
		return result;
	}

	/**
	 * 同源返回
	 * 
	 * @param record
	 * @return
	 */
	private int processAgainSend(Map record) {
		// Returns 0 when AGAIN_SEND is not "arrive", and also when the stored result has fewer
		// than 5 comma-separated fields. In both cases parseMsg goes on to store the record as a
		// normal submit.
		String again_send = (String) record.get("AGAIN_SEND");
		int returnNum = 0; // return 1 :回执有变化存到数据库，并更新redis计数器
		if (again_send != null && "arrive".equals(again_send)) {
			SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
			// The lookup day is the current time minus exactly 24 hours, formatted as yyyyMMdd.
			Date yesterday = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
			String day = this.fst.format(yesterday);

			String submit_result = submitDbHandler.getSubmitResult(record, day);
			if (submit_result == null) {
				// 记录写到文件等待其他回执到达之后再处理
				return 3;
			} else {
				// Stored fields by position: submit id, result, channel id, otype, province. These
				// give the old keys that the repair methods decrement.
				String[] ss = submit_result.split(",");
				if (ss != null && ss.length >= 5) {
					String result = (String) record.get("RESULT");
					String channelId = (String) record.get("CHANNELID");
					String submitId = ss[0];
					String res_result = ss[1];
					String oldChannelId = ss[2];
					String otype = ss[3];
					String province = ss[4];

					// 发送回执二次统计
					this.smsSpChannelSummary(record);
					this.smsSpSignSummary(record);
					// 修复生成摘要表数据
					this.repairSmsChannelProvinceSummary(record, otype, province, oldChannelId, res_result);
					// 修复渠道签名
					this.repairSmsChannelSignSummary(record, otype, oldChannelId, res_result);
					// Only a new result of "0" rewrites the stored row. A change from a non-zero
					// result to "0" also moves the task counters and returns 1. A repeated "0", or
					// any non-zero new result, returns 2.
					if ("0".equals(result)) {
						if (!result.equals(res_result)) {
							String desc = (String) record.get("DESC");
							submitDbHandler.updateSubmitResult(submitId, "0", desc, channelId);
							this.repairSmsSendTaskSummary(record);
							returnNum = 1;
						} else {
							String desc = (String) record.get("DESC");
							submitDbHandler.updateSubmitResult(submitId, "0", desc, channelId);
							returnNum = 2;
						}
					} else {
						returnNum = 2;
					}
				}
			}
		}
		return returnNum;
	}

	private void smsSpChannelSummary(Map record) {
		try {
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String source = (String) record.get("SOURCE");
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}
			// Whole seconds floored to the bucket width, so every record in the same window
			// increments the same hash, named by the bucket's start second.
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			// 设置默认key和key_flag
			String key = "provc_sum_" + pnow;
			String key_flag = "provc_sum_flag";
			// 判断source参数是否为mms，如果为mms则替换key和key_flag
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				key = "provc_mms_sum_" + pnow;
				key_flag = "provc_mms_sum_flag";
			}

			StringBuffer sb1 = new StringBuffer();

			// Otype and province are recomputed from MDN here instead of being read from the
			// record. A null or short MDN throws, and the catch then skips the counter and both
			// alarm checks.
			int otype = mdnRegexUtil.isValid(mdn);

			String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));

			// Field shape: stat_type_spid_channelid_otype_province_20 + the first 6 characters of
			// TASKID. For example, a TASKID starting "abcdef" ends the field with "_20abcdef".
			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_")
					.append(province).append("_20").append(taskid.substring(0, 6)).toString();
			// The bucket's second is recorded in the flag hash with the value "0" before the
			// increment, so every bucket that receives counts is listed there.
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, 1L);

			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spid));
			// 告警标志
			String alarm_flag = spInfo == null ? null : spInfo.get("alarm_flag");
			// The SP alarm counter runs only for SPs flagged "1". The channel alarm runs only for
			// channels present in ChannelArriveAlarmParser's config map.
			if ("1".equals(alarm_flag)) {
				smsSpAlarm(record);
			}

			// 通道到达率告警
			Map<String, Map<String, String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
			if (channelAlarmConfigMap != null && channelAlarmConfigMap.get(channelid) != null) {
				smsChannelAlarm(record);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	/**
	 * 告警监控
	 * 
	 * @param record
	 */
	public static void smsSpAlarm(Map record) {
		try {
			String spid = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "sp_ss";
			} else {
				stat_type = "sp_sf";
			}

			StringBuffer sb1 = new StringBuffer();

			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 10)).toString();
			long v = JedisUtil.incr(4, spDayKey);
			// The TTL of two hours is set only on the first increment, so it runs from the key's
			// creation and is not extended by later hits.
			if (v == 1) {
				JedisUtil.expire(4, spDayKey, 2 * 60 * 60);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	/**
	 * 通道到达率告警
	 * 
	 * @param record
	 */
	public static void smsChannelAlarm(Map record) {
		try {
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "cha_ss";
			} else {
				stat_type = "cha_sf";
			}

			StringBuffer sb1 = new StringBuffer();

			String send_time = (String) record.get("SEND_TIME");
			// The minute falls back to "20" plus the first 10 characters of TASKID. A non-empty
			// SEND_TIME replaces it, parsed with either pattern and reformatted as yyyyMMddHHmm. A
			// SEND_TIME that matches neither pattern throws, and nothing is counted.
			String min = "20" + taskid.substring(0, 10);
			if (send_time != null && !"".equals(send_time)) {
				String[] parsePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
				java.util.Date sendDate = DateUtils.parseDate(send_time, parsePatterns);
				min = fst1.format(sendDate);
			}
			String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(min).toString();
			long v = JedisUtil.incr(4, spDayKey);
			if (v == 1) {
				JedisUtil.expire(4, spDayKey, 2 * 60 * 60);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	/**
	 * 任务统计
	 * 
	 * @param record
	 */
	private void smsSendTaskSummary(Map record) {
		try {
			long begin = System.currentTimeMillis();
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String spId = (String) record.get("SPID");
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			StringBuffer sb = new StringBuffer();
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}

			String field = sb.append(stat_type).append("_").append(taskid).toString();
			// 如果是api提交,则不更新web_ts_
			if (!("api".equals(source) || "mmsapi".equals(source))) {
				String key = "web_ts_" + pnow;
				JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				JedisUtil.hincby(key, field, 1L);
				logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
			}

			// 设置默认key和key_flag
			String key = "sp_sum_" + pnow;
			String key_flag = "sp_sum_flag";
			// 判断source参数是否为mms，如果为mms则替换key和key_flag
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				key = "sp_mms_sum_" + pnow;
				key_flag = "sp_mms_sum_flag";
			}
			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_").append(spId).append("_20").append(taskid.substring(0, 6)).toString();

			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, 1L);

			// 更新返费数
			Map<String, String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(spId);
			if (spinfo != null) {
				String return_fee_type = spinfo.get("return_fee_type");
				String is_api_billing = spinfo.get("is_api_billing");
				String saleprice_type = spinfo.get("saleprice_type");
				String billing_mode = spinfo.get("billing_mode");
				// Rebates apply only when return_fee_type is "1", the result is not "0", and
				// is_api_billing is not "1".
				if ("1".equals(return_fee_type) && !"0".equals(result) && !"1".equals(is_api_billing)) {
					// A null saleprice_type or billing_mode does not match "". Such an SP reaches
					// the per-count branch only through billing_mode "1" or an mms source, and
					// otherwise falls into the amount branch.
					if (("".equals(saleprice_type)) || "".equals(billing_mode) || "1".equals(billing_mode) || "mmsweb".equals(source)
							|| "mmsapi".equals(source)) {
						// 按条累计返费数
						field = spId;
						String return_feekey = "rfee_" + pnow;
						String return_feekey_flag = "sp_return_fee_flag";
						if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
							return_feekey = "rfee_mms_" + pnow;
							return_feekey_flag = "sp_mms_return_fee_flag";
						}
						JedisUtil.hset(return_feekey_flag, String.valueOf(pnow), "0");
						JedisUtil.hincby(return_feekey, field, 1L);
						logger.info("key: " + return_feekey + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
					} else {
						if ("2".equals(billing_mode)) {
							if (record.containsKey("SALEPRICE") && record.get("SALEPRICE") != null) {
								String saleprice = (String) record.get("SALEPRICE");
								String return_feekey = "rmoney_" + pnow;
								JedisUtil.hset("sp_return_money_flag", String.valueOf(pnow), "0");
								// SALEPRICE is parsed as a double and truncated toward zero before
								// being added, e.g. "3.7" adds 3. A non-numeric value throws and
								// only logs.
								JedisUtil.hincby(return_feekey, spId, Double.valueOf(saleprice).longValue());
								logger.info("key:" + return_feekey + ",field:" + spId + " (" + (System.currentTimeMillis() - begin) + "ms)");
							} else {
								logger.info("no SALEPRICE spId:" + spId + ",taskid:" + taskid + ",record:" + record);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	/**
	 * 任务统计-修复生成摘要表数据
	 * 
	 * @param record
	 */
	private void repairSmsSendTaskSummary(Map record) {
		try {
			long begin = System.currentTimeMillis();
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String spId = (String) record.get("SPID");
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			StringBuffer sb = new StringBuffer();
			String stat_type = "ss";
			String field = sb.append(stat_type).append("_").append(taskid).toString();
			// 如果是api提交,则不更新web_ts_
			if (!("api".equals(source) || "mmsapi".equals(source))) {
				String key = "web_ts_" + pnow;
				JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				JedisUtil.hincby(key, field, 1L);
				logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
			}

			sb = new StringBuffer();
			stat_type = "sf";
			field = sb.append(stat_type).append("_").append(taskid).toString();
			if (!("api".equals(source) || "mmsapi".equals(source))) {
				String key = "web_ts_" + pnow;

				JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				JedisUtil.hincby(key, field, -1L);

				logger.info("key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
			}

			// 更新返费数
			Map<String, String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(spId);
			if (spinfo != null) {
				String return_fee_type = spinfo.get("return_fee_type");
				String saleprice_type = spinfo.get("saleprice_type");
				String billing_mode = spinfo.get("billing_mode");
				if ("1".equals(return_fee_type) && !"0".equals(result)) {
					if (("".equals(saleprice_type)) || "".equals(billing_mode) || "1".equals(billing_mode)) {
						String return_feekey = "rfee_" + pnow;
						field = spId;
						JedisUtil.hset("sp_return_fee_flag", String.valueOf(pnow), "0");
						JedisUtil.hincby(return_feekey, field, -1L);
						logger.info("key: " + return_feekey + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
					} else {
						if ("2".equals(billing_mode)) {
							if (record.containsKey("SALEPRICE") && record.get("SALEPRICE") != null) {
								String saleprice = (String) record.get("SALEPRICE");
								String return_feekey = "rmoney_" + pnow;
								JedisUtil.hset("sp_return_money_flag", String.valueOf(pnow), "0");
								JedisUtil.hincby(return_feekey, spId, -Double.valueOf(saleprice).longValue());
								logger.info("key:" + return_feekey + ",field:" + spId + " (" + (System.currentTimeMillis() - begin) + "ms)");
							} else {
								logger.info("no SALEPRICE spId:" + spId + ",taskid:" + taskid + ",record:" + record);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	/**
	 * 修复生成摘要表数据
	 * 
	 * @param record
	 */
	private void repairSmsChannelProvinceSummary(Map record, String otype, String province, String channelid, String res_result) {
		try {
			String spid = (String) record.get("SPID");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String stat_type = "";
			if ("0".equals(res_result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
			// 设置默认key和key_flag
			String key = "provc_sum_" + pnow;
			String key_flag = "provc_sum_flag";
			// 判断source参数是否为mms，如果为mms则替换key和key_flag
			if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
				key = "provc_mms_sum_" + pnow;
				key_flag = "provc_mms_sum_flag";
			}

			StringBuffer sb1 = new StringBuffer();
			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_")
					.append(province).append("_20").append(taskid.substring(0, 6)).toString();
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, -1L);
			if ("0".equals(res_result)) {
				stat_type = "sp_ss";
			} else {
				stat_type = "sp_sf";
			}
			sb1 = new StringBuffer();
			spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 10)).toString();
			// Unlike smsSpAlarm, this decrement sets no TTL on the key.
			JedisUtil.incrBy(4, spDayKey, -1L);
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	private void smsSpSignSummary(Map record) {
		try {
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String content = (String) record.get("CONTENT");
			// The default signature is always replaced by either the record's SIGN or the one
			// extracted from CONTENT.
			String sign = "【未知签名】";
			if (!record.containsKey("SIGN")) {
				sign = ReplaceSignUtil.getContainsSign(content);
			} else {
				sign = (String) record.get("SIGN");
			}
			String stat_type = "";
			if ("0".equals(result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}
			// Uses the separate signature bucket width, so with the default of 60 these counters
			// land in minute-wide hashes, e.g. 1000000017 becomes 999999960.
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SIGN_SUMMARY_INTERVAL * REDIS_SIGN_SUMMARY_INTERVAL;
			// 设置默认key和key_flag
			String key = "signc_sum_" + pnow;
			String key_flag = "signc_sum_flag";
			StringBuffer sb1 = new StringBuffer();

			int otype = mdnRegexUtil.isValid(mdn);

			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_")
					.append(sign).append("_20").append(taskid.substring(0, 6)).toString();
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, 1L);
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	/**
	 * 渠道签名-修复生成摘要表数据
	 * 
	 * @param record
	 */
	private void repairSmsChannelSignSummary(Map record, String otype, String channelid, String res_result) {
		try {
			long begin = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String taskid = (String) record.get("TASKID");
			String content = (String) record.get("CONTENT");
			String sign = "【未知签名】";
			if (!record.containsKey("SIGN")) {
				sign = ReplaceSignUtil.getContainsSign(content);
			} else {
				sign = (String) record.get("SIGN");
			}
			String stat_type = "";
			if ("0".equals(res_result)) {
				stat_type = "ss";
			} else {
				stat_type = "sf";
			}
			long pnow = System.currentTimeMillis() / 1000 / REDIS_SIGN_SUMMARY_INTERVAL * REDIS_SIGN_SUMMARY_INTERVAL;
			// 设置默认key和key_flag
			String key = "signc_sum_" + pnow;
			String key_flag = "signc_sum_flag";

			StringBuffer sb1 = new StringBuffer();

			String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_")
					.append(sign).append("_20").append(taskid.substring(0, 6)).toString();
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, -1L);
			long du = System.currentTimeMillis() - begin;
			logger.info("smsSpSignSummary Key:" + spDayKey + ",time:" + du + "(ms)");
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}

}
