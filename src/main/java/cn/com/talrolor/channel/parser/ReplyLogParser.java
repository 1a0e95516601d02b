/*
 * Parses JSON reply messages sent by phone users, works out which enterprise (SP) each reply
 * belongs to, stores the reply, and blacklists the sender on an unsubscribe word or a configured
 * keyword. parseMsg decodes the JSON and hands the fields to sendReply, which tries several
 * matching stages in order: a channel bound to one enterprise, the word-channel access list, the
 * enterprise access numbers, the channel suffixes, and finally an earlier reply record. Once an
 * enterprise is chosen, sendReply saves the record, calls doReplyRequest for an automatic answer
 * over HTTP, and checks the text with validContent. insertBlack writes blacklist rows and
 * syncBlackPhone queues them on a Redis list. The static configuration values and the failure-file
 * writer are shared by every call.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsBlackMdnDAO;
import cn.com.talrolor.channel.dao.SmsReplyDAO;
import cn.com.talrolor.channel.parser.handler.ChannelAccessNumHandler;
import cn.com.talrolor.channel.parser.handler.WordChannelAccessNumHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * 解析回复日志，确认退订
 */
public class ReplyLogParser extends LogParser {
    private static Logger logger = Logger.getLogger(ReplyLogParser.class);

    /**
     * Directory for messages whose JSON could not be decoded; it is read once from SystemMessage
     * when the class loads.
     */
    private static String reply_fail_path = SystemMessage.getString("reply_fail_path");

    /**
     * Each parser instance has its own writer, with files named with the "reply_fail_" prefix.
     * sendReply catches its own exceptions, so only messages that fail in parseMsg itself, while
     * being decoded, end up here.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(reply_fail_path, "reply_fail_");

    /**
     * isValid returns the carrier type of a mobile number. Throughout this class, 1 selects the
     * unicom columns, 2 the mobile columns and 3 the telecom columns.
     */
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

    /**
     * Endpoint that doReplyRequest posts the automatic answer to.
     */
    private static final String SEND_URL = SystemMessage.getString("SEND_URL");

    /**
     * Secret that is combined with the current date and MD5-hashed to build the token for each
     * send request.
     */
    private static final String insideToken = SystemMessage.getString("insideToken");

    /**
     * Day-only format, so the token built from it stays the same for a whole calendar day and
     * changes at midnight.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");

    /**
     * Switch for Redis sync of blacklist entries. It defaults to "0", and only the exact value "1"
     * turns it on.
     */
    private static String syncBlackPhone = SystemMessage.getString("syncBlackPhone", "0");

    /**
     * Decodes one JSON reply and passes its six fields to sendReply. A key that is missing arrives
     * as null and is left for sendReply to handle.
     */
    @Override
    public void parseMsg(String msg) {
        try {
            JSONObject obj = JSONObject.parseObject(msg);
            String callMdn = obj.getString("callMdn");
            String mdn = obj.getString("mdn");
            String message = obj.getString("message");
            String replyTime = obj.getString("replyTime");
            String prefix = obj.getString("prefix");
            String channelId = obj.getString("channelId");
            sendReply(callMdn, mdn, replyTime, prefix, message, channelId);
        } catch (Exception e) {
            // This catch only sees decoding errors, because sendReply logs and swallows everything
            // it raises. The raw text is kept in the failure file so it can be replayed later.
            logger.error(msg + "_" + e.getMessage(), e);
            // 解析失败的写入文件
            writer.writeRecord(msg);
        }
    }

