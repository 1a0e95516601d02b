/*
 * Configures the database pool, loads the number-segment lookup and the SP, user and channel
 * access-number handlers, and initialises the arrival alarm parser. After that it creates one
 * message consumer per comma-separated topic. The consumer type depends on mq_type.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.consumer.MsgConsumer;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.parser.ChannelArriveAlarmParser;
import cn.com.talrolor.channel.parser.handler.ChannelAccessNumHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.UserInfoHandler;
import cn.com.talrolor.channel.parser.handler.WordChannelAccessNumHandler;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.SystemMessage;

public class Main {

	public static void main(String[] args) {
		String mq_topics = SystemMessage.getString("mq_topics");
		String[] topics = mq_topics.split(",");
		// Sized to the topic count, for example three slots for "a,b,c", but only the rocket
		// branch stores its consumer here.
		MsgConsumer[] ss = new MsgConsumer[topics.length];
		DbUtil.configure();
		// 解析用到的号段、SP/用户信息、通道接入号及通道告警配置
		MdnProvinceUtil.init();
		// process() completes one pass on the main thread before start() launches the handler's
		// thread; the user handler below follows the same order.
		SpInfoHandler spHandler = SpInfoHandler.getInstance();
		spHandler.process();
		spHandler.start();
		UserInfoHandler userHandler = UserInfoHandler.getInstance();
		userHandler.process();
		userHandler.start();
		ChannelAccessNumHandler.getInstance().process();
		WordChannelAccessNumHandler.getInstance().process();
		new ChannelArriveAlarmParser().init();
		for (int i = 0; i < topics.length; i++) {
			// Any mq_type other than exactly "rocket", including null, creates a Redis consumer
			// that is not stored.
			if (!"rocket".equals(SystemMessage.getString("mq_type"))) {
				new RedisMqConsumer(topics[i]);
				continue;
			}
			ss[i] = new MsgConsumer(topics[i]);
		}

	}

}
