/*
 * Drains a Redis list named after the topic with a fixed set of worker threads, each popping
 * entries from the tail and passing them to the topic's LogParser. The topics sms_report,
 * platform_arrive and sms_submit take their worker count from report_thread_size instead of
 * thread_size. Workers loop until their inherited stop flag is set, pausing 500 ms whenever the
 * list is empty or an error occurs, and set down on exit. close calls close on each worker.
 */
package cn.com.talrolor.channel.consumer;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.LogParser;
import cn.com.talrolor.channel.parser.LogParserFactory;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import org.apache.log4j.Logger;

public class RedisMqConsumer {
    private static Logger log = Logger.getLogger(RedisMqConsumer.class);
    public static int thread_size = SystemMessage.getInteger(
            "thread_size", 20);

    public static int batch_size = SystemMessage.getInteger(
            "batch_size", 5);

    private LogParser logParser = null;
    private String topic;
    private PoolWorker[] poolWorkers;

    public RedisMqConsumer(String topic) {
        this.topic = topic;
        logParser = LogParserFactory.getLogParser(topic);
        // The local copy shadows the static so report topics can override the count without
        // changing it for other consumers.
        int thread_size = RedisMqConsumer.thread_size;
        if ("sms_report".equals(topic) || "platform_arrive".equals(topic) || "sms_submit".equals(topic)) {
            thread_size = SystemMessage.getInteger(
                    "report_thread_size", 20);
        }
        poolWorkers = new PoolWorker[thread_size];
        for (int i = 0; i < thread_size; i++) {
            poolWorkers[i] = new PoolWorker();
            poolWorkers[i].start();
        }

    }

    public class PoolWorker extends HookThread {
        @Override
        public void run() {
            log.info(topic + " start");
            while (!stop) {
                try {
                    // List length is read from database index 0, the same index used by rpop
                    // below.
                    Long len = JedisUtil.llen(0, topic);
                    // stop is checked before every pop, so a stopping worker finishes only the
                    // message it already holds.
                    while (!stop && len > 0) {
                        long startTime = System.currentTimeMillis();
                        // Several workers pop the same list, so another worker may take the last
                        // entry after llen; a null result is then skipped.
                        String msgs = JedisUtil.rpop(0, topic);
                        long fetchTime = System.currentTimeMillis() - startTime;
                        if (msgs != null) {
                            logParser.parseMsg(msgs);
                            // Elapsed time after the fetch. Example: 2 ms fetch and 15 ms total
                            // gives d=2, d1=13.
                            long parseTime = System.currentTimeMillis() - startTime - fetchTime;
                            log.info(topic + "," + msgs + ",d=" + fetchTime + ",d1=" + parseTime
                                    + ",len=" + len);
                        }
                        len = JedisUtil.llen(0, topic);
                    }
                } catch (Exception e) {
                    // An exception from parsing leaves the inner loop; the worker then sleeps and
                    // polls again instead of dying.
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            log.info("RedisMqConsumer  is stop");
            // Set only after the loop ends, so it signals the thread has left its work loop.
            down = true;
        }
    }

    public void close() {

        if (poolWorkers != null && poolWorkers.length > 0) {
            for (int i = 0; i < poolWorkers.length; i++) {
                PoolWorker poolWorker = poolWorkers[i];
                poolWorker.close();
            }
        }
    }
}
