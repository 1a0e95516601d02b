/*
 * Configures the database pool, then starts four alarm parsers: channel arrival, SP SMS arrival,
 * SP interface monitoring and SP balance. Each one is started and not kept, and main returns right
 * after the last start() call.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.parser.ChannelArriveAlarmParser;
import cn.com.talrolor.channel.parser.SpApiSmsMonitorAlarmParser2;
import cn.com.talrolor.channel.parser.SpRemainAlarmParser;
import cn.com.talrolor.channel.parser.SpSmsArriveAlarmParser;
import cn.com.talrolor.util.DbUtil;

public class ChannelArriveAlarmMain {

	public static void main(String[] args) {
		DbUtil.configure();
		ChannelArriveAlarmParser parser = new ChannelArriveAlarmParser();
		
		parser.start();
		// sp 到达率告警、接口监控告警、余额告警
		new SpSmsArriveAlarmParser().start();
		new SpApiSmsMonitorAlarmParser2().start();
		new SpRemainAlarmParser().start();
	}
}