    /**
     * A null list is ignored. Messages are handled one at a time in list order, and one bad
     * message does not stop the rest, because parseMsg catches its own errors.
     */
    @Override
    public void parseMsgs(List<String> msgs) {
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                String msg = msgs.get(i);
                parseMsg(msg);
            }
        }
    }

    /**
     * 根据接收码号匹配企业，保存回复记录并处理退订
     *
     * @param callMdn   接收码号
     * @param mobile    手机号码
     * @param replytime 回复时间
     * @param prefix    码号前缀
     * @param msg       回复消息
     * @param channelId 通道id
     */
    public void sendReply(String callMdn, String mobile, String replytime, String prefix, String msg, String channelId) {
        // Each stage that finds an enterprise saves the reply with smsReplyDAO.process and then
        // returns or falls through. Later stages run only when the earlier ones find nothing. Any
        // exception ends processing of this message, and the error is only logged.
        try {
            // Filled in later by whichever stage matches. It is still empty when the log line
            // below is written, so that log always shows an empty subPort.
            String subPort = "";
            logger.info("########sendReply######mobile:" + mobile + ";callMdn:" + callMdn + ";msg:" + msg + ";prefix:"
                    + prefix + ";replytime:" + replytime + ";channelId:" + channelId + ";subPort:" + subPort);

            // 获取spid值
            SmsReplyDAO smsReplyDAO = new SmsReplyDAO();
            // 如果接收号码不为空
            if (!StringUtil.isEmpty(callMdn)) {
                // Record handed to SmsReplyDAO.process. Later stages overwrite SP_ID, SUBPORT and
                // sometimes CALLMDN in place.
                Map<String, String> parmmap = new HashMap<String, String>();
                parmmap.put("REPLY_TIME", replytime);
                parmmap.put("CONTENT", msg);
                parmmap.put("MOBILE", mobile);
                parmmap.put("CALLMDN", callMdn);
                parmmap.put("SUBPORT", subPort);
                parmmap.put("CHANNELID", channelId);
                // Carrier type of the sender. It decides which access-number column is compared
                // against callMdn in every later stage.
                int type = mdnRegexUtil.isValid(mobile);
                // First stage: when the channel itself is bound to an enterprise, that enterprise
                // wins outright. If getChannelById returns null or empty, execution drops to the
                // access-list stage below.
                if (channelId != null) {
                    String spid = smsReplyDAO.getChannelById(channelId);
                    if (spid != null && !"".equals(spid)) {
                        subPort = getSubPort(type, spid, callMdn, smsReplyDAO);
                        parmmap.put("SUBPORT", subPort);
                        parmmap.put("SP_ID", spid);
                        smsReplyDAO.process(parmmap);
                        // SP id "0" means "no enterprise", so the record is still saved but no
                        // automatic answer is sent.
                        if (!"0".equals(spid)) {
                            doReplyRequest(parmmap);
                        }
                        // 对回复短信进行判断
                        Map<String, String> wordmap = new HashMap<String, String>();
                        wordmap.put("CONTENT", msg);
                        wordmap.put("SP_ID", spid);
                        boolean flag = validContent(wordmap);
                        // 如果为真存入黑名单
                        if (flag) {
                            insertBlack(spid, mobile);
                        }
                        // Returns so that none of the later matching stages can reassign this
                        // reply.
                        return;
                    }
                } else {
                    // 如果通道为空，则默认为-1
                    parmmap.put("CHANNELID", "-1");
                }
                // 先判断回复子通道与企业的匹配实现
                List<String> wordAccess = WordChannelAccessNumHandler.getAccessNum();
                if (wordAccess.size() > 0) {
                    // A set, so the same enterprise listed under several keys counts only once
                    // when deciding between one match and several.
                    Set<String> spList = new HashSet<String>();
                    for (int i = 0; i < wordAccess.size(); i++) {
                        String key1 = wordAccess.get(i);
                        if (key1 != null && key1.contains(",")) {
                            String[] ss = key1.split(",");
                            // Fields after the second comma are ignored. Entries without a comma
                            // are skipped.
                            if (ss != null && ss.length >= 2) {
                                String key = ss[0];
                                String spid = ss[1];
                                String newAccess = channelId + "_" + callMdn;
                                if (newAccess.equals(key) || StringUtils.isNotBlank(key) && newAccess.startsWith(key)) {
                                    spList.add(spid);
                                }
                            }
                        }
                    }
                    // An empty string means no candidate was chosen. "0" can only come from an
                    // access entry whose spid is "0".
                    String spId = "";// 0：无效的
                    if (spList.size() > 0) {
                        // When several enterprises match, the one with the latest send time to
                        // this mobile on this channel wins. If every getLastSendTime result is 0
                        // or less, spId stays empty and the reply falls through to the
                        // access-number stage.
                        if (spList.size() > 1) {
                            // 匹配到了多个企业
                            String[] spIds = spList.toArray(new String[spList.size()]);
                            long createtime = 0;
                            for (int i = 0; i < spIds.length; i++) {
                                String ospId = spIds[i];
                                logger.info(mobile + ",匹配到了多个企业，spId=" + ospId);
                                long createtime_tmp = smsReplyDAO.getLastSendTime(mobile, ospId, channelId);
                                if (createtime_tmp > createtime) {// 取最近发送过的企业
                                    createtime = createtime_tmp;
                                    spId = ospId;
                                }
                            }
                            logger.info(mobile + ",匹配到了多个企业，查询sms_submt，置spId=" + spId);
                            subPort = getSubPort(type, spId, callMdn, smsReplyDAO);
                            parmmap.put("SUBPORT", subPort);
                        } else if (spList.size() == 1) {
                            // 只有一个匹配
                            spId = spList.toArray(new String[1])[0];
                            logger.info(mobile + ",匹配到了一个企业，插入记录,spid:" + spId);
                            subPort = getSubPort(type, spId, callMdn, smsReplyDAO);
                            parmmap.put("SUBPORT", subPort);
                        }
                        // An entry that maps to "0" falls back to an earlier reply record for this
                        // mobile and channel. getSmsReplyMdn returns "spId,callMdn", and both
                        // parts replace the current values.
                        if ("0".equals(spId)) {
                            String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId);
                            logger.info("mobile:" + mobile + ",callMdn:" + callMdn + ",find sp:" + new_spId_callmdn);
                            if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                                String[] ss = new_spId_callmdn.split(",");
                                spId = ss[0];
                                parmmap.put("CALLMDN", ss[1]);
                            }
                        }
                    }
                    // Only a real enterprise id finishes here. An empty or "0" spId continues to
                    // the access-number matching below.
                    if (!"".equals(spId) && !"0".equals(spId)) {
                        parmmap.put("SP_ID", spId);
                        subPort = getSubPort(type, spId, callMdn, smsReplyDAO);
                        parmmap.put("SUBPORT", subPort);
                        smsReplyDAO.process(parmmap);
                        logger.info("insert:" + parmmap);
                        if (!"0".equals(spId)) {
                            doReplyRequest(parmmap);
                            // 如果内容是TD、T或N直接加入到黑名单
                            if (!StringUtil.isEmpty(msg)) {
                                if ("TD".equals(msg.toUpperCase()) || "T".equals(msg.toUpperCase()) || "N".equals(msg.toUpperCase())) {
                                    SmsBlackMdnDAO smsBlackMdnDAO = new SmsBlackMdnDAO();
                                    Map record = new HashMap();
                                    record.put("SPID", spId);
                                    record.put("MDN", mobile);
                                    record.put("DESCPTION", "用户回复TD退订");
                                    record.put("GRADE", "1");
                                    smsBlackMdnDAO.process(record);
                                    insertBlack(spId, mobile);
                                }
                            }
                        }
                        // 对回复短信进行判断
                        Map<String, String> wordmap = new HashMap<String, String>();
                        wordmap.put("CONTENT", msg);
                        wordmap.put("SP_ID", spId);
                        // A keyword hit in this stage writes a blacklist row marked as a
                        // sensitive-word reply. It does not call insertBlack, so nothing is pushed
                        // to Redis.
                        boolean flag = validContent(wordmap);
                        // 如果为真存入黑名单
                        if (flag) {
                            SmsBlackMdnDAO smsBlackMdnDAO = new SmsBlackMdnDAO();
                            Map record = new HashMap();
                            record.put("SPID", spId);
                            record.put("MDN", mobile);
                            record.put("DESCPTION", "用户回复敏感词");
                            record.put("GRADE", "1");
                            smsBlackMdnDAO.process(record);
                        }
                        return;
                    }
                }

                // Third stage: enterprises for this carrier type, with their full access numbers,
                // suffixes and flags such as UNSUBSCRIBE_SMS.
                List<Map<String, String>> list = smsReplyDAO.getAllSpList(type);
                int listSize = list.size();
                if (list != null && listSize > 0) {
                    // matchSpList collects rows whose full access number prefixes callMdn.
                    // matchList holds the final candidates from whichever of the two matching
                    // passes runs.
                    List<Map<String, String>> matchList = new ArrayList<Map<String, String>>();
                    List<Map<String, String>> matchSpList = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < listSize; i++) {
                        Map<String, String> tmpMap = list.get(i);
                        String mobileNum = tmpMap.get("MOBILE_NUM");
                        String unicomNum = tmpMap.get("UNICOM_NUM");
                        String telecomNum = tmpMap.get("TELECOM_NUM");
                        String spId = tmpMap.get("ID");
                        try {
                            // 码号直接匹配接入
                            if (callMdn.equals(mobileNum) || StringUtils.isNotBlank(mobileNum) && callMdn.startsWith(mobileNum)
                                    || callMdn.equals(unicomNum) || StringUtils.isNotBlank(unicomNum) && callMdn.startsWith(unicomNum)
                                    || callMdn.equals(telecomNum) || StringUtils.isNotBlank(telecomNum) && callMdn.startsWith(telecomNum)) {
                                if (type == 1) {
                                    if (callMdn.equals(unicomNum) || StringUtils.isNotBlank(unicomNum) && callMdn.startsWith(unicomNum)) {
                                        matchSpList.add(tmpMap);
                                        // For example, UNICOM_NUM "10655" and callMdn "1065512"
                                        // give subPort "12". When several rows match, subPort
                                        // keeps the value from the last matching row in list
                                        // order.
                                        subPort = callMdn.substring(unicomNum.length(), callMdn.length());
                                    }
                                    logger.info(spId + ",callMdn:" + callMdn + ",unicomNum:" + unicomNum);
                                } else if (type == 2) {
                                    if (callMdn.equals(mobileNum) || StringUtils.isNotBlank(mobileNum) && callMdn.startsWith(mobileNum)) {
                                        matchSpList.add(tmpMap);
                                        // Same extraction as the unicom branch, using the mobile
                                        // access number.
                                        subPort = callMdn.substring(mobileNum.length(), callMdn.length());
                                    }
                                    logger.info(spId + ",callMdn:" + callMdn + ",mobileNum:" + mobileNum);
                                } else if (type == 3) {
                                    if (callMdn.equals(telecomNum) || StringUtils.isNotBlank(telecomNum) && callMdn.startsWith(telecomNum)) {
                                        matchSpList.add(tmpMap);
                                        // Same extraction for telecom. This branch writes no log
                                        // line.
                                        subPort = callMdn.substring(telecomNum.length(), callMdn.length());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure on one row is logged and the loop goes on with the next
                            // row.
                            logger.error("mobile:" + mobile + ";callMdn:" + callMdn + ";msg:" + msg + ";prefix:" + prefix
                                    + ";replytime:" + replytime + ";channelId:" + channelId + "," + e.getMessage(), e);
                        }
                    }
                    if (matchSpList.size() > 0) {
                        // If exactly one row matched, that row is the answer.
                        if (matchSpList.size() == 1) {
                            matchList.add(matchSpList.get(0));
                        } else {
                            // 码号长度相同时取最近发送过的企业，否则取第一个匹配的企业
                            String spId = "0";
                            long createtime = 0;// 0
                            boolean isSamelen = true;// 是否是相同的后缀码号长度
                            // len is 0 until the first row sets it. For example, prefixes "10690"
                            // and "106905" differ in length, so isSamelen becomes false and the
                            // first matching row in list order is taken.
                            int len = 0;
                            for (int i = 0; i < matchSpList.size(); i++) {
                                Map<String, String> tmpMap = matchSpList.get(i);
                                int lenTmp = 0;
                                if (type == 1) {
                                    String unicomNum = tmpMap.get("UNICOM_NUM");
                                    lenTmp = unicomNum.length();
                                } else if (type == 2) {
                                    String mobileNum = tmpMap.get("MOBILE_NUM");
                                    lenTmp = mobileNum.length();
                                } else if (type == 3) {
                                    String telecomNum = tmpMap.get("TELECOM_NUM");
                                    lenTmp = telecomNum.length();
                                }
                                if (len == 0) {
                                    len = lenTmp;
                                } else {
                                    if (lenTmp != len) {
                                        isSamelen = false;
                                    }
                                }
                            }
                            // When all prefixes have the same length, the row with the latest send
                            // time wins. If no row has a time above 0, tmpMap1 stays null,
                            // matchList stays empty, and the earlier-reply fallback further down
                            // decides.
                            if (isSamelen) {
                                Map<String, String> tmpMap1 = null;
                                for (int i = 0; i < matchSpList.size(); i++) {
                                    Map<String, String> tmpMap = matchSpList.get(i);
                                    String ospId = tmpMap.get("ID");
                                    logger.info(mobile + ",匹配到了多个企业，spId=" + ospId);
                                    long createtime_tmp = smsReplyDAO.getLastSendTime(mobile, ospId, channelId);
                                    if (createtime_tmp > createtime) {// 时间越靠近系统时间，作为接入的企业
                                        createtime = createtime_tmp;
                                        spId = ospId;
                                        tmpMap1 = tmpMap;
                                    }
                                }
                                if (tmpMap1 != null) {
                                    matchList.add(tmpMap1);
                                }
                                logger.info(mobile + ",匹配到了多个企业，查询sms_submt，置spId=" + spId);
                            } else {
                                matchList.add(matchSpList.get(0));
                            }
                        }
                    } else {
                        // Suffix pass, run only when no full access number matched. callMdn is
                        // compared against the carrier's channel prefixes followed by the
                        // enterprise's own suffix column.
                        for (int i = 0; i < listSize; i++) {
                            Map<String, String> tmpMap = list.get(i);
                            String mobileSuffix = tmpMap.get("MOBILE_SUFFIX");
                            String unicomSuffix = tmpMap.get("UNICOM_SUFFIX");
                            String telecomSuffix = tmpMap.get("TELECOM_SUFFIX");
                            String spId = tmpMap.get("ID");

                            try {
                                String[] channel_num_prefixs = null;
                                String spNum = "";
                                if (type == 1) {
                                    channel_num_prefixs = ChannelAccessNumHandler.getUnicom();
                                    spNum = unicomSuffix;
                                } else if (type == 2) {
                                    channel_num_prefixs = ChannelAccessNumHandler.getMobile();
                                    spNum = mobileSuffix;
                                } else if (type == 3) {
                                    channel_num_prefixs = ChannelAccessNumHandler.getTelecom();
                                    spNum = telecomSuffix;
                                }
                                // 使用码号末尾后缀匹配
                                Map<String, String> return_map = matchSpChannelGroupExtendNum(channel_num_prefixs, callMdn, spNum, spId);
                                String match = return_map.get("match");
                                if ("1".equals(match)) {
                                    matchList.add(tmpMap);
                                    logger.info(mobile + ",匹配到了企业，spId=" + spId);
                                    // extendNo is the part of callMdn after the channel prefix and
                                    // the suffix. Like the full-number pass, a later match
                                    // overwrites it.
                                    subPort = return_map.get("extendNo");
                                } else {
                                    String spChannelGroupExtendNum = getSpGroupOneChannel(spId, type);// 取接入子通道extendNo部分
                                    return_map = matchSpChannelGroupExtendNum(channel_num_prefixs, callMdn, spChannelGroupExtendNum, spId);
                                    match = return_map.get("match");
                                    if ("1".equals(match)) {
                                        matchList.add(tmpMap);
                                        logger.info(mobile + ",匹配到了企业，spId=" + spId);
                                        subPort = return_map.get("extendNo");
                                    }
                                }
                            } catch (Exception e) {
                                logger.error("mobile:" + mobile + ";callMdn:" + callMdn + ";msg:" + msg + ";prefix:" + prefix
                                        + ";replytime:" + replytime + ";channelId:" + channelId + "," + e.getMessage(), e);
                            }
                        }
                    }
                    // The final decision over matchList. "0" means no enterprise was found.
                    String spId = "0";// 0：无效的
                    // When several rows match, the latest send time wins, just as in the earlier
                    // stages. If no time is above 0, spId stays "0".
                    if (matchList.size() > 1) {
                        long createtime = 0;// 0
                        for (int i = 0; i < matchList.size(); i++) {
                            Map<String, String> tmpMap = matchList.get(i);
                            String ospId = tmpMap.get("ID");
                            logger.info(mobile + ",匹配到了多个企业，spId=" + ospId);
                            long createtime_tmp = smsReplyDAO.getLastSendTime(mobile, ospId, channelId);
                            if (createtime_tmp > createtime) {// 时间越靠近系统时间，作为接入的企业
                                createtime = createtime_tmp;
                                spId = ospId;
                            }
                        }
                        logger.info(mobile + ",匹配到了多个企业，查询sms_submt，置spId=" + spId);
                    } else if (matchList.size() == 1) {
                        Map<String, String> map = matchList.get(0);
                        spId = matchList.get(0).get("ID");
                        logger.info(mobile + ",匹配到了一个企业，插入记录,spid:" + spId);
                        // 判断企业是不是需要短信退订号码
                        String unsubScribeSms = map.get("UNSUBSCRIBE_SMS");
                        // Only enterprises flagged with UNSUBSCRIBE_SMS "1" blacklist on TD/T/N in
                        // this stage. The row is written directly, without the Redis sync that
                        // insertBlack performs.
                        if ("1".equals(unsubScribeSms)) {
                            // 如果需要短信退订则把记录存入黑名单
                            if (!StringUtil.isEmpty(msg)) {
                                if ("TD".equals(msg.toUpperCase()) || "T".equals(msg.toUpperCase()) || "N".equals(msg.toUpperCase())) {
                                    SmsBlackMdnDAO smsBlackMdnDAO = new SmsBlackMdnDAO();
                                    Map record = new HashMap();
                                    record.put("SPID", spId);
                                    record.put("MDN", mobile);
                                    record.put("DESCPTION", "用户回复TD退订");
                                    record.put("GRADE", "1");
                                    smsBlackMdnDAO.process(record);
                                }
                            }
                        }
                    } else {
                        // With no match at all, the earlier reply record supplies the enterprise
                        // and callMdn. subPort is cleared so that getSubPort can recompute it
                        // below for whatever spId results.
                        String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId);
                        logger.info("mobile:" + mobile + ",callMdn:" + callMdn + ",find sp:" + new_spId_callmdn);
                        spId = "0";
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            String[] ss = new_spId_callmdn.split(",");
                            spId = ss[0];
                            parmmap.put("CALLMDN", ss[1]);
                        }
                        subPort = "";
                    }
                    parmmap.put("SP_ID", spId);
                    parmmap.put("SUBPORT", subPort);
                    logger.info(subPort + "###########:" + "".equals(subPort));
                    // getSubPort recomputes the sub-port only when no matching pass produced one.
                    // For spId "0" it depends on whatever getSpInfo returns for that id.
                    if ("".equals(subPort) || parmmap.get("SUBPORT") == null || parmmap.get("SUBPORT").length() < 1) {
                        subPort = getSubPort(type, spId, callMdn, smsReplyDAO);
                        parmmap.put("SUBPORT", subPort);
                    }
                    // The reply is stored even when spId is still "0".
                    smsReplyDAO.process(parmmap);
                    logger.info("insert:" + parmmap);
                    if (!"0".equals(spId)) {
                        doReplyRequest(parmmap);
                    }

                    // 对回复短信进行判断
                    Map<String, String> wordmap = new HashMap<String, String>();
                    wordmap.put("CONTENT", msg);
                    wordmap.put("SP_ID", spId);
                    // This keyword check also runs for spId "0", so a hit can blacklist the sender
                    // under enterprise "0".
                    boolean flag = validContent(wordmap);
                    // 如果为真存入黑名单
                    if (flag) {
                        insertBlack(spId, mobile);
                    }
                } else {
                    // 无法识别spid
                    logger.info("mobile:" + mobile + ",callMdn:" + callMdn + ",cannot find sp!");
                }
            } else {
                // 如果接收号码为空
                Map<String, String> parmmap = new HashMap<String, String>();
                parmmap.put("REPLY_TIME", replytime);
                parmmap.put("CONTENT", msg);
                parmmap.put("MOBILE", mobile);
                parmmap.put("CALLMDN", prefix);
                parmmap.put("SUBPORT", subPort);
                parmmap.put("CHANNELID", channelId);
                Map<String, String> wordmap = new HashMap<String, String>();
                // The default "0" goes into both maps. It is replaced only if the channel lookup
                // returns a non-empty id.
                String spid = "0";
                wordmap.put("SP_ID", spid);
                parmmap.put("SP_ID", spid);
                if (channelId != null) {
                    // The local spid takes the raw lookup result, which may be null or empty.
                    // insertBlack below then receives that value, while the maps keep "0".
                    spid = smsReplyDAO.getChannelById(channelId);
                    if (spid != null && !"".equals(spid)) {
                        parmmap.put("SP_ID", spid);
                        wordmap.put("SP_ID", spid);
                    }
                    // The reply is saved only when a channel id was given. The keyword check below
                    // runs either way.
                    smsReplyDAO.process(parmmap);
                }
                wordmap.put("CONTENT", msg);
                boolean flag = validContent(wordmap);
                // 如果为真存入黑名单
                if (flag) {
                    insertBlack(spid, mobile);
                }
            }
        } catch (Exception e) {
            // Catches failures from any stage, including DAO and blacklist errors. The message is
            // only logged here and not written to the failure file.
            logger.error("mobile:" + mobile + ";callMdn:" + callMdn + ";msg:" + msg + ";prefix:" + prefix
                    + ";replytime:" + replytime + ";channelId:" + channelId + "," + e.getMessage(), e);
        }
    }

    /**
     * 使用码号末尾后缀匹配
     *
     * @param channel_num_prefixs     接入通道先缀
     * @param callMdn                 接入码号
     * @param spChannelGroupExtendNum 企业码号后缀
     * @param spId                    企业id
     * @return map: match:1 表示接入码号包含在企业接入码号内，0：否；
     * extendNo： 返回接入假扩展部分
     */
    private Map<String, String> matchSpChannelGroupExtendNum(String[] channel_num_prefixs, String callMdn, String spChannelGroupExtendNum, String spId) {
        // Finds the first prefix, in array order, that callMdn starts with and is strictly longer
        // than, and takes the rest as srcId_suffix. That rest must then start with the enterprise
        // suffix. For example, prefixes ["1069","10690"], callMdn "1069012345" and suffix "01"
        // match on "1069", so srcId_suffix is "012345", giving match "1" and extendNo "2345".
        // Because of this, array order decides which prefix is stripped.
        String srcId_suffix = null;
        String sp_suffix = null;
        String extendNo = "";
        Map<String, String> return_map = new HashMap<String, String>();
        String match = "0";
        if (channel_num_prefixs != null) {
            for (int i = 0; i < channel_num_prefixs.length; i++) {
                String channel_num_prefix = channel_num_prefixs[i];
                if (channel_num_prefix != null && !"".equals(channel_num_prefix)) {
                    if (callMdn.startsWith(channel_num_prefix) && callMdn.length() > channel_num_prefix.length()) {
                        srcId_suffix = callMdn.substring(channel_num_prefix.length());
                        break;
                    }
                }
            }
        }
        sp_suffix = spChannelGroupExtendNum;
        // A null or empty enterprise suffix never matches, so a null or "" from
        // getSpGroupOneChannel leads to match "0".
        if (srcId_suffix != null && sp_suffix != null && !"".equals(sp_suffix)) {
            if (srcId_suffix.startsWith(sp_suffix)) {
                match = "1";
                // If the rest equals the suffix exactly, it still matches, with an empty extendNo.
                if (srcId_suffix.length() > sp_suffix.length()) {
                    extendNo = srcId_suffix.substring(sp_suffix.length());
                }
            }
        }
        return_map.put("match", match);
        return_map.put("extendNo", extendNo);
        return return_map;
    }

    /**
     * 获取企业接入子通道的其中一个
     *
     * @param spId
     * @param network
     * @return 子通道的扩展号，无配置时为null
     */
    public String getSpGroupOneChannel(String spId, int network) {
        // Reads the carrier's group setting, in the form "groupId,extend". Any network value other
        // than 1 or 2 reads the telecom setting.
        SmsReplyDAO smsReplyDAO = new SmsReplyDAO();
        Map<String, String> groupMap = smsReplyDAO.getSpChannelGroup(spId, network);
        String groupextend = "";
        if (groupMap != null && !groupMap.isEmpty()) {
            String groupConfig = null;
            if (network == 1) {
                groupConfig = groupMap.get("unicomGroup");
            } else if (network == 2) {
                groupConfig = groupMap.get("mobileGroup");
            } else {
                groupConfig = groupMap.get("telecomGroup");
            }

            if (StringUtils.isNotBlank(groupConfig)) {
                String mbgroupId = "";// mbgroupId
                // split drops trailing empty parts. So "7,88" returns "88". "7," gives ["7"], so
                // the id is "7" and the method returns "". ",88" gives ["","88"], so the id is
                // blank and the method returns null. A lone "," gives an empty array, which also
                // returns null.
                if (groupConfig.contains(",")) {
                    String[] mobileGro = groupConfig.split(",");
                    if (mobileGro.length > 0) {
                        if (groupConfig.startsWith(",")) {
                            mbgroupId = mobileGro[0];
                            groupextend = mobileGro[1];
                        } else if (groupConfig.endsWith(",")) {
                            mbgroupId = mobileGro[0];
                        } else {
                            mbgroupId = mobileGro[0];
                            groupextend = mobileGro[1];
                        }
                    }
                } else {
                    // Without a comma, the whole value is the group id and the method returns "".
                    // An empty extend never matches in matchSpChannelGroupExtendNum.
                    mbgroupId = groupConfig;
                }
                if (StringUtils.isBlank(mbgroupId)) {
                    return null;
                } else {
                    return groupextend;
                }
            }
        }
        return null;
    }

    /**
     * 对回复短信进行验证， 若果是敏感词、则为true；否则为false
     *
     * @param map
     * @return
     */
    public static boolean validContent(Map map) {
        // Each key returned by getReplyWord is compiled as a regular expression and must match the
        // whole reply, not just part of it. For example, key "T.*" matches both "TD" and "Thanks".
        // The map values are not used. Null content, a null map and an invalid pattern all end up
        // in the catch, which returns false.
        boolean flag = false;
        SmsReplyDAO dao = new SmsReplyDAO();
        String messageContent = (String) map.get("CONTENT");
        try {
            // 获取关键字
            Map<String, String> word_map = dao.getReplyWord(map);
            // An empty keyword map means no keyword is configured, so the result is false.
            if (word_map.size() == 0) return flag;
            for (String word : word_map.keySet()) {
                Pattern pattern = Pattern.compile(word);
                Matcher matcher = pattern.matcher(messageContent);
                if (matcher.matches()) {
                    flag = true;
                    return flag;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return flag;
        }
        return flag;
    }

    /**
     * 回复内容匹配到关键字时，向用户发送对应的短信
     *
     * @param map
     * @return 是否匹配到关键字
     */
    public static boolean doReplyRequest(Map map) {
        // Keys of the map from getSmsReplyRequest are regular expressions matched against the
        // whole reply, and each value is the text to send back. The first key that matches, in map
        // iteration order, triggers exactly one send.
        boolean flag = false;
        SmsReplyDAO dao = new SmsReplyDAO();
        String messageContent = (String) map.get("CONTENT");
        try {
            // 回复短信关键字
            // key => value 为 回复关键字 => 需要回复的短信内容
            Map<String, String> word_map = dao.getSmsReplyRequest(map);
            if (word_map.size() == 0) return flag;
            for (String word : word_map.keySet()) {
                Pattern pattern = Pattern.compile(word);
                Matcher matcher = pattern.matcher(messageContent);
                if (matcher.matches()) {
                    flag = true;
                    Map sendMap = new HashMap();
                    sendMap.put("spId", (String) map.get("SP_ID"));
                    sendMap.put("content", word_map.get(word));
                    sendMap.put("mobiles", (String) map.get("MOBILE"));
                    // The token is the MD5 of insideToken followed by today's date as yyyy-MM-dd,
                    // so the receiving side can check it against the same secret for the current
                    // day.
                    sendMap.put("token", MD5Util.getMD5(insideToken + fdf.format(new Date())));
                    // flag is already true here. If the send throws, the catch still returns true.
                    HttpUtil.getInstance().getHttpData(SEND_URL, sendMap);
                    return flag;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return flag;
        }
        return flag;
    }

    /**
     * 把黑名单号码推送到redis队列进行同步
     *
     * @param spid
     * @param mdn
     */
    public void syncBlackPhone(String spid, String mdn) {
        // Does nothing unless the config switch is exactly "1". When it is on, the JSON entry is
        // pushed onto the head of the "updateBlackPhone" list for another consumer to apply.
        if ("1".equals(syncBlackPhone)) {
            JSONObject jdo = new JSONObject();
            jdo.put("opt", "insert");
            jdo.put("spid", spid);
            jdo.put("mdn", mdn);
            jdo.put("type", "1");
            JedisUtil.lpush("updateBlackPhone", jdo.toJSONString());
        }
    }

    /**
     * 把号码写入黑名单并同步
     *
     * @param spid
     * @param mobile
     * @throws Exception
     */
    private void insertBlack(String spid, String mobile) throws Exception {
        // The description is always the TD-unsubscribe text, even when the call comes from a
        // keyword match. Exceptions from the DAO propagate to sendReply, and then the Redis sync
        // is skipped.
        SmsBlackMdnDAO smsBlackMdnDAO = new SmsBlackMdnDAO();
        Map record = new HashMap();
        record.put("SPID", spid);
        record.put("MDN", mobile);
        record.put("DESCPTION", "用户回复TD退订");
        record.put("GRADE", "1");
        smsBlackMdnDAO.process(record);
        syncBlackPhone(spid, mobile);
    }

    /**
     * 从接收码号中去掉企业码号和企业id，取得子端口
     *
     * @param type
     * @param spId
     * @param callMdn
     * @param smsReplyDAO
     * @return 子端口，无法取得时为空串
     */
    public String getSubPort(int type, String spId, String callMdn, SmsReplyDAO smsReplyDAO) {
        // Removes the carrier access number and then as many characters as spId has, without
        // comparing them to spId. For example, UNICOM_NUM "10655", spId "123" and callMdn
        // "1065512399" give "12399" and then "99". If the remainder is shorter than spId,
        // substring throws, and the method returns the remainder with only the carrier number
        // removed.
        String subPort = "";
        try {
            Map<String, String> tmpMap = smsReplyDAO.getSpInfo(type, spId);
            // No enterprise info, or no access-number match for the sender's type, returns "".
            if (tmpMap != null && tmpMap.size() > 0) {
                String mobileNum = tmpMap.get("MOBILE_NUM");
                String unicomNum = tmpMap.get("UNICOM_NUM");
                String telecomNum = tmpMap.get("TELECOM_NUM");
                if (type == 1) {
                    if (callMdn.equals(unicomNum) || StringUtils.isNotBlank(unicomNum) && callMdn.startsWith(unicomNum)) {
                        subPort = callMdn.substring(unicomNum.length(), callMdn.length());
                        logger.info(spId + "###############:" + subPort);
                        subPort = subPort.substring(spId.length(), subPort.length());
                        logger.info("subPort###############::" + subPort);
                    }
                } else if (type == 2) {
                    if (callMdn.equals(mobileNum) || StringUtils.isNotBlank(mobileNum) && callMdn.startsWith(mobileNum)) {
                        subPort = callMdn.substring(mobileNum.length(), callMdn.length());
                        logger.info(spId + "###############:" + subPort);
                        subPort = subPort.substring(spId.length(), subPort.length());
                    }
                } else if (type == 3) {
                    if (callMdn.equals(telecomNum) || StringUtils.isNotBlank(telecomNum) && callMdn.startsWith(telecomNum)) {
                        subPort = callMdn.substring(telecomNum.length(), callMdn.length());
                        logger.info(spId + "###############:" + subPort);
                        subPort = subPort.substring(spId.length(), subPort.length());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subPort;
    }

    /**
     * The diff argument is ignored, and the message is handled exactly as in the single-argument
     * form.
     */
    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

}
