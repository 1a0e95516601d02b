/*
 * Turns per-interval counters held in Redis into database work items. A main loop reads the
 * timestamp hash sign_saes2_flag and merges the counter hashes of every interval that has closed.
 * Each merged key is parsed into a SmsSignAutoExtractParams and pushed as JSON onto an insert or
 * an update Redis list, and that interval's Redis data is deleted only after all parsing tasks
 * finish. Separate insert and update threads drain those lists. Failed writes come back through
 * the sign_saes2_retry list, which restat replays against the DAO up to a retry limit before
 * writing the record to a fail file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.bo.SmsSignAutoExtractParams;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SpSignAutoExtractConstant;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSignAutoExtractSummaryThread extends HookThread {

    private final Logger logger = LoggerFactory.getLogger(SpSignAutoExtractSummaryThread.class);

    /**
     * Length of one summary interval in seconds, 60 by default. It is both the sleep between
     * passes and the step used to decide whether a timestamp's interval has closed.
     */
    private static final Integer REDIS_SIGN_SUMMARY_INTERVAL = SystemMessage
            .getInteger("redis.sign.summary.interval", 60);

    private final String failFileFolder = SystemMessage.getString("fail_path",
            "/data/flume/fail") + File.separator + "SpSignAutoExtractSummary";

    /**
     * Receives records whose retries are exhausted in restat, under the SpSignAutoExtractSummary
     * subfolder of the configured fail path.
     */
    private final FileIntervalWriter failWriter = new FileIntervalWriter(failFileFolder,
            "SpSignAutoExtractSummary_fail_");

    /**
     * Maximum number of timestamps merged in one stat() pass; the rest are left for the next round
     * of the inner loop in startStateRun.
     */
    private final Integer mapBatchSize = SystemMessage.getInteger("sign_auto_extract_map_size", 20);

    private static final int processorCount = Runtime.getRuntime().availableProcessors();

    private final SpSignAutoExtractDAO spSignAutoExtractDao = new SpSignAutoExtractDAO("auto-extract-summary");

    /**
     * Runs the per-key parsing tasks of stat(). The queue holds 10 and CallerRunsPolicy is set, so
     * once all processorCount*2 threads are busy and the queue is full, the stat thread runs the
     * task itself, which slows submission instead of rejecting work.
     */
    private final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(processorCount,
            processorCount * 2, 60, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(10),
            new ThreadFactory() {

                private final AtomicInteger counter = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "auto-extract-summary-" + counter.getAndIncrement());
                }
            }, new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public void run() {
        // Starts four independent loops and returns at once; each loop checks the inherited stop
        // flag, so all of them end once it is set.
        Thread SpSignAutoExtractSummaryMainThread = new Thread(this::startStateRun);
        SpSignAutoExtractSummaryMainThread.setName("SpSignAutoExtractSummaryMain");
        SpSignAutoExtractSummaryMainThread.start();

        Thread SpSignAutoExtractSummaryRetryThread = new Thread(this::startRetryRun);
        SpSignAutoExtractSummaryRetryThread.setName("SpSignAutoExtractSummaryRetry");
        SpSignAutoExtractSummaryRetryThread.start();

        SpSignAutoExtractInsertThread spSignAutoExtractInsertThread =
                new SpSignAutoExtractInsertThread();
        spSignAutoExtractInsertThread.setName("SpSignAutoExtractSummaryInsert");
        spSignAutoExtractInsertThread.start();

        SpSignAutoExtractUpdateThread spSignAutoExtractUpdateThread =
                new SpSignAutoExtractUpdateThread();
        spSignAutoExtractUpdateThread.setName("SpSignAutoExtractSummaryUpdate");
        spSignAutoExtractUpdateThread.start();
    }

    private void startStateRun() {
        logger.info("SpSignAutoExtractSummaryThread stat summary start...");
        while (!stop) {
            try {
                // Repeats stat() while it reports timestamps left beyond the batch size, so a
                // large backlog is drained in consecutive batches before the thread sleeps.
                while (stat() > 0) {
                }
                // 执行入库Retry队列统计
                restat();
            } catch (Exception e) {
                logger.error(
                        "SpSignAutoExtractSummaryThread stat summary exception:" + e.getMessage(),
                        e);
            }
            try {
                Thread.sleep(REDIS_SIGN_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                logger.error("SpSignAutoExtractSummaryThread state summary thread exception:" + e.getMessage(), e);
            }
        }
        logger.info("SpSignAutoExtractSummaryThread stat summary stop...");
    }

    /**
     * Second caller of restat, so the retry list is also replayed on its own schedule. restat is
     * synchronized, so this loop and startStateRun never replay the list at the same time.
     */
    private void startRetryRun() {
        logger.info("SpSignAutoExtractSummaryThread start...");
        while (!stop) {
            try {
                // 执行入库Retry队列统计
                restat();
            } catch (Exception e) {
                logger.error("SpProvinceSignSummaryThread stat exception:" + e.getMessage(), e);
            }
            try {
                Thread.sleep(REDIS_SIGN_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                logger.error("SpProvinceSignSummaryThread thread exception:" + e.getMessage(), e);
            }
        }
        logger.info("SpSignAutoExtractSummaryThread  is stop");
    }

    /**
     * Returns how many timestamps were left beyond this batch; it returns 0 when all fit, when the
     * hash is empty or when an exception occurred. Example with mapBatchSize 20 and 35 timestamps:
     * 20 are taken and 15 is returned.
     */
    private int stat() {
        try {
            String key = "sign_saes2_flag";
            Map<String, String> pnowMap = JedisUtil.hgetAll(key);
            if (MapUtils.isEmpty(pnowMap)) {
                return 0;
            }
            int mapSize = pnowMap.size();
            logger.info(key + ",map size:" + mapSize);
            Map<String, String> readyPnowMap = new HashMap<>();
            int lessValue;
            if (mapSize > mapBatchSize) {
                // 超过临界值，拆分
                logger.info("timestamp map size:" + mapSize + "is over batch map size:" + mapBatchSize
                        + ",get a part data");
                // Takes the first mapBatchSize entries in the hash map's iteration order; which
                // timestamps those are is not defined.
                int currentIndex = 0;
                for (Map.Entry<String, String> entry : pnowMap.entrySet()) {
                    currentIndex++;
                    if (currentIndex > mapBatchSize) {
                        break;
                    }
                    readyPnowMap.put(entry.getKey(), entry.getValue());
                }
                lessValue = mapSize - mapBatchSize;
            } else {
                // 未超过临界值，全部统计
                logger.info("timestamp map size:" + mapSize + "is less than batch map size:" + mapBatchSize
                        + ",get all data");
                readyPnowMap.putAll(pnowMap);
                lessValue = 0;
            }
            // 扫描到时间时间戳，并返回处理
            List<String> pnowList = new ArrayList<>();
            Map<String, String> summaryRecord = new HashMap<>();
            for (Map.Entry<String, String> pnowEntry : readyPnowMap.entrySet()) {
                String pnow = pnowEntry.getKey();// 时间
                try {
                    // 校验pnow合法性
                    Long.valueOf(pnow);
                } catch (NumberFormatException e) {
                    logger.error("key:" + pnow + ",value invalid, delete");
                    JedisUtil.hdel(key, pnow);
                    continue;
                }
                // Current epoch second rounded down to a multiple of the interval. With interval
                // 60 and now at 125, pnow_1 is 120. Timestamp 60 is processed because 120-60=60,
                // while 120 is skipped because the difference is 0 and its interval may still be
                // receiving counts.
                long pnow_1 = System.currentTimeMillis() / 1000 / REDIS_SIGN_SUMMARY_INTERVAL
                        * REDIS_SIGN_SUMMARY_INTERVAL;
                if (pnow_1 - Integer.parseInt(pnow) < REDIS_SIGN_SUMMARY_INTERVAL) {
                    logger.info("now:" + pnow_1 + ",pnow" + pnow
                            + ",duration less:" + REDIS_SIGN_SUMMARY_INTERVAL);
                    continue;
                }
                // Each closed timestamp owns a hash sign_saes2_<pnow> that maps a composite key to
                // a count.
                String field = "sign_saes2_" + pnow;
                Map<String, String> spSum_map = JedisUtil.hgetAll(field);
                if (MapUtils.isNotEmpty(spSum_map)) {
                    logger.info(field + ",get all Sp auto extract map size:" + spSum_map.size());
                    for (Map.Entry<String, String> fieldEntry : spSum_map.entrySet()) {
                        String mapKey = fieldEntry.getKey();
                        String mapValue = fieldEntry.getValue();
                        // The same key in several intervals is summed as a long, so values 3 and 4
                        // give 7. A non-numeric value throws and ends the whole pass in the outer
                        // catch, leaving all Redis data in place.
                        if (!summaryRecord.containsKey(mapKey)) {
                            summaryRecord.put(mapKey, mapValue);
                        } else {
                            String lastValue = summaryRecord.get(mapKey);
                            long nv = Long.parseLong(lastValue) + Long.parseLong(mapValue);
                            summaryRecord.put(mapKey, String.valueOf(nv));
                        }
                    }
                }
                // The timestamp is queued for deletion even when its counter hash was empty.
                pnowList.add(pnow);
            }
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (Map.Entry<String, String> summaryEntry : summaryRecord.entrySet()) {
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    String k = summaryEntry.getKey();
                    String v = summaryEntry.getValue();
                    logger.info("sp sign auto extract key:" + k + ",value:" + v);
                    String[] ss = k.split("_");
                    // Keys need at least six underscore-separated parts to be parsed; shorter keys
                    // are only logged.
                    if (ss.length >= 6) {
                        parseAndIntoDataBase(ss, v, k);
                    } else {
                        logger.error("sp sign auto extract key:" + k + " invalid");
                    }
                }, threadPoolExecutor);
                futures.add(future);
            }
            // Waits for every parsing task before deleting anything, so counter hashes and
            // timestamps are removed only after their keys were handled. parseAndIntoDataBase
            // catches its own exceptions, so a bad key does not stop the deletes.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            for (String pnow : pnowList) {
                logger.info("delete:" + pnow);
                String field = "sign_saes2_" + pnow;
                // Deletes the counter hash first and then the timestamp field, for every timestamp
                // kept in this pass.
                JedisUtil.del(field);// 清除记录
                JedisUtil.hdel(key, pnow);// 清除时间戳
            }
            return lessValue;
        } catch (Exception e) {
            logger.error("stat data exception:" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Maps the key parts type_spId_sign_channelId_statTime_typeValue, with an optional seventh
     * mode part, onto a params object. The result is pushed as JSON to the insert list for mode 0
     * and to the update list otherwise. The count v must be numeric or the key is skipped through
     * the catch.
     */
    private void parseAndIntoDataBase(String[] ss, String v, String k) {
        try {
            long start = System.currentTimeMillis();
            // 入库
            String statType = ss[0]; // key的第一个信息||type 0:P 1: D 2:DP
            String type;
            // The statistic letter maps to a stored type: P is 0, D is 1 and DP is 2. Any other
            // prefix drops the key without a log.
            if ("D".equals(statType)) {
                type = "1";
            } else if ("P".equals(statType)) {
                type = "0";
            } else if ("DP".equals(statType)) {
                type = "2";
            } else {
                return;
            }
            String spId = ss[1]; // spId
            String sign = ss[2]; // sign
            String channelId = ss[3]; // 通道id
            String statTime = ss[4]; // 统计时间
            String typeValue = ss[5]; // 类型值
            // Re-formats the date part from the source pattern to the target pattern. A value that
            // does not parse throws and is caught below, so the key is skipped.
            String newStatTime =
                    SpSignAutoExtractConstant.TARGET_DATE_TIME_FORMATTER.format(
                            LocalDate.parse(statTime,
                                    SpSignAutoExtractConstant.SOURCE_DATE_TIME_FORMATTER));
            SmsSignAutoExtractParams params = new SmsSignAutoExtractParams();
            params.setSpId(spId);
            params.setSign(sign);
            params.setChannelId(channelId);
            params.setStatTime(newStatTime);
            params.setValue(Long.parseLong(v));
            // 统计类型
            params.setType(type);
            params.setTypeValue(typeValue);
            params.setRedisKey(k);
            String dbMode;
            // A seventh part carries a mode decided earlier, so the repeat lookup is skipped.
            if (ss.length >= 7) {
                // 已查询是否重复
                dbMode = ss[6];
            } else {
                // No existing record means insert (mode 0), and an existing one means update (mode
                // 1). The mode is appended to the key stored in params, giving the seven-part form
                // this method accepts.
                Long recordId = this.spSignAutoExtractDao.checkRepeat(params);
                if (recordId == null) {
                    // 新增
                    k = k + "_0";
                    dbMode = "0";
                } else {
                    // 更新
                    k = k + "_1";
                    dbMode = "1";
                }
            }
            params.setRedisKey(k); // 更新redisKey
            params.setMode(dbMode);
            String message = JSONObject.toJSONString(params);
            // Any mode other than 0, including an unexpected seventh part, goes to the update
            // list.
            if ("0".equals(dbMode)) {
                // 新增
                Long len = JedisUtil.lpush("sp_auto_extract_insert", message);
                long duration = System.currentTimeMillis() - start;
                logger.info("redis key:" + k + ",lpush queue:"
                        + "sp_auto_extract_insert" + " => redis len:" + len
                        + ",message:" + message
                        + ",cost:" + duration + "ms");
            } else {
                // 更新
                Long len = JedisUtil.lpush("sp_auto_extract_update", message);
                long duration = System.currentTimeMillis() - start;
                logger.info("redis key:" + k + ",lpush queue:"
                        + "sp_auto_extract_update" + " => redis len:" + len
                        + ",message:" + message
                        + ",cost:" + duration + "ms");
            }
        } catch (Exception e) {
            logger.error(k + ",parseAndIntoDataBase error:" + e.getMessage(), e);
        }
    }

    /**
     * Replays the retry list once per call. It pops from the right only as many entries as the
     * list held at the start, while re-queued entries go on the left, so each entry is attempted
     * at most once per call.
     */
    private synchronized void restat() {
        try {
            Long len = JedisUtil.llen("sign_saes2_retry");
            if (len == null || len == 0L) {
                return;
            }
            logger.info("retry queue size:" + len);
            for (int i = 0; i < len; i++) {
                String json = JedisUtil.rpop("sign_saes2_retry");
                // Any exception here, such as malformed JSON, ends the whole replay in the catch
                // below, and entries not yet popped stay on the list.
                SmsSignAutoExtractParams params = JSONObject.parseObject(json, SmsSignAutoExtractParams.class);
                String mode = params.getMode();
                int state;
                // Mode 0 retries an insert and anything else retries an update; a state of 0
                // counts as a failure.
                if ("0".equals(mode)) {
                    state = this.spSignAutoExtractDao.insertSmsSignAutoExtractParams(params);
                } else {
                    state = this.spSignAutoExtractDao.updateSmsSignAutoExtractParams(params);
                }
                if (state == 0) {
                    Integer retryCount = params.getRetryCount();
                    // An entry without a count is treated as count 0.
                    if (retryCount == null) {
                        retryCount = 0;
                    }
                    // 重试次数小于等于5进行累加
                    if (retryCount <= 5) {
                        params.setRetryCount(retryCount + 1);
                        JedisUtil.lpush("sign_saes2_retry", JSONObject.toJSONString(params));
                        logger.info("record:" + json + " retry count:" + retryCount + ", add times,push queue");
                    } else {
                        logger.warn("record:" + json + " retry count:" + retryCount + " reach max retry count,delete");
                        failWriter.writeRecord(JSONObject.toJSONString(params));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("restat exception:" + e.getMessage(), e);
        }
    }
}
