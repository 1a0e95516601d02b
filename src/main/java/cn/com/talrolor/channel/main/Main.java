package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.consumer.MsgConsumer;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

public class Main {

	public static void main(String[] args) {
		String mq_topics = SystemMessage.getString("mq_topics");
		String[] topics = mq_topics.split(",");
		MsgConsumer[] ss = new MsgConsumer[topics.length];
		DbUtil.configure();
		for (int i = 0; i < topics.length; i++) {
			MsgConsumer s = new MsgConsumer(topics[i]);
			ss[i] = s;
		}

	}

}
