/*
 * Configures the database pool, MongoDB and the number-segment lookup, then prepares the
 * error-code, SP, user and channel access-number handlers and the arrival alarm parser, and only
 * after all of that creates one consumer per configured topic. Nothing is created after the
 * consumers, so every handler has had its first pass on the main thread before any message source
 * exists.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.consumer.MsgConsumer;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.parser.ChannelArriveAlarmParser;
import cn.com.talrolor.channel.parser.handler.ChannelAccessNumHandler;
import cn.com.talrolor.channel.parser.handler.ReportCodeHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.UserInfoHandler;
import cn.com.talrolor.channel.parser.handler.WordChannelAccessNumHandler;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

public class ApiReportMain {

	public static void main(String[] args) {

		String mq_topics = SystemMessage.getString("mq_topics");
		// mq_topics is a comma-separated list; for example "a,b" yields two topics and so two
		// consumers.
		String[] topics = mq_topics.split(",");
		DbUtil.configure();
		MongoDBManager.getInstance();
		MdnProvinceUtil.init();
		// 用户信息及SP信息常驻线程,避免每次获取信息时连接数据库
		SpInfoHandler spHandler = SpInfoHandler.getInstance();
		//错误码文件处理
		ReportCodeHandler codeHandler = new ReportCodeHandler();
		// The error-code handler gets a single process() pass and, unlike the SP and user handlers
		// below, no thread of its own.
		codeHandler.process();
		// process() runs on the main thread before start(), so one pass finishes before the
		// handler's own thread begins.
		spHandler.process();
		spHandler.start();
		UserInfoHandler userHandler = UserInfoHandler.getInstance();
		userHandler.process();
		userHandler.start();
		ChannelAccessNumHandler.getInstance().process();
		WordChannelAccessNumHandler.getInstance().process();
		new ChannelArriveAlarmParser().init();

		// One slot per topic, but only the rocket branch fills a slot; Redis consumers are created
		// without being stored, so their slots stay null.
		MsgConsumer[] ss = new MsgConsumer[topics.length];
		for (int i = 0; i < topics.length; i++) {
			// mq_type is read on every iteration, and any value other than exactly "rocket",
			// including a missing key, selects the Redis consumer.
			if (!"rocket".equals(SystemMessage.getString("mq_type"))) {
				new RedisMqConsumer(topics[i]);
				continue;
			}
			ss[i] = new MsgConsumer(topics[i]);
		}
	}

}
