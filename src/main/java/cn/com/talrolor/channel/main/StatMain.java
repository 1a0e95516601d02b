/*
 * Billing statistics run: configures the database, runs the channel-count and report-count jobs in
 * sequence on the main thread, then always shuts down the Proxool and Jedis pools in finally, even
 * when a job throws.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.summary.StatSpChannelNumJob;
import cn.com.talrolor.channel.summary.StatSpGetReportNumJob;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;

import org.logicalcobwebs.proxool.ProxoolFacade;

/**
 * 程 序名:计费统计main
 */
public class StatMain {

	public static void main(String[] args) {
		try{
			DbUtil.configure();
			StatSpChannelNumJob job1 = new StatSpChannelNumJob();
			job1.stat();
			StatSpGetReportNumJob job2 = new StatSpGetReportNumJob();
			job2.stat();
		}finally{
			ProxoolFacade.shutdown();
			JedisUtil.closePool();
		}
	}
}
