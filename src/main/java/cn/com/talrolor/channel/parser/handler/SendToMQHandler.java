package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;

import org.apache.log4j.Logger;

/**
 * RocketMQ 消息发送, 全进程共用一个producer
 */
public class SendToMQHandler {
	private static Logger log = Logger.getLogger(SendToMQHandler.class);

	private static SendToMQHandler instance = null;

	private DefaultMQProducer producer;

	private SendToMQHandler() {
		try {
			// All sends in this process go out under this one producer group.
			producer = new DefaultMQProducer("ProducerGroupName_log_parser");
			producer.setNamesrvAddr(SystemMessage.getString("name_server"));
			producer.start();
			log.info("start mq producer succ");
		} catch (Exception e) {
			log.error("start mq producer fail:" + e.getMessage(), e);
		}
	}

	/**
	 * Synchronized so concurrent first calls start only one producer.
	 */
	public static synchronized SendToMQHandler getInstance() {
		if (instance == null) {
			instance = new SendToMQHandler();
		}
		return instance;
	}

	public boolean send(String body, String topic, String tags) {
		return sendMsg(body, topic, tags);
	}

	private boolean sendMsg(String body, String topic, String tags) {
		try {
			// 消费端用 new String(getBody()) 解码, 这里同用平台默认编码
			SendResult result = producer.send(new Message(topic, tags, body.getBytes()));
			// Any status other than SEND_OK, such as a flush or slave timeout, counts as failure.
			if (result != null && result.getSendStatus() == SendStatus.SEND_OK) {
				return true;
			}
			log.warn(topic + " send result:" + result + ",body:" + body);
		} catch (Exception e) {
			log.error(topic + " send error:" + e.getMessage() + ",body:" + body, e);
		}
		return false;
	}
}
