/*
 * Polls for pending user replies and stores each one after working out which number the reply
 * should count as sent to. The run loop drains batches from getJsonObjects until one comes back
 * empty, then sleeps 500 ms, and stat handles each batch in a parallel stream. The callmdn is
 * resolved through a chain of fallbacks: the cmpp sequence string, today's submit record, older
 * records in Mongo or MySQL (chosen by userMongoFlag), and finally the carrier prefixes in the
 * SP's info map. Each record is inserted whether or not a number was found. A failure on one
 * record is logged and does not stop the rest.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsReplyDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.UserInfoHandler;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步用户回复
 */
public class CmppReplySyncThread  extends  HookThread {


	private static Logger logger = LoggerFactory.getLogger(CmppReplySyncThread.class);
	/**
	 * Read once at class load. "1" sends the history lookups to getSubmitSN and the Mongo queries;
	 * any other value sends them to getCallMdnFromMysql.
	 */
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
	/**
	 * FastDateFormat is thread-safe, which matters because stat formats createtime from parallel
	 * stream workers.
	 */
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");


	@Override
	public void run() {
		// down is set only after the loop exits, so code watching it can tell that the last batch
		// has finished.
		while (!stop) {
			try {
				// Exceptions are caught per cycle so that one failed drain does not end the
				// thread; the sleep still runs afterwards.
				handleReply();
			} catch (Exception e) {
				logger.error("CmppReplySyncThread_" + e.getMessage(), e);
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.error("CmppReplySyncThread_" + e.getMessage(), e);
			}
		}
		logger.info("CmppReplySyncThread  is stop");
		down = true;
	}

	private void handleReply() {
		List<JSONObject> reply_list = getJsonObjects();
		// Keeps fetching and storing until a fetch returns nothing, so a backlog is drained within
		// one cycle rather than one batch per sleep.
		while (CollectionUtils.isNotEmpty(reply_list)){
			logger.info("PushSpids reply_map size :"+reply_list.size());
			stat(reply_list);
			reply_list = getJsonObjects();

		}
	}

	

