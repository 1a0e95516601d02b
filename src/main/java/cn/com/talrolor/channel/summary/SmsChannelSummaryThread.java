/*
 * Periodically moves message counters from Redis into channel summary rows through
 * SmsChannelSummaryDAO, then retries the rows that failed to save. run() loops on a fixed sleep;
 * each pass calls stat(), repeating it while the backlog is at least 20 buckets, and then calls
 * restat(). stat() reads the bucket list in the "pa_day_sum_flag" hash, builds a priced record for
 * each counter key and inserts or updates it. Records that fail to save are pushed onto the
 * "channel_sum_retry" list, which restat() drains. restat() appends each saved record to a success
 * writer, and appends records that have failed too often to a failure writer.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsChannelSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsChannelSummaryThread extends HookThread {
	private static Logger logger = LoggerFactory.getLogger(SmsChannelSummaryThread.class);
	/**
	 * Bucket width and loop sleep, in seconds; it defaults to 30 and is also used to align the
	 * current time in stat().
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Redis list that holds JSON records whose save failed; stat() pushes onto its left end and
	 * restat() pops from its right end, so retries run oldest first.
	 */
	private static String RESTAT_MQ = "channel_sum_retry";
	private static String channelSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail")
			+ File.separator + "channelsum";
	/**
	 * Receives records that restat() gives up on after too many retries, each tagged with a random
	 * UUID.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(channelSum_fail_path, "channelsum_fail_");
	
	private static String channelSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary")
			+ File.separator + "channelsum";
	/**
	 * Receives the popped JSON of every record that restat() saves, including records that were
	 * pushed back before and later succeeded.
	 */
	private FileIntervalWriter writer_succ = new FileIntervalWriter(channelSum_succ_path, "channelsum_succ_", ".txt", "yyyyMMdd");
	
	/**
	 * Source of the per-channel SMS and MMS price JSON that is looked up by channel id when a
	 * record is priced.
	 */
	private SmsChannelPriceThread smsChannelPriceThread = SmsChannelPriceThread.getInstance();

	@Override
	public void run() {
		// Exceptions from stat() or restat() are printed and the loop carries on, so one bad pass
		// does not end the thread; only the stop flag ends it.
		while (!stop) {
			try {
				long val = stat();
				// stat() returns the number of bucket fields left over after a batch of 20, or 0
				// otherwise. For example, 45 fields return 25, so stat() runs again at once rather
				// than after a sleep.
				while (!stop && val >= 20) {
					val = stat();
				}
				restat();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SmsChannelSummaryThread  is stop");
		// Set only after the loop has exited, so code that waits on down sees the thread finished
		// rather than merely asked to stop.
		down = true;
	}

	/**
	 * Turns bucket hashes into summary rows. With 20 or more buckets, it merges up to 20 of them
	 * into one map of summed counts and writes each key once; with fewer, it writes every key of
	 * each bucket separately.
	 */
	@SuppressWarnings("unchecked")
	private long stat() {

		try {
			logger.debug("SmsChannelSummaryThread execute job start===========");
			String key = "pa_day_sum_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			SmsChannelSummaryDAO smsChannelSummaryDAO = new SmsChannelSummaryDAO();
			
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());
				Iterator<String> it = map.keySet().iterator();
				// Batch path: counts for the same key in different buckets are summed before any
				// database write, which cuts the number of checkRepeat/insert/update calls.
				if (map.size() >= 20) {
					Map<String, String> summaryRecord = new HashMap<String, String>();
					List<String> list = new ArrayList<String>();
					int n = 0;
					// n is incremented before each field is looked at, including fields that are
					// then skipped, so at most 20 fields are examined per call whatever happens to
					// them.
					while (!stop && it.hasNext() && ++n <= 20) {
						String pnow = it.next();
						long now;
						try {
							// A field that is not a number can never name a bucket, so it is
							// removed from the flag hash and not looked at again.
							Long.valueOf(pnow);
						} catch (NumberFormatException e) {
							// 删除数据
							JedisUtil.hdel(key, new String[] { pnow });
							continue;
						}
						// Floors the current epoch second to a multiple of the interval. With an
						// interval of 30 and time 1000, now is 990; bucket 975 gives 15 < 30 and
						// is skipped as still filling, while bucket 960 gives 30 and is processed.
						now = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
						if ((now - Integer.valueOf(pnow)) < REDIS_SUMMARY_INTERVAL) {
							logger.info("now:" + now + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
							continue;
						}
						String field = "pa_day_sum_" + pnow;
						Map<String, String> spSum_map = JedisUtil.hgetAll(field);
						if (spSum_map != null && spSum_map.size() > 0) {
							logger.info(field + ",sp_channelsum_map size:" + spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();
							while (iter.hasNext()) {
								String k = iter.next();
								String v = spSum_map.get(k);
								logger.info("key:" + k + ",value:" + v);
								// Values are parsed as ints and added. For example, key
								// "ss_12_T_88" holding "5" in one bucket and "7" in another
								// becomes "12".
								if (!summaryRecord.containsKey(k)) {
									summaryRecord.put(k, v);
								} else {
									String ov = summaryRecord.get(k);
									int nv = (Integer.valueOf(ov) + Integer.valueOf(v));
									summaryRecord.put(k, String.valueOf(nv));

								}
							}
						}
						// Only buckets that were read go on this list. Skipped fields stay in
						// Redis for a later pass because deletion walks only this list.
						list.add(pnow);
					}
					logger.info("summary_record size:" + summaryRecord.size());
					Iterator<String> sum_it = summaryRecord.keySet().iterator();
					while (sum_it.hasNext()) {
						Map<String, String> record = new HashMap<String, String>();
						long sta = System.currentTimeMillis();
						String k = sum_it.next();
						String v = summaryRecord.get(k);
						logger.info("summary key:" + k + ",value:" + v);
						// Keys are type_channelid_stattime_spId_province_otype_intertype. A short
						// key with 4 to 6 parts gets "_0_0_1" appended, so "ss_12_T_88" becomes
						// "ss_12_T_88_0_0_1", with province "0", otype "0" and intertype "1".
						String ss[] = k.split("_");
						if (ss != null &&  ss.length >= 4 && ss.length < 7) {
							logger.warn("old_summary key:" + k + ",value:" + v);
							k = k + "_0_0_1";
							ss = k.split("_");
						}
						if (ss != null && ss.length >= 7) {
							String type = ss[0];
							String channelid = ss[1];
							String stat_time = ss[2];
							String spId = ss[3];
							String intertype = ss[6];
							record.put("INTERTYPE", intertype);
							String price = "0";
							String nettype="0";
							// Intertype "1": the price depends on the carrier otype (1 for
							// unicom_price, 2 for mobile_price, 3 for telecom_price). If the
							// channel's own province equals the record's province, province_price
							// is used instead and NETTYPE becomes "1".
							if (intertype != null && intertype.equals("1")) {
								String province = ss[4];
								record.put("PROVINCE", province);
								String otype = ss[5];
								record.put("OTYPE", otype);
								
								// The batch path looks channels up in getSmsAllChannel(), while
								// the per-bucket path below uses getSmsChannelPrice(). This is the
								// only difference in how the two paths find an SMS channel.
								JSONObject smsjson = smsChannelPriceThread.getSmsAllChannel().getJSONObject(channelid);
								JSONObject mmsjson = new JSONObject();
								if(null != smsjson && smsjson.size() >= 0){
									JSONObject smsSanWangPrice = smsjson.getJSONObject("otype_price");
									if(null != smsSanWangPrice && smsSanWangPrice.size()>0){
										if(null != otype && "1".equals(otype)){
											price = smsSanWangPrice.getString("unicom_price");
										}else if(null != otype && "2".equals(otype)){
											price = smsSanWangPrice.getString("mobile_price");
										}else if(null != otype && "3".equals(otype)){
											price = smsSanWangPrice.getString("telecom_price");
										}
										// Runs after the carrier price has been chosen, so a
										// province match replaces it.
										String pe2 = smsjson.getString("province");
										if(null != pe2 && !"".equals(pe2) && pe2.equals(province)){
											price = smsjson.getString("province_price");
											nettype="1";
										}
									}else{
										String pe2 = smsjson.getString("province");
										if(null != pe2 && !"".equals(pe2) && pe2.equals(province)){
											price = smsjson.getString("province_price");
											nettype="1";
										}else{
											price = smsjson.getString("price");
											nettype="0";
										}
									}
								}else{
									// A channel with no SMS entry is priced from the MMS table,
									// with the same carrier mapping or the flat "price". NETTYPE
									// stays "0".
									mmsjson = smsChannelPriceThread.getMmsChannelPrice().getJSONObject(channelid);
									if(null != mmsjson && mmsjson.size()>0){
										JSONObject mmsSanWangPrice = mmsjson.getJSONObject("otype_price");
										if(null != mmsSanWangPrice && mmsSanWangPrice.size()>0){
											if(null != otype && "1".equals(otype)){
												price = mmsSanWangPrice.getString("unicom_price");
											}else if(null != otype && "2".equals(otype)){
												price = mmsSanWangPrice.getString("mobile_price");
											}else if(null != otype && "3".equals(otype)){
												price = mmsSanWangPrice.getString("telecom_price");
											}
										}else{
											price = mmsjson.getString("price");
										}
									}
								}
							
							} else if (intertype != null && intertype.equals("2")) {
								// Intertype "2": field 4 is stored as PROVINCE, OTYPE is fixed at
								// "4" and the flat SMS "price" is used. For any other intertype,
								// PRICE stays "0".
								String intercode = ss[4];
								record.put("PROVINCE", intercode);
								record.put("OTYPE", "4");
								JSONObject smsjson = smsChannelPriceThread.getSmsChannelPrice().getJSONObject(channelid);
								if(null != smsjson && smsjson.size()>0){
									price = smsjson.getString("price");
								}
							}
							record.put("NETTYPE", nettype);
							record.put("PRICE", price);
							record.put("CHANNELID", channelid);
							record.put("TOTAL_TIME", stat_time);
							record.put("SPID", spId);
							// The type prefix picks which counter column the value fills. A prefix
							// other than ss, sf, as or af leaves every counter column out of the
							// record.
							if ("ss".equals(type)) {
								// 提交ok
								record.put("SUBMITRESP_SUCC", v);
							} else if ("sf".equals(type)) {
								// 提交失败
								record.put("SUBMITRESP_FAIL", v);
							} else if ("as".equals(type)) {
								// 状态返回成功
								record.put("REPORT_SUCC", v);
							} else if ("af".equals(type)) {
								// 状态返回失败
								record.put("REPORT_FAIL", v);
							}
							logger.info("recordMAP:" + record.toString());
							// checkRepeat returns "0" when no matching row exists, which selects
							// insert; any other value is taken as the row id to update.
							String id = smsChannelSummaryDAO.checkRepeat(record);
							boolean b = true;
							if ("0".equals(id)) {
								b = smsChannelSummaryDAO.insert(record);
							} else {
								b = smsChannelSummaryDAO.update(record, id);
							}
							String json = JSONObject.toJSONString(record);
							// A failed save is queued as JSON for restat(). The bucket is still
							// deleted below, so after this point the retry list holds the only
							// copy of the count.
							if (!b) {
								logger.info(json + " not update,put reUpdate mq");
								JedisUtil.lpush(RESTAT_MQ, new String[] { json });
							}

							long duration = System.currentTimeMillis() - sta;
							logger.info(b + ":process line " + record + " (" + duration + "ms)");
						}
					}

					// Deletion runs only after every merged record has been written. An exception
					// earlier in the batch therefore leaves all 20 buckets in Redis to be read
					// again.
					for (int i = 0; i < list.size(); i++) {
						String pnow = list.get(i);
						// 删除数据
						logger.info("delete pa_day_sum_" + pnow);
						String field = "pa_day_sum_" + pnow;
						JedisUtil.del(new String[] { field });
						JedisUtil.hdel(key, new String[] { pnow });
					}
					// Uses the field count read at the start and ignores how many of the 20 were
					// skipped or removed.
					return map.size() - 20;
				}

				// Fewer than 20 buckets: each bucket is processed and then deleted on its own,
				// with no summing across buckets.
				while (!stop && it.hasNext()) {
					String pnow = it.next();
					long now;
					try {
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {
						// 删除数据
						JedisUtil.hdel(key, new String[] { pnow });
						continue;
					}
					now = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
					if ((now - Integer.valueOf(pnow)) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + now + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field = "pa_day_sum_" + pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if (spSum_map != null && spSum_map.size() > 0) {
						logger.info(field + ",spSum_map size:" + spSum_map.size());
						Iterator<String> iter = spSum_map.keySet().iterator();
						while (iter.hasNext()) {
							Map<String, String> record = new HashMap<String, String>();
							long sta = System.currentTimeMillis();
							String k = iter.next();
							String v = spSum_map.get(k);
							logger.info("key:" + k + ",value:" + v);
							String ss[] = k.split("_");
							if (ss != null &&  ss.length >= 4 &&  ss.length < 7) {
								logger.warn("old_summary key:" + k + ",value:" + v);
								k = k + "_0_0_1";
								ss = k.split("_");
							}
							if (ss != null && ss.length >= 7) {
								String type = ss[0];
								String channelid = ss[1];
								String stat_time = ss[2];
								String spId = ss[3];
								String intertype = ss[6];
								record.put("INTERTYPE", intertype);
								String price = "0";
								String nettype="0";
								if (intertype != null && intertype.equals("1")) {
									String province = ss[4];
									record.put("PROVINCE", province);
									String otype = ss[5];
									// Unlike the batch path, a blank otype is stored as OTYPE "0"
									// here.
									record.put("OTYPE", StringUtils.isBlank(otype) ? "0" : otype);
									JSONObject smsjson = smsChannelPriceThread.getSmsChannelPrice().getJSONObject(channelid);
									if(null != smsjson && smsjson.size() >= 0){
										JSONObject smsSanWangPrice = smsjson.getJSONObject("otype_price");
										if(null != smsSanWangPrice && smsSanWangPrice.size()>0){
											logger.info("短信三网："+smsSanWangPrice.toString());
											if(null != otype && "1".equals(otype)){
												price = smsSanWangPrice.getString("unicom_price");
											}else if(null != otype && "2".equals(otype)){
												price = smsSanWangPrice.getString("mobile_price");
											}else if(null != otype && "3".equals(otype)){
												price = smsSanWangPrice.getString("telecom_price");
											}
											String pe2 = smsjson.getString("province");
											if(null != pe2 && !"".equals(pe2) && pe2.equals(province)){
												price = smsjson.getString("province_price");
												nettype="1";
											}
										}else{
											String pe2 = smsjson.getString("province");
											if(null != pe2 && !"".equals(pe2) && pe2.equals(province)){
												price = smsjson.getString("province_price");
												nettype="1";
											}else{
												price = smsjson.getString("price");
												nettype="0";
											}
										}
									}else{
										JSONObject mmsjson = smsChannelPriceThread.getMmsChannelPrice().getJSONObject(channelid);
										if(null != mmsjson && mmsjson.size()>0){
											JSONObject mmsSanWangPrice = mmsjson.getJSONObject("otype_price");
											if(null != mmsSanWangPrice && mmsSanWangPrice.size()>0){
												if(null != otype && "1".equals(otype)){
													price = mmsSanWangPrice.getString("unicom_price");
												}else if(null != otype && "2".equals(otype)){
													price = mmsSanWangPrice.getString("mobile_price");
												}else if(null != otype && "3".equals(otype)){
													price = mmsSanWangPrice.getString("telecom_price");
												}
											}else{
												price = mmsjson.getString("price");
												record.put("nettype", nettype);
											}
										}
									}
								} else if (intertype != null && intertype.equals("2")) {
									String intercode = ss[4];
									record.put("PROVINCE", intercode);
									record.put("OTYPE", "4");
									JSONObject smsjson = smsChannelPriceThread.getSmsChannelPrice().getJSONObject(channelid);
									if(null != smsjson && smsjson.size()>0){
										price = smsjson.getString("price");
									}
								}
								record.put("PRICE", price);
								record.put("NETTYPE", nettype);
								record.put("CHANNELID", channelid);
								record.put("TOTAL_TIME", stat_time);
								record.put("SPID", spId);
								if ("ss".equals(type)) {
									// 提交ok
									record.put("SUBMITRESP_SUCC", v);
								} else if ("sf".equals(type)) {
									// 提交失败
									record.put("SUBMITRESP_FAIL", v);
								} else if ("as".equals(type)) {
									// 状态返回成功
									record.put("REPORT_SUCC", v);
								} else if ("af".equals(type)) {
									// 状态返回失败
									record.put("REPORT_FAIL", v);
								}
								logger.info("recordMAP2:" + record.toString());
								
								boolean b;
								String id = smsChannelSummaryDAO.checkRepeat(record);
								if ("0".equals(id)) {
									b = smsChannelSummaryDAO.insert(record);
								} else {
									b = smsChannelSummaryDAO.update(record, id);
								}
								String json = JSONObject.toJSONString(record);
								if (!b) {
									logger.info(json + " not update,put reUpdate mq");
									JedisUtil.lpush(RESTAT_MQ, new String[] { json });
								}

								long duration = System.currentTimeMillis() - sta;
								logger.info(b + ":process line " + record + " (" + duration + "ms)");
							}
						}
					}
					// 删除数据
					JedisUtil.del(new String[] { field });
					// Both the bucket hash and its flag field are removed, so the same bucket
					// cannot be counted twice.
					JedisUtil.hdel(key, new String[] { pnow });
				}
				return 0;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		logger.debug("execute job end=============");
		return 0;
	}
	
	/**
	 * Retries queued records. Each record's retry count goes up by one per failure, and the record
	 * is pushed back to the list until its earlier count passes 3600; after that it goes to the
	 * failure writer.
	 */
	private void restat() {
		try {
			Long len = JedisUtil.llen(RESTAT_MQ);
			if (len != null && len > 0) {
				logger.info("restat size:" + len);
				SmsChannelSummaryDAO smsChannelSummaryDAO = new SmsChannelSummaryDAO();
				// The length is read once. A record pushed back during this pass lands on the left
				// end, while pops take from the right, so it is only reached again in this pass
				// once the older entries ahead of it have been popped.
				for (int i = 0; i < len; i++) {
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String id = smsChannelSummaryDAO.checkRepeat(record);
					boolean b;
					if ("0".equals(id)) {
						b = smsChannelSummaryDAO.insert(record);
					} else {
						b = smsChannelSummaryDAO.update(record, id);
					}
					if (!b) {
						logger.info("record:" + record + " not update:" + b);
						// retry keeps the count from before this failure. For example, a first
						// failure stores 1 and tests 1, and a second failure stores 2 but still
						// tests 1.
						Integer retry = record.getInteger("retry");
						if (retry == null) {
							retry = 1;
							record.put("retry", retry);
						} else {
							record.put("retry", retry + 1);
						}
						if (retry <= 3600) {
							JedisUtil.lpush(RESTAT_MQ, new String[] { record.toJSONString() });
							// From the tenth retry on, each push-back pauses for one second, which
							// slows down repeated failures.
							if (retry >= 10) {
								Thread.sleep(1000);
							}
						} else {
							logger.info(record.toJSONString());
							// The UUID gives each abandoned record its own id in the failure
							// output, even when two records carry the same fields.
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
					} else {
						writer_succ.writeRecord(json);
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}
}
