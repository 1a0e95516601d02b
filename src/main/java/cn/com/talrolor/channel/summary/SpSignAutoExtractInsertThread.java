/*
 * Every 5 seconds, drains Redis list "sp_auto_extract_insert" and hands each message to a worker
 * pool. A worker parses the message into SmsSignAutoExtractParams and inserts it through the DAO.
 * When the insert returns 0, the params are pushed onto "sign_saes2_retry" with retryCount 1.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.bo.SmsSignAutoExtractParams;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSignAutoExtractInsertThread extends HookThread {

    private final Logger logger = LoggerFactory.getLogger(SpSignAutoExtractInsertThread.class);

    private final SpSignAutoExtractDAO spSignAutoExtractDao = new SpSignAutoExtractDAO("auto-extract-insert");

    /**
     * Pool of 20 core and 50 maximum threads with a 10-slot queue. When every thread is busy and
     * the queue is full, CallerRunsPolicy runs the task on the polling thread, which slows
     * draining until workers free up.
     */
    private final ThreadPoolExecutor insertPool = new ThreadPoolExecutor(20,
            50,
            60, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(10),
            new ThreadFactory() {

                private final AtomicInteger counter = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "auto-extract-insert-" + counter.getAndIncrement());
                }
            }, new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public void run() {
        logger.info("SpSignAutoExtractInsertThread start...");
        while (!super.stop) {
            try {
                process();
            } catch (Exception e) {
                logger.error("SpSignAutoExtractInsertThread process exception:" + e.getMessage(), e);
            }
            // 避免无数据导致的空转
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                logger.error("SpSignAutoExtractInsertThread sleep thread exception:" + e.getMessage(), e);
            }
        }
        logger.info(
                "SpSignAutoExtractInsertThread stop...");
    }

    private void process() {
        try {
            String message;
            // Pops until the first null or blank value. A popped message leaves Redis at once, so
            // only the retry push below brings it back.
            while (StringUtils.isNotBlank(message = JedisUtil.rpop("sp_auto_extract_insert"))) {
                final String finalMessage = message;
                // The future is not awaited; the polling thread only submits work.
                CompletableFuture.runAsync(() -> processInsert(finalMessage), insertPool);
            }
        } catch (Exception e) {
            logger.error("SpSignAutoExtractInsertThread process insert exception:" + e.getMessage(), e);
        }
    }

    private void processInsert(String message) {
        SmsSignAutoExtractParams params = null;
        try {
            params = JSONObject.parseObject(message, SmsSignAutoExtractParams.class);
        } catch (Exception e) {
            logger.error("SpSignAutoExtractInsertThread process insert parse message,message:" + message, e);
        }
        // A message that cannot be parsed, or parses to null, is dropped without a retry.
        if (params == null) {
            return;
        }
        long start = System.currentTimeMillis();
        final int state = spSignAutoExtractDao.insertSmsSignAutoExtractParams(params);
        // The DAO returns 0 when there is no connection, the content is blank, an exception occurs
        // or no row is affected.
        if (state == 0) {
            params.setRetryCount(1);
            final String json = JSONObject.toJSONString(params);
            try {
                Long size = JedisUtil.lpush("sign_saes2_retry", json);
                logger.info("sql not insert,put retry queue,params:" + params + "retry llen:" + size);
            } catch (Exception e) {
                logger.error("push retry queue exception:" + json + ",msg:" + e.getMessage());
            }
        } else {
            long duration = System.currentTimeMillis() - start;
            logger.info("insert auto extract result success,record:" + params + ",cost" + duration + "ms");
        }
    }
}
