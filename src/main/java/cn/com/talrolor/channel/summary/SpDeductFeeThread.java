/*
 * Applies SP fee deductions and per-day and per-month usage counts that have been gathered in
 * Redis, on a fixed timer. Each cycle reads the "sp_deduct_fee_flag" hash of bucket start times.
 * For every bucket at least one interval old, it reads "spcutfee_<bucket>" and dispatches each
 * field by its prefix to SpReturnFeeThread.updateSpFee, updateSpDayUsed or updateSpMonthUsed,
 * passing a JSON payload. After all fields have been attempted, the bucket hash and its flag are
 * deleted whatever each call returned, so a bucket is applied at most once.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpDeductFeeThread extends HookThread {
    private static Logger logger = Logger.getLogger(SpDeductFeeThread.class);
    /**
     * Seconds between cycles and the bucket width; defaults to 30.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);

    @Override
    public void run() {
        // Stop is checked only here, so a cycle already running processes every ready bucket
        // before the thread ends.
        while (!this.stop) {
            try {
                stat();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("SmsSendTaskSummaryThread  is stop");
        // Marks the thread as finished once no further cycle will start.
        this.down = true;
    }

    private void stat() {
        try {
            String key = "sp_deduct_fee_flag";
            // Fields are bucket start times in seconds, and the values are not read.
            Map<String, String> map = JedisUtil.hgetAll(key);
            if ((map != null) && (map.size() > 0)) {
                logger.info(key + ",map size:" + map.size());
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext()) {
                    String pnow = it.next();
                    logger.info(pnow);
                    try {
                        // A non-numeric flag field is dropped and never processed.
                        Long.valueOf(pnow);
                    } catch (NumberFormatException e) {
                        JedisUtil.hdel(key, new String[] { pnow });
                        continue;
                    }
                    // skip the bucket while it is less than one interval old
                    long pnow_1 = System.currentTimeMillis() / 1000L / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
                    // With interval 30 at 1000 s, pnow_1 is 990: bucket 990 (0 < 30) waits, while
                    // bucket 960 (30) is processed.
                    if (pnow_1 - Integer.valueOf(pnow).intValue() < REDIS_SUMMARY_INTERVAL) {
                        logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
                    } else {
                        String field = "spcutfee_" + pnow;
                        Map<String, String> fee_map = JedisUtil.hgetAll(field);
                        if ((fee_map != null) && (fee_map.size() > 0)) {
                            logger.info(field + ",sendtask_map size:" + fee_map.size());
                            Iterator<String> iter = fee_map.keySet().iterator();
                            while (iter.hasNext()) {
                                // The per-field try means one bad field, such as a non-numeric
                                // count making Long.valueOf throw, is logged and the remaining
                                // fields still run.
                                try {
                                    String spkey = iter.next();
                                    // Format "operate_<operateType>_<spId>", split on underscores;
                                    // any parts after the third are ignored.
                                    if ((spkey != null) && (spkey.startsWith("operate_"))) {
                                        String[] spkeys = spkey.split("_");
                                        if ((spkeys != null) && (spkeys.length >= 3)) {
                                            String operateType = spkeys[1];
                                            String spId = spkeys[2];
                                            String number = fee_map.get(spkey);
                                            logger.info(spkey + ",deductSpFee ,spId:" + spId + ",number:" + number);

                                            JSONObject json = new JSONObject();
                                            json.put("spId", Long.valueOf(spId));
                                            json.put("allnumber", Long.valueOf(number));
                                            // operateType is left out when it is empty or the
                                            // literal text "null", so the callee sees no such key.
                                            if ((operateType != null) && (!"".equals(operateType)) && (!"null".equals(operateType)))
                                                json.put("operateType", operateType);
                                            // The return value is ignored, so a failed deduction
                                            // is not retried.
                                            SpReturnFeeThread.updateSpFee(json);
                                        }

                                    } else if ((spkey != null) && (spkey.startsWith("day,"))) {
                                        // Format "day,<operateType>,<daySendKey>,<spId>", split on
                                        // commas; at least four parts are required.
                                        String[] spkeys = spkey.split(",");
                                        if ((spkeys != null) && (spkeys.length >= 4)) {
                                            String operateType = spkeys[1];
                                            String daySendKey = spkeys[2];
                                            String spId = spkeys[3];

                                            String number = fee_map.get(spkey);
                                            logger.info(spkey + ",addSpDayUsed ,spId:" + spId + ",number:" + number);

                                            JSONObject json = new JSONObject();
                                            json.put("spId", Long.valueOf(spId));
                                            json.put("allnumber", Long.valueOf(number));
                                            json.put("operateType", operateType);
                                            json.put("daySendKey", daySendKey);
                                            // Here operateType is always put, even when empty,
                                            // unlike the operate_ branch.
                                            SpReturnFeeThread.updateSpDayUsed(json);
                                        }
                                    } else if ((spkey != null) && (spkey.startsWith("month,"))) {
                                        // Format "month,<operateType>,<monthSendKey>,<spId>",
                                        // parsed the same way as the day form.
                                        String[] spkeys = spkey.split(",");
                                        if ((spkeys != null) && (spkeys.length >= 4)) {
                                            String operateType = spkeys[1];
                                            String monthSendKey = spkeys[2];
                                            String spId = spkeys[3];

                                            String number = fee_map.get(spkey);
                                            logger.info(spkey + ",addSpMonthUsed ,spId:" + spId + ",number:" + number);

                                            JSONObject json = new JSONObject();
                                            json.put("spId", Long.valueOf(spId));
                                            json.put("allnumber", Long.valueOf(number));
                                            json.put("operateType", operateType);
                                            json.put("monthSendKey", monthSendKey);
                                            SpReturnFeeThread.updateSpMonthUsed(json);
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }

                            }
                        }

                        // Reached for every ready bucket, including one with an empty or missing
                        // hash, so its flag field is always cleared.
                        JedisUtil.del(new String[] { field });
                        JedisUtil.hdel(key, new String[] { pnow });
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