	/**
	 * Only SPs present in both the handler's reply list and the DAO's reply map are fetched. For
	 * example, spids [A,B,C] and map keys {B,D} fetch replies for B only. An empty source or no
	 * overlap yields an empty list, which ends the drain loop.
	 */
	private static List<JSONObject> getJsonObjects() {
		List<String> spids = UserInfoHandler.getInstance().getReplySpids();
		Map<String, String>  replySpids = SmsReplyDAO.getReplySpids();
		logger.debug("getJsonObjects spids :"+String.join(",",spids)+" replySpids :"+ JSONObject.toJSONString(replySpids));
		if (CollectionUtils.isEmpty(spids) || replySpids.isEmpty()) return Collections.emptyList();
		List<String> pushSpids =  spids.stream().filter(replySpids::containsKey).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(pushSpids)) {
			List<JSONObject> reply_list = SmsReplyDAO.getReplysToJson(pushSpids);
			logger.debug("PushSpids is :"+String.join(",",pushSpids)+", reply_map size :"+reply_list.size());
			if (CollectionUtils.isNotEmpty(reply_list)) return reply_list;
		}
		return Collections.emptyList();
	}

	private void stat(List<JSONObject> array) {
		// Read once per batch: a comma-separated list of spIds for which the subport may stand in
		// for the access number.
		String replySignExSpid = SystemConfigRefreshUtil.getInstance().getConfigMap().get("reply_sign_ex_spid");
		array.parallelStream().forEach(json -> {
			try {
				String spId = json.getString("spId");
				String callmdn = json.getString("callmdn");
				String mdn = json.getString("mdn");
				String subport = json.getString("subport");
				// createtime is the processing time in yyyyMMddHHmmss, and it overwrites any value
				// already in the record.
				json.put("createtime", sdf.format(new Date()));
				String new_callmdn = "";
				// For an unknown SP the whole lookup is skipped, so the reply is stored with its
				// original callmdn.
				Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spId);
				if (spInfo != null) {
					String unicom_num = spInfo.get("unicom_num");
					String mobile_num = spInfo.get("mobil_num");
					String telcom_num = spInfo.get("tel_num");
					// When present, this base number is combined with an extension to build the
					// resolved callmdn.
					String default_callmdn = UserInfoHandler.getInstance().getSpInfoMap().get(spId);
					String taskId = json.getString("taskId");
					String oldCallMdn = null;
					String sn = json.getString("sn");
					// For cmpp sequences the extension is read from the sequence itself, with no
					// database lookup.
					if (StringUtils.isNotBlank(default_callmdn) && StringUtils.isNotBlank(sn) && sn.startsWith("cmpp:")) {
						// The limit of 4 keeps any later colons inside the fourth element, so
						// "cmpp:x:123:rest" gives accessNumber 123. With fewer than three parts,
						// accessNumber stays empty.
						List<String> snlist = Arrays.asList(sn.split(":", 4));
						String accessNumber = "";
						if (CollectionUtils.isNotEmpty(snlist) && snlist.size() >= 3) {
							accessNumber = snlist.get(2);
						}
						if (StringUtils.isNotBlank(replySignExSpid)){
							Set<String> replySignExSpids	=new HashSet(Arrays.asList(replySignExSpid.split(",")));
							if (replySignExSpids.contains(spId)){
								// For listed SPs an empty access number falls back to the subport;
								// base 10690 with subport 88 gives 1069088.
								oldCallMdn =  StringUtils.isNotBlank(accessNumber)?default_callmdn+accessNumber:default_callmdn + subport;
							}else {
								oldCallMdn = default_callmdn + accessNumber;
							}
						}else {
							oldCallMdn = default_callmdn + accessNumber;
						}
					} else {
						// Looks up today's submit record by task, mobile, subport and SP. A
						// non-null result becomes the extension.
						String accessNumber = SmsReplyDAO.getSubmitSN(taskId, mdn, subport, spId, LocalDate.now().toString());
						if (accessNumber != null && StringUtils.isNotBlank(default_callmdn)) {
							oldCallMdn = default_callmdn + accessNumber;
						} else {
							// Its result is used only when the SP is not listed or has no base
							// number.
							String callMdn = 	SmsReplyDAO.getCallMdnFromMongoForExtendToday(spId, mdn, subport);
							if (StringUtils.isNotBlank(replySignExSpid)){
								Set<String> replySignExSpids	=new HashSet(Arrays.asList(replySignExSpid.split(",")));
								if (replySignExSpids.contains(spId) && StringUtils.isNotBlank(default_callmdn)){
									oldCallMdn =  default_callmdn + subport;
								}else {
									oldCallMdn = callMdn;
								}
							}else {
								oldCallMdn = callMdn;
							}
						}
					}
					// Any path above that produced nothing falls back to a Mongo match on spId,
					// mdn and the reply's own callmdn.
					if(oldCallMdn==null||"".equals(oldCallMdn)){
						//看今天前是否有
						//从mongo中匹配
						oldCallMdn = SmsReplyDAO.getOldCallMdnFromMongo(spId, mdn,callmdn);
					}
					if(oldCallMdn!=null && !"".equals(oldCallMdn)){
						new_callmdn = oldCallMdn;
					}else{
						// With a base number, history is tried from most to least specific: the
						// submit record with task and subport, Mongo by subport, any submit to the
						// mobile, Mongo by mobile, and finally base plus subport or the bare base.
						if(default_callmdn!=null && !"".equals(default_callmdn)){//如果是扩展SP,callmdn为下发的mdn

							String new_db_callmdn = "";
							if ("1".equals(userMongoFlag)) {
								String accessNumber = SmsReplyDAO.getSubmitSN(taskId, mdn, subport, spId, "");
								if (accessNumber != null) {
									new_db_callmdn = default_callmdn + accessNumber;
								} else {
									new_db_callmdn = SmsReplyDAO.getCallMdnFromMongoForExtend(spId, mdn,subport);
								}
								logger.info(spId +"," + accessNumber +"," + mdn +","+new_db_callmdn+","+subport);
								if (new_db_callmdn == null || "".equals(new_db_callmdn)) {
									// The second pass drops taskId and subport, so any past submit
									// to this mobile for the SP can supply the extension.
									accessNumber = SmsReplyDAO.getSubmitSN("", mdn, "", spId, "");
									if (accessNumber != null) {
										new_db_callmdn = default_callmdn + accessNumber;
									} else {
										new_db_callmdn = SmsReplyDAO.getCallMdnFromMongo(spId, mdn);
									}
								}
							} else {
								// With the Mongo flag off, only MySQL is consulted, by SP and
								// mobile.
								new_db_callmdn = SmsReplyDAO.getCallMdnFromMysql(spId, mdn);
							}
							if (new_db_callmdn != null && !"".equals(new_db_callmdn)) {
								new_callmdn = new_db_callmdn;
							} else {
								// Last resort: base 10690 with subport 88 gives 1069088, and with
								// an empty subport it stays 10690.
								if (StringUtils.isNotBlank(subport)) {
									new_callmdn = default_callmdn + subport;
								} else {
									new_callmdn = default_callmdn;
								}
							}
						}else{
							// Without a base number, the SP's carrier prefixes decide, with mobile
							// preferred, then unicom, then telecom; callmdn is rewritten onto the
							// preferred carrier's prefix.
							logger.info(spId + ":callmdn:" + callmdn + "mobile_num:" + mobile_num + "unicom_num:" + unicom_num + "telcom_num:" + telcom_num);
							if (mobile_num != null && !"".equals(mobile_num)) {
								if (callmdn != null && callmdn.startsWith(mobile_num)) {
									new_callmdn = callmdn;
								} else if (callmdn != null && StringUtils.isNotEmpty(unicom_num) && callmdn.startsWith(unicom_num)) {
									// replace changes every occurrence of the prefix text. With
									// unicom 106550 and mobile 106570, 10655012 becomes 10657012.
									new_callmdn = callmdn.replace(unicom_num, mobile_num);
								} else if (callmdn != null && StringUtils.isNotEmpty(telcom_num) && callmdn.startsWith(telcom_num)) {
									new_callmdn = callmdn.replace(telcom_num, mobile_num);
								}
							} else if (unicom_num != null && !"".equals(unicom_num)) {
								if (callmdn != null && callmdn.startsWith(unicom_num)) {
									new_callmdn = callmdn;
								} else if (callmdn != null && StringUtils.isNotEmpty(telcom_num)) {
									new_callmdn = callmdn.replace(telcom_num, unicom_num);
								}
							} else if (telcom_num != null && !"".equals(telcom_num)) {
								if (callmdn != null && callmdn.startsWith(telcom_num)) {
									new_callmdn = callmdn;
								} else {
									// A telecom-only SP whose callmdn lacks its prefix takes the
									// number from stored history instead.
									if ("1".equals(userMongoFlag)) {
										String accessNumber = SmsReplyDAO.getSubmitSN("", mdn, "", spId, "");
										if (accessNumber != null && StringUtils.isNotBlank(default_callmdn)) {
											new_callmdn = default_callmdn + accessNumber;
										} else {
											new_callmdn = SmsReplyDAO.getCallMdnFromMongo(spId, mdn);
										}
									} else {
										new_callmdn = SmsReplyDAO.getCallMdnFromMysql(spId, mdn);
									}
								}
							} else {
								// With no carrier prefix configured, the history lookup alone
								// decides.
								if ("1".equals(userMongoFlag)) {
									String accessNumber = SmsReplyDAO.getSubmitSN("", mdn, "", spId, "");
									if (accessNumber != null && StringUtils.isNotBlank(default_callmdn)) {
										new_callmdn = default_callmdn + accessNumber;
									} else {
										new_callmdn = SmsReplyDAO.getCallMdnFromMongo(spId, mdn);
									}
								} else {
									new_callmdn = SmsReplyDAO.getCallMdnFromMysql(spId, mdn);
								}
							}
						}
					}
				}
				// A null or empty result keeps the callmdn that arrived with the reply.
				if (new_callmdn != null && !"".equals(new_callmdn)) {
					json.put("callmdn", new_callmdn);
				}
				SmsReplyDAO.insertReply(json);//有spid通道的全部入库
				logger.info("insert_reply:"+json.toJSONString());
			} catch (Exception e) {
				// Failures are caught per record so the rest of the parallel batch is still
				// stored, and the failed reply's content is logged.
				logger.error(json+",CmppReplySyncThread_" + e.getMessage(), e);
			}
		});
	}


}
