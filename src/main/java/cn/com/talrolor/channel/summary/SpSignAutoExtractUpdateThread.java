/*
 * Drains the Redis list sp_auto_extract_update every 5 seconds and applies each JSON message as a
 * database update on a worker pool. Messages come from the summary thread's parseAndIntoDataBase.
 * An update that reports state 0 is pushed to sign_saes2_retry with retry count 1, where the
 * summary thread's restat retries it.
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

public class SpSignAutoExtractUpdateThread extends HookThread {

    private final Logger logger = LoggerFactory.getLogger(SpSignAutoExtractUpdateThread.class);

    private final SpSignAutoExtractDAO spSignAutoExtractDao =
            new SpSignAutoExtractDAO("auto-extract-update");

    /**
     * Uses 20 to 50 workers and a queue of 10. Under CallerRunsPolicy the polling thread runs an
     * update itself once the queue is full, which slows how fast the list is drained.
     */
    private final ThreadPoolExecutor updatePool = new ThreadPoolExecutor(20,
            50, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<>(10),
            new ThreadFactory() {

                private final AtomicInteger counter = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "auto-extract-update-" + counter.getAndIncrement());
                }
            }, new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public void run() {
        logger.info("SpSignAutoExtractUpdateThread start...");
        while (!stop) {
            try {
                process();
            } catch (Exception e) {
                logger.error("SpSignAutoExtractUpdateThread process exception:" + e.getMessage(), e);
            }
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                logger.error("SpSignAutoExtractUpdateThread sleep thread exception:" + e.getMessage(), e);
            }
        }
        logger.info("SpSignAutoExtractUpdateThread stop...");
    }

    private void process() {
        try {
            String message = JedisUtil.rpop("sp_auto_extract_update");
            // Pops until the list gives a blank value. Tasks are not awaited, so updates from one
            // drain may still be running when the next sleep starts.
            while (StringUtils.isNotBlank(message)) {
                String finalMessage = message;
                // Copied into finalMessage because message is reassigned and a lambda can only
                // capture effectively final locals.
                CompletableFuture.runAsync(() -> processUpdate(finalMessage), updatePool);
                message = JedisUtil.rpop("sp_auto_extract_update");
            }
        } catch (Exception e) {
            logger.error("SpSignAutoExtractInsertThread process insert exception:" + e.getMessage(), e);
        }
    }

    private void processUpdate(String message) {
        SmsSignAutoExtractParams params = null;
        try {
            // A message that does not parse is logged and dropped; it is not sent to the retry
            // list.
            params = JSONObject.parseObject(message, SmsSignAutoExtractParams.class);
        } catch (Exception e) {
            logger.error(
                    "SpSignAutoExtractInsertThread process insert parse message,message:" + message,
                    e);
        }
        if (params == null) {
            return;
        }
        long start = System.currentTimeMillis();
        int state = spSignAutoExtractDao.updateSmsSignAutoExtractParams(params);
        if (state == 0) {
            // The count is set to 1 here whatever the message carried.
            params.setRetryCount(1);
            String json = JSONObject.toJSONString(params);
            // If pushing to the retry list fails, the update is only logged and not kept anywhere.
            try {
                Long size = JedisUtil.lpush("sign_saes2_retry", json);
                logger.info("sql not update,put retry queue,params:" + params + "retry llen:" + size);
            } catch (Exception e) {
                logger.error("push retry queue exception:" + json + ",msg:" + e.getMessage());
            }
        } else {
            long duration = System.currentTimeMillis() - start;
            logger.info("update auto extract result success,record:" + params + ",cost"
                    + duration + "ms");
        }
    }
}
