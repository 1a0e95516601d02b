/*
 * Subscribes to one RocketMQ topic with a push consumer and hands each message body, as a String,
 * to a LogParser chosen by topic. The constructors store the topic and group prefix, then call
 * start. start builds the consumer, picks the parser, sizes the thread pool and registers a
 * concurrent listener. The listener measures backlog from the first message's MAX_OFFSET property
 * against its queue offset, and passes that lag to the parser when it exceeds 1000. close shuts
 * the consumer down.
 */
package cn.com.talrolor.channel.consumer;

import cn.com.talrolor.channel.parser.LogParser;
import cn.com.talrolor.channel.parser.LogParserFactory;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.util.List;

import org.apache.log4j.Logger;

public class MsgConsumer {
    private DefaultMQPushConsumer consumer;
    private static Logger log = Logger.getLogger(MsgConsumer.class);
    /**
     * Only controls the backlog warning in the listener; the choice between the parseMsg overloads
     * compares against a fixed 1000 instead.
     */
    private static int queue_diff = SystemMessage.getInteger("queue_diff", 1000);// 延迟队列差异
    private String topic;

    private LogParser logParser = null;
    /**
     * The consumer group name is this prefix plus the topic, so instances sharing both land in one
     * clustering group and split the topic's queues between them.
     */
    private String groupPrefix = "ConsumerGroupName1_";

    /**
     * Construction starts consuming at once; start logs its failures instead of throwing, so a
     * constructed object may have no running consumer.
     */
    public MsgConsumer(String topic) {
        this.topic = topic;
        this.start();
    }

    public MsgConsumer(String topic, String groupPrefix) {
        this.topic = topic;
        this.groupPrefix = groupPrefix;
        this.start();
    }

    public void start() {
        try {
            // With the default prefix and topic "sms", the group name is "ConsumerGroupName1_sms".
            consumer = new DefaultMQPushConsumer(groupPrefix + topic);
            consumer.setNamesrvAddr(SystemMessage.getString("name_server"));
            // In RocketMQ this starting point applies only when the group has no stored offset
            // yet; later runs resume from the committed position.
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);// 从第一条开始
            consumer.setInstanceName("consumer_Instance_" + topic);

            consumer.subscribe(topic, "*");
            log.info("start mq succ " + topic);
            // Only an exact "again_" prefix selects the again parser; every other prefix gets the
            // normal parser for the topic.
            if ("again_".equals(groupPrefix)) {
                logParser = LogParserFactory.getAgainLogParser(topic);
            } else {
                logParser = LogParserFactory.getLogParser(topic);
            }
            // The default of 10 gives a minimum of 5 and a maximum of 10 threads, and batches of
            // up to 10 messages. The division is integer, so a value of 1 gives a minimum of 0.
            int thread_size = SystemMessage.getInteger("thread_size", 10);
            consumer.setConsumeThreadMin(thread_size / 2); // 最小线程
            consumer.setConsumeThreadMax(thread_size); // 最大线程
            consumer.setMessageModel(MessageModel.CLUSTERING);
            consumer.setConsumeMessageBatchMaxSize(thread_size);
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                        ConsumeConcurrentlyContext context) {
                    // Lag is read from the first message only and applied to the whole batch.
                    // Example: MAX_OFFSET "5000" and queue offset 3200 give diff 1800.
                    long offset = msgs.get(0).getQueueOffset();
                    String maxOffset = msgs.get(0).getProperty("MAX_OFFSET");
                    long diff = Long.parseLong(maxOffset) - offset;
                    String firstBody = new String(msgs.get(0).getBody());
                    log.info("msg:" + firstBody);
                    if (diff > queue_diff) {
                        log.warn(topic + " queue diff is :" + diff);
                    }
                    if (msgs != null) {
                        for (int i = 0; i < msgs.size(); i++) {
                            MessageExt msg = msgs.get(i);
                            String body = new String(msg.getBody());
                            if (logParser != null) {
                                try {
                                    // With diff 1800 the two-argument parseMsg receives the lag;
                                    // at 1000 or below the one-argument form is used.
                                    if (diff > 1000) {
                                        logParser.parseMsg(body, diff);
                                    } else {
                                        logParser.parseMsg(body);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    log.error(e);
                                }
                            }

                        }

                    }
                    // CONSUME_SUCCESS marks the whole batch consumed, so a message whose parse
                    // threw is logged but not redelivered.
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            consumer.start();

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
            log.error("start activeMQ connection fail:" + e.getMessage());
        }
    }

    public void close() {

        if (consumer != null) {
            log.info("consumer start close");
            consumer.shutdown();
            log.info("consumer start end");
        }
    }
}
