/*
 * Moves per-interval SP send and arrival counts from Redis into the summary table on a timer. Each
 * cycle, stat reads the "sp_sum_flag" hash, whose fields are bucket start times in seconds. For
 * each bucket at least one interval old, it reads the hash "sp_sum_<bucket>" and turns every
 * "type_spId_statTime" field into a record with one count column. Each record is inserted or
 * updated through the DAO, as checkRepeat decides. Successful JSON goes to the success writer, and
 * failed JSON goes onto the "sp_sum_retry" list, which restat then drains with a retry counter
 * before giving up to the fail writer.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SmsSpSummaryThread extends HookThread {
    private static Logger logger = Logger.getLogger(SmsSpSummaryThread.class);
    /**
     * Seconds between cycles, and also the width of a time bucket; defaults to 30.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
    /**
     * Retry queue: failures are pushed on the left and restat pops from the right, so retries run
     * oldest first.
     */
    private static String RESTAT_MQ = "sp_sum_retry";
    private static String spSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator + "spsum";
    /**
     * Receives records that restat gave up on, each tagged with a UUID.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(spSum_fail_path, "spsum_fail_");
    private static String spSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/summary") + File.separator + "spsum";
    /**
     * Both stat and restat append successful record JSON here.
     */
    private FileIntervalWriter writer_succ = new FileIntervalWriter(spSum_succ_path, "spsum_succ_", ".txt", "yyyyMMdd");

    @Override
    public void run() {
        // Only the stop flag inherited from HookThread ends the loop; errors and interrupts are
        // logged and the loop continues.
        while (!this.stop) {
            try {
                // stat runs before restat, so a record that failed in this cycle's stat is retried
                // in the same cycle.
                stat();
                restat();
            } catch (Throwable e) {
                logger.error("SmsSpSummaryThread stat exception:" + e.getMessage(), e);
            }

            try {
                Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                logger.error("SmsSpSummaryThread sleep exception:" + e.getMessage(), e);
            }
        }
        logger.info("SmsSpSummaryThread  is stop");
        // Set after the loop exits, so whoever watches down sees it only once no further Redis or
        // database work will start.
        this.down = true;
    }

    private void stat() {
        try {
            logger.debug("execute job start===========");
            String key = "sp_sum_flag";
            Map<String, String> map = JedisUtil.hgetAll(key);
            // One DAO instance serves every record of this cycle.
            SmsSpSummaryDAO smsSpSummaryDAO = new SmsSpSummaryDAO();
            if ((map != null) && (map.size() > 0)) {
                logger.info(key + ",map size:" + map.size());
                Iterator<String> it = map.keySet().iterator();
                // Stop is checked before each bucket, so shutdown waits for at most the bucket in
                // progress.
                while ((!this.stop) && (it.hasNext())) {
                    String pnow = it.next();
                    logger.info(pnow);
                    try {
                        // A flag field that is not a number can never match a bucket, so it is
                        // deleted and skipped.
                        Long.valueOf(pnow);
                    } catch (NumberFormatException e) {
                        JedisUtil.hdel(key, new String[] { pnow });
                        continue;
                    }
                    // skip the bucket while it is less than one interval old
                    long pnow_1 = System.currentTimeMillis() / 1000L / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
                    // Example with interval 30 at 1000 s: pnow_1 = 990, so bucket 990 gives 0 < 30
                    // and waits, while bucket 960 gives 30 and is processed.
                    if (pnow_1 - Integer.valueOf(pnow).intValue() < REDIS_SUMMARY_INTERVAL) {
                        logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
                    } else {
                        String field = "sp_sum_" + pnow;
                        Map<String, String> spSum_map = JedisUtil.hgetAll(field);
                        if ((spSum_map != null) && (spSum_map.size() > 0)) {
                            logger.info(field + ",spSum_map size:" + spSum_map.size());
                            Iterator<String> iter = spSum_map.keySet().iterator();
                            while (iter.hasNext()) {
                                long start = System.currentTimeMillis();
                                String k = iter.next();

                                String v = spSum_map.get(k);
                                logger.info("key:" + k + ",value:" + v + ",pnow:" + pnow);
                                // Keys with fewer than three parts are skipped, but they are still
                                // lost when the whole bucket hash is deleted below.
                                String[] ss = k.split("_");
                                if ((ss != null) && (ss.length >= 3)) {
                                    String type = ss[0];
                                    String spId = ss[1];
                                    String stat_time = ss[2];
                                    Map<String, Object> record = new HashMap<String, Object>();
                                    record.put("SPID", spId);
                                    record.put("STAT_TIME", stat_time);
                                    // Only one count column is set per record, chosen by the
                                    // prefix. An unknown prefix leaves a record with just SPID and
                                    // STAT_TIME.
                                    if ("ss".equals(type))
                                        record.put("SUCC", v);
                                    else if ("sf".equals(type))
                                        record.put("FAIL", v);
                                    else if ("as".equals(type))
                                        record.put("ARRIVE_SUCC", v);
                                    else if ("af".equals(type))
                                        record.put("ARRIVE_FAIL", v);
                                    else if ("total".equals(type))
                                        record.put("TOTAL", v);
                                    else if ("allnumber".equals(type)) {
                                        record.put("ALLNUMBER", v);
                                    }
                                    // checkRepeat returns "0" when no row exists for this record,
                                    // and otherwise the id of the row to update.
                                    String id = smsSpSummaryDAO.checkRepeat(record);
                                    boolean b = true;
                                    if ("0".equals(id)) {
                                        b = smsSpSummaryDAO.insert(record);
                                    } else {
                                        b = smsSpSummaryDAO.update(record, id);
                                    }

                                    // The same JSON text is sent either to the retry list or to
                                    // the success file.
                                    String json = new JSONObject(record).toJSONString();
                                    if (!b) {
                                        logger.info(json + " not update,put reUpdate mq");
                                        // Pushed without a "retry" field; restat adds that field
                                        // on the first failed retry.
                                        JedisUtil.lpush(RESTAT_MQ, new String[] { json });
                                    } else {
                                        this.writer_succ.writeRecord(json);
                                    }

                                    long duration = System.currentTimeMillis() - start;
                                    logger.info(b + ":process line " + record + " (" + duration + "ms)");
                                }
                            }
                        }

                        // The bucket hash and its flag are removed whatever the outcome, so failed
                        // records survive only on the retry list.
                        JedisUtil.del(new String[] { field });
                        JedisUtil.hdel(key, new String[] { pnow });
                    }
                }
            }
        } catch (Exception e) {
            logger.error("SmsSpSummaryThread stat exception:" + e.getMessage(), e);
        }
        logger.debug("execute job end=============");
    }

    private void restat() {
        try {
            // The length is read once, and the loop pops exactly that many entries. Entries
            // re-pushed on the left are therefore not reached again in this pass.
            Long len = JedisUtil.llen(RESTAT_MQ);
            if ((len != null) && (len.longValue() > 0L)) {
                logger.info("restat size:" + len);
                SmsSpSummaryDAO smsSpSummaryDAO = new SmsSpSummaryDAO();
                for (int i = 0; i < len.longValue(); i++) {
                    String json = JedisUtil.rpop(RESTAT_MQ);
                    JSONObject record = JSON.parseObject(json);
                    // Same insert-or-update choice as in stat, applied to the parsed JSON.
                    String id = smsSpSummaryDAO.checkRepeat(record);
                    boolean b = true;
                    if ("0".equals(id)) {
                        b = smsSpSummaryDAO.insert(record);
                    } else {
                        b = smsSpSummaryDAO.update(record, id);
                    }

                    if (!b) {
                        logger.info("record:" + record + " not update");
                        // On the first failure the stored count becomes 1 while the local retry is
                        // 0, so the k-th failed attempt compares k-1 below.
                        Integer retry = record.getInteger("retry");
                        if (retry == null) {
                            record.put("retry", Integer.valueOf(1));
                            retry = Integer.valueOf(0);
                        } else {
                            record.put("retry", Integer.valueOf(retry.intValue() + 1));
                        }

                        // Requeued while k-1 <= 3600. The 3602nd failed attempt, with local retry
                        // 3601, goes to the fail file instead.
                        if (retry.intValue() <= 3600) {
                            JedisUtil.lpush(RESTAT_MQ, new String[] { record.toJSONString() });
                            // From the 11th failed attempt onward, every requeue sleeps one
                            // second, which slows the whole remaining pass.
                            if (retry.intValue() >= 10)
                                Thread.sleep(1000L);
                        }
                        else {
                            logger.info(record.toJSONString());
                            // A 32-character lowercase hex UUID is added before the record is
                            // written to the fail file.
                            String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                            record.put("UUID", uuid);
                            this.writer.writeRecord(record.toJSONString());
                        }
                    }
                    else
                        this.writer_succ.writeRecord(json);
                }
            }
        }
        catch (Exception e) {
            logger.error("SmsSpSummaryThread restat exception:" + e.getMessage(), e);
        }
    }
}
