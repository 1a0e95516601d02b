/*
 * Returns MMS charges to SPs from counts gathered in Redis, and offers static helpers that update
 * charge, fee and day/month usage tables one SP at a time. stat reads the "sp_mms_return_fee_flag"
 * hash of bucket start times. For each bucket at least one interval old, it reads
 * "rfee_mms_<bucket>", whose fields are SP ids and whose values are counts, and calls
 * updateSpCharge with operateType "returnAmount". A field is deleted only when that call succeeds.
 * The bucket's flag is cleared only once the hash is gone, so failed SPs are retried on later
 * cycles. All four static helpers take the same per-SP lock from the shared locks map, so calls
 * for one SP never overlap within this class.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.CheckSpFeeDAO;
import cn.com.talrolor.channel.dao.CheckSpMmsFeeDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SpMmsReturnFeeThread extends HookThread {
    private static Logger logger = Logger.getLogger(SpMmsReturnFeeThread.class);
    /**
     * Seconds between cycles and the bucket width; defaults to 30.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);

    /**
     * One lock object per spId string, shared by every static helper and every thread. Entries are
     * added but never removed.
     */
    private static Map<String, Object> locks = new ConcurrentHashMap<String, Object>();
    /**
     * Prefix of the Redis counter holding an SP's leftover MMS count, which is raised by allnumber
     * after each successful charge update.
     */
    private static final String CHARGE_LEFTOVER_MMS = "CHARGE_LEFTOVER_MMS_";
    private static final String OPERATOR_DAY_SEND_MMS = "OPERATOR_DAY_SEND_MMS_";
    private static final String OPERATOR_MONTH_SEND_MMS = "OPERATOR_MONTH_SEND_MMS_";

    @Override
    public void run() {
        // Stop is read only between cycles.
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
        this.down = true;
    }

    private void stat() {
        try {
            logger.debug("execute job start===========");
            String key = "sp_mms_return_fee_flag";
            // Fields are bucket start times in seconds.
            Map<String, String> map = JedisUtil.hgetAll(key);
            if ((map != null) && (map.size() > 0)) {
                logger.info(key + ",map size:" + map.size());
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext()) {
                    String pnow = it.next();
                    logger.info(pnow);
                    try {
                        // A non-numeric flag field is removed and skipped.
                        Long.valueOf(pnow);
                    } catch (NumberFormatException e) {
                        JedisUtil.hdel(key, new String[] { pnow });
                        continue;
                    }

                    // skip the bucket while it is less than one interval old
                    long pnow_1 = System.currentTimeMillis() / 1000L / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
                    // With interval 30 at 1000 s, pnow_1 is 990: bucket 990 waits, while bucket
                    // 960 is processed.
                    if (pnow_1 - Integer.valueOf(pnow).intValue() < REDIS_SUMMARY_INTERVAL) {
                        logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
                    } else {
                        String field = "rfee_mms_" + pnow;
                        Map<String, String> fee_map = JedisUtil.hgetAll(field);
                        if ((fee_map != null) && (fee_map.size() > 0)) {
                            logger.info(field + ",sendtask_map size:" + fee_map.size());
                            Iterator<String> iter = fee_map.keySet().iterator();
                            while (iter.hasNext()) {
                                // A non-numeric spId or count makes Long.valueOf throw. The outer
                                // catch then ends this whole pass, and the remaining buckets wait
                                // for the next cycle.
                                String spId = iter.next();
                                String number = fee_map.get(spId);
                                logger.info("returnSpFee ,spId:" + spId + ",number:" + number);

                                JSONObject json = new JSONObject();
                                json.put("spId", Long.valueOf(spId));
                                json.put("allnumber", Long.valueOf(number));
                                json.put("operateType", "returnAmount");
                                // Only successful SPs are removed from the bucket hash; failed
                                // ones stay for the next cycle.
                                if (updateSpCharge(json)) {
                                    JedisUtil.hdel(field, new String[] { spId });
                                }
                            }
                        }

                        // Redis deletes a hash when its last field goes. The key is therefore
                        // absent only when every SP succeeded or the hash was empty, and only then
                        // is the flag cleared.
                        if (!JedisUtil.exists(field)) {
                            JedisUtil.del(new String[] { field });
                            JedisUtil.hdel(key, new String[] { pnow });
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e);
        }
        logger.debug("execute job end=============");
    }

    public static boolean updateSpCharge(JSONObject obj) {
        try {
            // getLongValue yields 0 when spId is missing, and the method then returns true without
            // doing anything.
            long spId = obj.getLongValue("spId");
            if (spId > 0L) {
                Object lock = locks.get(String.valueOf(spId));
                if (lock == null) {
                    lock = new Object();
                    locks.put(String.valueOf(spId), lock);
                }
                // Holding the per-SP lock keeps the DAO update, the Redis increment and the
                // usage-table writes of one call together against other calls for the same SP.
                synchronized (lock) {
                    CheckSpMmsFeeDAO checkSpMmsFeeDAO = new CheckSpMmsFeeDAO();
                    int result = checkSpMmsFeeDAO.updateSpCharge(obj);
                    // A negative DAO result returns false before the Redis counter or the usage
                    // tables are touched, so stat keeps the field.
                    if (result < 0) {
                        return false;
                    }
                    String chargeKey = CHARGE_LEFTOVER_MMS + spId;
                    long allnumber = obj.getLongValue("allnumber");
                    // incrBy returns the counter after adding allnumber. With a remainder of 5 and
                    // allnumber 3, nowRemain is 8.
                    long nowRemain = JedisUtil.incrBy(chargeKey, allnumber);
                    logger.info(obj + ",result:" + result+",nowRemain:"+nowRemain);
                    // SP settings come from the SpInfoHandler map keyed by the spId string. With
                    // no entry, the usage tables are skipped but the call still returns true.
                    Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
                    if (spInfo != null) {
                        String day_max_send = spInfo.get("day_max_send");
                        // The day usage row is kept only for SPs with a positive day_max_send.
                        if ((day_max_send != null) && (!"".equals(day_max_send)) && (Long.valueOf(day_max_send).longValue() > 0L)) {
                            String daySendKey = obj.getString("daySendKey");
                            // JSON built by stat carries no daySendKey, so for those calls this
                            // branch does nothing.
                            if (daySendKey != null) {
                                //查询sp每天计算表中是否有记录
                                String dayCharge = checkSpMmsFeeDAO.getSpUserCharge(daySendKey);
                                // An existing row for daySendKey is updated, and otherwise a new
                                // one is inserted.
                                if (dayCharge != null) {
                                    checkSpMmsFeeDAO.updateSpUserCharge(obj, "day");
                                } else {
                                    checkSpMmsFeeDAO.insertSpUserCharge(obj, "day");
                                }
                            }
                        }
                        String month_max_send = spInfo.get("month_max_send");
                        // The month counterpart of the day check. monthSendKey is passed to
                        // getSpUserCharge exactly as read from the JSON.
                        if ((month_max_send != null) && (!"".equals(month_max_send)) && (Long.valueOf(month_max_send).longValue() > 0L)) {
                            String monthSendKey = obj.getString("monthSendKey");
                            String monthCharge = checkSpMmsFeeDAO.getSpUserCharge(monthSendKey);
                            if (monthCharge != null)
                                checkSpMmsFeeDAO.updateSpUserCharge(obj, "month");
                            else
                                checkSpMmsFeeDAO.insertSpUserCharge(obj, "month");
                        }
                    }
                }
            }
            // Also reached when spId <= 0; false is returned only after an exception or a negative
            // charge result.
            return true;
        } catch (Exception e) {
            logger.error(obj + "_" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Locks on the same per-SP object and calls CheckSpFeeDAO.updateSpChargeMms. Its result is
     * only logged, so the method returns true unless an exception occurs.
     */
    public static boolean updateSpFee(JSONObject obj) {
        try {
            long spId = obj.getLongValue("spId");
            if (spId > 0L) {
                Object lock = locks.get(String.valueOf(spId));
                if (lock == null) {
                    lock = new Object();
                    locks.put(String.valueOf(spId), lock);
                }
                synchronized (lock) {
                    CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO();
                    int result = checkFeeDao.updateSpChargeMms(obj);
                    logger.info(obj + ",result:" + result);
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(obj + "_" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Runs the same day-limit insert-or-update as updateSpCharge, without the charge update or the
     * Redis counter; it returns true unless an exception occurs.
     */
    public static boolean updateSpDayUsed(JSONObject obj) {
        try {
            long spId = obj.getLongValue("spId");
            if (spId > 0L) {
                Object lock = locks.get(String.valueOf(spId));
                if (lock == null) {
                    lock = new Object();
                    locks.put(String.valueOf(spId), lock);
                }
                synchronized (lock) {
                    CheckSpMmsFeeDAO checkSpMmsFeeDAO = new CheckSpMmsFeeDAO();
                    Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
                    if (spInfo != null) {
                        String day_max_send = spInfo.get("day_max_send");
                        if ((day_max_send != null) && (!"".equals(day_max_send)) && (Long.valueOf(day_max_send).longValue() > 0L)) {
                            String daySendKey = obj.getString("daySendKey");
                            if (daySendKey != null) {
                                //查询sp每天计算表中是否有记录
                                String dayCharge = checkSpMmsFeeDAO.getSpUserCharge(daySendKey);
                                if (dayCharge != null) {
                                    checkSpMmsFeeDAO.updateSpUserCharge(obj, "day");
                                } else {
                                    checkSpMmsFeeDAO.insertSpUserCharge(obj, "day");
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(obj + "_" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Runs the same month-limit insert-or-update as updateSpCharge, under the same per-SP lock; it
     * returns true unless an exception occurs.
     */
    public static boolean updateSpMonthUsed(JSONObject obj) {
        try {
            long spId = obj.getLongValue("spId");
            if (spId > 0L) {
                Object lock = locks.get(String.valueOf(spId));
                if (lock == null) {
                    lock = new Object();
                    locks.put(String.valueOf(spId), lock);
                }
                synchronized (lock) {
                    CheckSpMmsFeeDAO checkSpMmsFeeDAO = new CheckSpMmsFeeDAO();
                    Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
                    if (spInfo != null) {
                        String month_max_send = spInfo.get("month_max_send");
                        if ((month_max_send != null) && (!"".equals(month_max_send)) && (Long.valueOf(month_max_send).longValue() > 0L)) {
                            String monthSendKey = obj.getString("monthSendKey");
                            String monthCharge = checkSpMmsFeeDAO.getSpUserCharge(monthSendKey);
                            if (monthCharge != null)
                                checkSpMmsFeeDAO.updateSpUserCharge(obj, "month");
                            else
                                checkSpMmsFeeDAO.insertSpUserCharge(obj, "month");
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(obj + "_" + e.getMessage(), e);
        }
        return false;
    }
}
