/*
 * Two background loops move per-interval error-code counters from Redis into database tables. run
 * starts one thread for the "again" counters and one for the main SP error-code counters. Each
 * loop calls its stat method again while it reports a backlog, then replays failed writes from a
 * Redis retry list, then sleeps one interval. A flag hash lists interval timestamps whose counter
 * hashes can be read, and each counter key is split on underscores into fields for an
 * insert-or-update through a DAO. Writes that keep failing go to a failure file, and replayed
 * successes go to a daily summary file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.AgainErrorCodeSummaryDAO;
import cn.com.talrolor.channel.dao.ChannelErrcodeAlarmDao;
import cn.com.talrolor.channel.dao.SmsSpErrcodeSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsErrcodeSummaryThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(SmsErrcodeSummaryThread.class);
	/**
	 * Interval in seconds, default 30, used both as the bucket width for flag timestamps and as
	 * the sleep between loop passes.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Redis lists holding JSON records whose database write failed; producers push at the head and
	 * the replay methods pop from the tail.
	 */
	private static String RESTAT_MQ = "sp_errcode_sum_retry";
	private static String AGAIN_RESTAT_MQ = "again_errcode_sum_retry";
	
	private static String spSum_fail_path = SystemMessage.getString("fail_path","/data/flume/fail")+File.separator+ "sperrcodesum";
	/**
	 * Receives records that used up their retries, each tagged with a random UUID.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(spSum_fail_path,"sp_errcode_sum_fail_");
	
	private static String spSum_succ_path = SystemMessage.getString("summary_path","/data/sms/summary")+File.separator+ "sperrcodesum";
	/**
	 * Receives the JSON of records that succeeded on replay, in files named with a yyyyMMdd
	 * pattern and a .txt suffix.
	 */
	private FileIntervalWriter writer_succ = new FileIntervalWriter(spSum_succ_path,"sp_errcode_sum_succ_",".txt","yyyyMMdd");
	
	private ChannelErrcodeAlarmDao channelErrAlarmDao = new ChannelErrcodeAlarmDao();
	/**
	 * Caps how many processed timestamps one batch in stat or againStat merges before it stops
	 * reading (default 100).
	 */
	private static Integer read_number = SystemMessage.getInteger("read_number", 100);
	@Override
	public void run() {
		// Each flow gets its own thread, so a slow database in one does not hold up the other; run
		// itself returns at once.
		new Thread(this::againRun).start();
		new Thread(this::statRun).start();
	}
	private void statRun() {
		while (!stop) {
			try {
				long len = stat();
				// stat returns 0 in small mode and count-20 in batch mode, so it is called again
				// only when the last batch processed at least 40 timestamps.
				while (!stop && len >= 20) {
					len = stat();
				}
				// Replay runs only after the backlog loop ends, so records pushed by this pass are
				// retried in the same cycle.
				restat();
			} catch (Exception e) {
				logger.error("回执错误码汇总异常:" + e.getMessage(), e);
			}
			try {
				// An InterruptedException only ends this sleep early; the loop still exits only
				// through the stop flag.
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	private void againRun() {
		while (!stop) {
			try {
				long len = againStat();
				while (!stop && len >= 20) {
					len = againStat();
				}
				againRestat();
			} catch (Exception e) {
				logger.error("补发/重提汇总异常:" + e.getMessage(), e);
			}
			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	@SuppressWarnings("unchecked")
	private int againStat() {
		try {
			logger.info("execute again summary job start ===========");
			// Flag hash whose fields are interval start times in epoch seconds; each names a hash
			// "again_errcode_sum_<time>" holding counts keyed by an underscore-joined key.
			String key = "again_errcode_sum_flag";
			Map<String,String> map = JedisUtil.hgetAll(key);
			AgainErrorCodeSummaryDAO againSummaryDAO = new AgainErrorCodeSummaryDAO();
			if(map!=null&&map.size()>0) {
				logger.info(key+",map size:"+map.size());
				Iterator<String> it = map.keySet().iterator();
				int count = 0;
				// Under 20 flagged timestamps, each bucket is written key by key; otherwise up to
				// 20 buckets are merged so that each distinct key costs one database write.
				if(map.size()<20) {
					while(it.hasNext()) {
						String pnow = it.next();
						logger.info(pnow);
						try {
							// Fields that are not numeric are dropped from the flag hash and never
							// looked up.
							Long.valueOf(pnow);
						}catch(NumberFormatException e) {
							JedisUtil.hdel(key,pnow);
							continue;
						}
						// Floors the current time to the interval. With interval 30 at 1000 s the
						// boundary is 990, so bucket 975 is skipped (990-975=15<30) and bucket 960
						// is processed (difference 30).
						long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
						if(pnow_1-Integer.valueOf(pnow).intValue()<REDIS_SUMMARY_INTERVAL) {
							logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
							continue;
						}
						String field = "again_errcode_sum_"+pnow;
						Map<String,String> spSum_map = JedisUtil.hgetAll(field);
						if(spSum_map!=null&&spSum_map.size()>0) {
							logger.info(field+",spSum_map size:"+spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();
							while(iter.hasNext()) {
								long start = System.currentTimeMillis();
								String k = iter.next();
								String v = spSum_map.get(k);
								logger.info("key:"+k+",value:"+v);
								// Again keys need at least six parts: type, SP id, stat time,
								// channel, sign, error code; ALLNUMBER is set only for type
								// "againCode".
								String[] ss = handleSign(k);
								if(ss!=null&&ss.length>=6) {
									String type = ss[0];
									String spId = ss[1];
									String stat_time = ss[2];
									String channelid = ss[3];
									String sign = ss[4];
									String errcode = ss[5];
									Map record = new HashMap<>();
									record.put("SPID", spId);
									record.put("STAT_TIME", stat_time);
									record.put("CHANNELID", channelid);
									record.put("SIGN", sign);
									record.put("ERRCODE", errcode);
									if("againCode".equals(type)) {
										record.put("ALLNUMBER", v);
									}
									// Returns "0" when no matching row exists; any other value is
									// the id passed to update.
									String id = againSummaryDAO.checkAgainErrorCode(record);
									logger.info(("0".equals(id))?"记录不存在执行插入":"记录已经存在执行更新");
									boolean b = true;
									if("0".equals(id))
										b = againSummaryDAO.insert(record);
									else
										b = againSummaryDAO.update(record,id);
									String json = new JSONObject(record).toJSONString();
									if(!b) {
										logger.info(json+" not update,put reUpdate mq");
										// A failed write is queued for againRestat as JSON with
										// the upper-case record keys.
										JedisUtil.lpush(AGAIN_RESTAT_MQ, json);
									}
									long duration = System.currentTimeMillis()-start;
									logger.info(b+":process line "+record+" ("+duration+"ms)");
								}
							}
						}
						// The bucket and its flag field are deleted whatever the write result, so
						// a failed row survives only through the retry list.
						JedisUtil.del(field);
						JedisUtil.hdel(key, pnow);
					}
					return 0;
				}else {
					Map<String,String> summaryRecord = new HashMap<>();
					List<String> list = new ArrayList<String>();
					int n = 0;
					while(!stop&&it.hasNext()) {
						n++;
						// n counts every flag entry examined, skipped ones included, so a call
						// looks at no more than 20 entries, and count, and thus the return of
						// count-20, never exceeds 20 and 0.
						if(n>20)
							break;
						String pnow = it.next();
						try {
							Long.valueOf(pnow);
						}catch(NumberFormatException e) {
							JedisUtil.hdel(key, pnow);
							continue;
						}
						long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
						if(pnow_1-Integer.valueOf(pnow).intValue()<REDIS_SUMMARY_INTERVAL) {
							logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
							continue;
						}
						String field = "again_errcode_sum_"+pnow;
						Map<String,String> spSum_map = JedisUtil.hgetAll(field);
						if(spSum_map!=null&&spSum_map.size()>0) {
							logger.info(field+",sp_errcode_map size:"+spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();
							while(iter.hasNext()) {
								String k = iter.next();
								String v = spSum_map.get(k);
								logger.info("key:"+k+",value:"+v);
								// Counts for the same key in different buckets are summed: "5" and
								// "3" merge to "8". A value that is not an integer throws, and the
								// outer catch returns before any bucket is deleted.
								if(!summaryRecord.containsKey(k)) {
									summaryRecord.put(k, v);
								}else {
									String ov = summaryRecord.get(k);
									int nv = Integer.valueOf(ov).intValue()+Integer.valueOf(v).intValue();
									summaryRecord.put(k, String.valueOf(nv));
								}
							}
						}
						// Only buckets that passed both checks are listed for deletion.
						list.add(pnow);
						count++;
						if(count%read_number==0) {
							break;
						}
					}
					logger.info("summary_record size:"+summaryRecord.size());
					Iterator<String> sum_it = summaryRecord.keySet().iterator();
					while(sum_it.hasNext()) {
						long start = System.currentTimeMillis();
						String k = sum_it.next();
						String v = summaryRecord.get(k);
						logger.info("summary key:"+k+",value:"+v);
						String[] ss = handleSign(k);
						if(ss!=null&&ss.length>=6) {
							String type = ss[0];
							String spId = ss[1];
							String stat_time = ss[2];
							String channelid = ss[3];
							String sign = ss[4];
							String errcode = ss[5];
							Map record = new HashMap<>();
							record.put("SPID", spId);
							record.put("STAT_TIME", stat_time);
							record.put("CHANNELID", channelid);
							record.put("SIGN", sign);
							record.put("ERRCODE", errcode);
							if("againCode".equals(type)) {
								record.put("ALLNUMBER", v);
							}
							String id = againSummaryDAO.checkAgainErrorCode(record);
							logger.info(("0".equals(id))?"记录不存在执行插入":"记录已经存在执行更新");
							boolean b = true;
							if("0".equals(id))
								b = againSummaryDAO.insert(record);
							else
								b = againSummaryDAO.update(record,id);
							String json = new JSONObject(record).toJSONString();
							if(!b) {
								logger.info(json+" not update,put reUpdate mq");
								JedisUtil.lpush(AGAIN_RESTAT_MQ, json);
							}
							long duration = System.currentTimeMillis()-start;
							logger.info(b+":process line "+record+" ("+duration+"ms)");
						}
					}
					// Deletion comes after all writes, so an exception during the writes leaves
					// these buckets flagged to be read again.
					for(int i = 0;i < list.size();i++) {
						String pnow = list.get(i);
						logger.info("delete sp_errcode_sum_"+pnow);
						String field = "again_errcode_sum_"+pnow;
						JedisUtil.del(field);
						JedisUtil.hdel(key, pnow);
					}
					return count-20;
				}
			}
		}catch(Exception e) {
			logger.warn(e.getMessage(),e);
		}
		logger.debug("execute job end=============");	
		return 0;
	}
	
	private void againRestat() {
		try {
			// The length is read once. Because requeued entries go to the head and pops come from
			// the tail, each pass pops exactly the entries present at its start.
			Long len = JedisUtil.llen(AGAIN_RESTAT_MQ);
			if(len!=null&&len>0) {
				logger.info("restat size:"+len);
				AgainErrorCodeSummaryDAO againSummaryDAO = new AgainErrorCodeSummaryDAO();
				for(int i = 0;i < len;i++) {
					String json = JedisUtil.rpop(AGAIN_RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String id = againSummaryDAO.checkAgainErrorCode(record);
					boolean b = true;
					if("0".equals(id))
						b = againSummaryDAO.insert(record);
					else
						b = againSummaryDAO.update(record,id);
					if(!b) {
						logger.info("record:"+record+" not update");
						// A record first failing here gets retry=1. Requeue continues while the
						// old value is at most 5, so the record reaches the failure file on its
						// seventh replay, when retry goes from 6 to 7, about one replay per loop
						// cycle.
						Integer retry = record.getInteger("retry");
						if(retry==null)
							record.put("retry", 1);
						else
							record.put("retry", (retry+1));
						if(retry==null||retry<=5) {
							JedisUtil.lpush(AGAIN_RESTAT_MQ, record.toJSONString());
						}else {
							logger.info(record.toJSONString());
							// A 32-character lowercase hex id, so each failure-file line can be
							// told apart.
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
					}else {
						// The popped string is written unchanged, so it still carries any retry
						// count from earlier passes.
						writer_succ.writeRecord(json);
					}
				}
			}
		}catch(Exception e) {
			logger.warn(e.getMessage());
		}
	}
	private int stat() {
		try {
			logger.debug("execute job start===========");
			// Flag hash for the main flow; each field names a hash "sp_errcode_sum_<time>".
			String key = "sp_errcode_sum_flag";
			Map<String,String> map = JedisUtil.hgetAll(key);
			SmsSpErrcodeSummaryDAO smsSpErrcodeSummaryDAO = new SmsSpErrcodeSummaryDAO();
			if(map!=null&&map.size()>0) {
				logger.info(key+",map size:"+map.size());
				Iterator<String> it = map.keySet().iterator();
				// In batch mode only processed buckets count toward read_number; skipped and
				// non-numeric entries do not.
				if(map.size()>=20) {
					Map<String,String> summary_record = new HashMap<>();
					List<String> list = new ArrayList<String>();
					int count = 0;
					while(!stop&&it.hasNext()) {
						String pnow = it.next();
						try {
							Long.valueOf(pnow);
						}catch(NumberFormatException e) {
							JedisUtil.hdel(key, pnow);
							continue;
						}
						long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
						if(pnow_1-Integer.valueOf(pnow).intValue()<REDIS_SUMMARY_INTERVAL) {
							logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
							continue;
						}
						String field = "sp_errcode_sum_"+pnow;
						Map<String,String> spSum_map = JedisUtil.hgetAll(field);
						if(spSum_map!=null&&spSum_map.size()>0) {
							logger.info(field+",sp_errcode_map size:"+spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();
							while(iter.hasNext()) {
								String k = iter.next();
								String v = spSum_map.get(k);
								logger.info("key:"+k+",value:"+v);
								if(!summary_record.containsKey(k)) {
									summary_record.put(k, v);
								}else {
									String ov = summary_record.get(k);
									int nv = Integer.valueOf(ov).intValue()+Integer.valueOf(v).intValue();
									summary_record.put(k, String.valueOf(nv));
								}
							}
						}
						list.add(pnow);
						count++;
						if(count%read_number==0) {
							break;
						}
					}
					logger.info("summary_record size:"+summary_record.size());
					// Keys are written in parallel on the common pool, all sharing the one DAO
					// instance; summary_record is only read here.
					summary_record.keySet().parallelStream().forEach(k->{
						String v = summary_record.get(k);
						logger.info("summary key:"+k+",value:"+v);
						String[] ss = handleSign(k);
						long start = System.currentTimeMillis();
						// Main keys need at least seven parts: type, SP id, stat time, channel,
						// sign, province, error code, with an optional eighth for OTYPE. Note the
						// error code is at index 6, not 4 or 5.
						if(ss!=null&&ss.length>=7) {
							String type = ss[0];
							String spId = ss[1];
							String stat_time = ss[2];
							String channelid = ss[3];
							String sign = ss[4];
							String errcode = ss[6];
							Map record = new HashMap<>();
							record.put("SPID", spId);
							record.put("STAT_TIME", stat_time);
							record.put("CHANNELID", channelid);
							record.put("SIGN", sign);
							record.put("ERRCODE", errcode);
							if("allnumber".equals(type)) {
								record.put("ALLNUMBER", v);
							}
							String province = ss[5];
							// An empty province becomes a fixed placeholder label so the column is
							// never empty.
							if(province==null||"".equals(province))
								record.put("province", "未知");
							else
								record.put("province", province);
							if(ss.length>=8) {
								String otype = ss[7];
								// An empty OTYPE becomes "0"; a key with only seven parts sets no
								// OTYPE at all.
								if(otype==null||"".equals(otype))
									record.put("OTYPE", "0");
								else
									record.put("OTYPE", otype);
							}
							String id = smsSpErrcodeSummaryDAO.checkRepeat(record);
							boolean b = true;
							if("0".equals(id))
								b = smsSpErrcodeSummaryDAO.insert(record);
							else
								b = smsSpErrcodeSummaryDAO.update(record,id);
							String json = new JSONObject(record).toJSONString();
							if(!b) {
								logger.info(json+" not update,put reUpdate mq");
								JedisUtil.lpush(RESTAT_MQ, json);
							}
							long duration = System.currentTimeMillis()-start;
							logger.info(b+":process line "+record+" ("+duration+"ms)");
						}
					});
					// forEach on the previous stream has finished, so buckets are deleted only
					// after every write attempt, and each bucket's hash goes before its flag
					// field.
					list.parallelStream().forEach((pnow)->{
						logger.info("delete sp_errcode_sum_"+pnow);
						String field = "sp_errcode_sum_"+pnow;
						JedisUtil.del(field);
						JedisUtil.hdel(key, pnow);
					});
					// With read_number 100, a full batch of 100 returns 80 and statRun calls
					// again; a batch of 30 returns 10 and the backlog loop stops.
					return count-20;
				}else {
					// In small mode each bucket is handled as it is read, one database write per
					// key, with no merging.
					while(it.hasNext()) {
						String pnow = it.next();
						logger.info(pnow);
						try {
							Long.valueOf(pnow);
						}catch(NumberFormatException e) {
							JedisUtil.hdel(key, pnow);
							continue;
						}
						long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
						if(pnow_1-Integer.valueOf(pnow).intValue()<REDIS_SUMMARY_INTERVAL) {
							logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
							continue;
						}
						String field = "sp_errcode_sum_"+pnow;
						Map<String,String> spSum_map = JedisUtil.hgetAll(field);
						if(spSum_map!=null&&spSum_map.size()>0) {
							logger.info(field+",spSum_map size:"+spSum_map.size());
							Iterator<String> iter = spSum_map.keySet().iterator();
							while(iter.hasNext()) {
								long start = System.currentTimeMillis();
								String k = iter.next();
								String v = spSum_map.get(k);
								logger.info("errorcodekey:"+k+",value:"+v);
								String[] ss = handleSign(k);
								if(ss!=null&&ss.length>=7) {
									String type = ss[0];
									String spId = ss[1];
									String stat_time = ss[2];
									String channelid = ss[3];
									String sign = ss[4];
									String errcode = ss[6];
									Map record = new HashMap<>();
									record.put("SPID", spId);
									record.put("STAT_TIME", stat_time);
									record.put("CHANNELID", channelid);
									record.put("SIGN", sign);
									record.put("ERRCODE", errcode);
									if("allnumber".equals(type)) {
										record.put("ALLNUMBER", v);
									}
									String province = ss[5];
									if(province==null||"".equals(province))
										record.put("province", "未知");
									else
										record.put("province", province);
									if(ss.length>=8) {
										String otype = ss[7];
										if(otype==null||"".equals(otype))
											record.put("OTYPE", "0");
										else
											record.put("OTYPE", otype);
									}
									logger.info("errormap:"+record);
									String id = smsSpErrcodeSummaryDAO.checkRepeat(record);
									boolean b = true;
									if("0".equals(id))
										b = smsSpErrcodeSummaryDAO.insert(record);
									else
										b = smsSpErrcodeSummaryDAO.update(record,id);
									String json = new JSONObject(record).toJSONString();
									if(!b) {
										logger.info(json+" not update,put reUpdate mq");
										JedisUtil.lpush(RESTAT_MQ, json);
									}
									long duration = System.currentTimeMillis()-start;
									logger.info(b+":process line "+record+" ("+duration+"ms)");
								}
							}
						}
						JedisUtil.del(field);
						JedisUtil.hdel(key, pnow);
					}
					return 0;
				}
				
			}
		}catch(Exception e) {
			logger.warn(e.getMessage(),e);
		}
		logger.debug("execute job end=============");	
		return 0;
	}
	/**
	 * A sign found by ReplaceSignUtil may itself contain underscores, so it is swapped for the
	 * literal "sign" before splitting and put back after. A sign "X_Y" in "t_sp_st_ch_X_Y_p_E1"
	 * yields seven parts with "X_Y" at index 4, and any part that is literally "sign" is also
	 * replaced.
	 */
	private String[] handleSign(String k) {
		String[] ss = null;
		if(ReplaceSignUtil.contSign(k)) {
			String containsSign = ReplaceSignUtil.getContainsSign(k);
			String replace = k;
			if(containsSign!=null)
				replace = k.replace(containsSign, "sign");
			ss = replace.split("_");
			for(int i = 0;i < ss.length;i++) {
				if("sign".equals(ss[i])) {
					ss[i] = containsSign;
				}
			}
		}else {
			ss = k.split("_");
		}
		return ss;
	}
	/**
	 * Replays RESTAT_MQ in the same way as againRestat, but with a higher retry limit and a delay.
	 */
	private void restat() {
		try {
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len!=null&&len>0) {
				logger.info("restat size:"+len);
				SmsSpErrcodeSummaryDAO smsSpErrcodeSummaryDAO = new SmsSpErrcodeSummaryDAO();
				for(int i = 0;i < len;i++) {
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String id = smsSpErrcodeSummaryDAO.checkRepeat(record);
					boolean b = true;
					if("0".equals(id))
						b = smsSpErrcodeSummaryDAO.insert(record);
					else
						b = smsSpErrcodeSummaryDAO.update(record,id);
					if(!b) {
						logger.info("record:"+record+" not update");
						Integer retry = record.getInteger("retry");
						
						if(retry==null)
							record.put("retry", 1);
						else
							record.put("retry", (retry+1));
						// Requeue continues while the old count is at most 300, so a record
						// reaches the failure file on its 302nd replay.
						if(retry==null||retry<=300) {
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
							//更新失败增加延迟
							if(retry!=null&&retry>=10) {
								// After ten failed replays, each requeue blocks this loop for one
								// second, slowing the pass when the database keeps refusing.
								Thread.sleep(1000L);
							}
						}else {
							logger.info(record.toJSONString());
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
					}else {
						// Only successes from replay reach the success file; stat's direct
						// successes are not written there.
						writer_succ.writeRecord(json);
					}
				}
			}
		}catch(Exception e) {
			logger.warn(e.getMessage());
		}
	}
}
