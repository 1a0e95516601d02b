package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.parser.ChannelArriveAlarmParser;
import cn.com.talrolor.util.DbUtil;

public class ChannelArriveAlarmMain {

	public static void main(String[] args) {
		DbUtil.configure();
		ChannelArriveAlarmParser parser = new ChannelArriveAlarmParser();
		
		parser.start();
	}
}
