/*
 * Standalone statistics process. It configures the database, gives the price, SP, user and
 * system-config handlers one pass on the main thread and then starts their threads, then starts
 * the summary, fee, deduct and audit workers. A shutdown hook asks the user handler and every
 * worker started afterwards to stop, through close() or, for the resend handler,
 * setRunning(false). It then waits only for the sign, province and SP summary threads to report
 * down. The price, SP info and config-refresh threads are not told to stop by the hook.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.parser.handler.ChannelBackCodeHandler;
import cn.com.talrolor.channel.parser.handler.DeductTaskReSendHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.UserInfoHandler;
import cn.com.talrolor.channel.summary.AimProvinceSummaryThread;
import cn.com.talrolor.channel.summary.AimSpSummaryThread;
import cn.com.talrolor.channel.summary.AuditApiTaskThread;
import cn.com.talrolor.channel.summary.CmppReplySyncThread;
import cn.com.talrolor.channel.summary.InterSmsDelaySummaryThread;
import cn.com.talrolor.channel.summary.InterSpSummaryThread;
import cn.com.talrolor.channel.summary.MmsProvinceSummaryThread;
import cn.com.talrolor.channel.summary.MmsSpSummaryThread;
import cn.com.talrolor.channel.summary.MmsTemSummaryThread;
import cn.com.talrolor.channel.summary.NullMobileCheckSummaryThread;
import cn.com.talrolor.channel.summary.SmsApiSendTaskSummaryThread;
import cn.com.talrolor.channel.summary.SmsChannelPriceThread;
import cn.com.talrolor.channel.summary.SmsChannelSummaryThread;
import cn.com.talrolor.channel.summary.SmsCitySummaryThread;
import cn.com.talrolor.channel.summary.SmsCountrySummaryThread;
import cn.com.talrolor.channel.summary.SmsDelaySummaryThread;
import cn.com.talrolor.channel.summary.SmsErrcodeSummaryThread;
import cn.com.talrolor.channel.summary.SmsPhonePoolSummaryThread;
import cn.com.talrolor.channel.summary.SmsProvinceSummaryThread;
import cn.com.talrolor.channel.summary.SmsSendTaskSummaryThread;
import cn.com.talrolor.channel.summary.SmsSignSummaryThread;
import cn.com.talrolor.channel.summary.SmsSpDaySummaryThread;
import cn.com.talrolor.channel.summary.SmsSpDelaySummaryThread;
import cn.com.talrolor.channel.summary.SmsSpSummaryThread;
import cn.com.talrolor.channel.summary.SpDeductFeeThread;
import cn.com.talrolor.channel.summary.SpMmsReturnFeeThread;
import cn.com.talrolor.channel.summary.SpReturnFeeThread;
import cn.com.talrolor.channel.summary.SpSignAutoExtractSummaryThread;
import cn.com.talrolor.channel.summary.UpdateDeductTaskThread;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import org.apache.log4j.Logger;

/**
 * 程 序名:通道数据统计单机版
 * 功 能： 启动各统计入库线程及常驻信息线程
 */
public class RedisMain {

	private static Integer UPDATE_SUBMIT_INTERVALTIME = SystemMessage
			.getInteger("update_submit_intervaltime", 30);

	private static String userMongoFlag = SystemMessage
			.getString("userMongoFlag");

	private static Logger log = Logger.getLogger(RedisMain.class);

	public static void main(String[] args) {

		log.info("===============RedisMain start");
		// Runs before any handler or worker is created, so the pool is set up before the first
		// process() call below.
		DbUtil.configure();
		
		SmsChannelPriceThread smsChannelPriceThread = SmsChannelPriceThread
				.getInstance();
		// The first price pass runs on the main thread before the thread is started.
		smsChannelPriceThread.process();
		smsChannelPriceThread.start();

		// 用户信息及SP信息常驻线程,避免每次获取信息时连接数据库
		SpInfoHandler spHandler = SpInfoHandler.getInstance();
		// The SP and user handlers both get a synchronous first pass; only the user handler is
		// later closed by the shutdown hook.
		spHandler.process();
		spHandler.start();
		UserInfoHandler userHandler = UserInfoHandler.getInstance();
		userHandler.process();
		userHandler.start();

		SystemConfigRefreshUtil systemConfigRefreshUtil = SystemConfigRefreshUtil
				.getInstance();
		// Config refresh follows the same order: one pass on the main thread, then start(). The
		// hook does not close it.
		systemConfigRefreshUtil.process();
		systemConfigRefreshUtil.start();

		// 签名、省份、城市入库线程 录入通道数据统计表
		SmsSignSummaryThread smsSignSummaryThread = new SmsSignSummaryThread();
		// The sign, province and SP summary threads started here are the only three that the
		// shutdown hook waits for.
		smsSignSummaryThread.start();
		SmsProvinceSummaryThread smsProvinceSummaryThread = new SmsProvinceSummaryThread();
		smsProvinceSummaryThread.start();
		SmsCitySummaryThread smsCitySummaryThread = new SmsCitySummaryThread();
		// From here on, main only constructs and starts workers; it passes them no arguments or
		// shared objects, except the audit status codes at the end.
		smsCitySummaryThread.start();

		// sp 短彩数据入库线程
		SmsSpSummaryThread smsSpSummaryThread = new SmsSpSummaryThread();
		smsSpSummaryThread.start();
		// The handler is installed after start(), so it covers exceptions thrown from then on. It
		// only logs the thread name and stack trace and does not restart the thread.
		smsSpSummaryThread.setUncaughtExceptionHandler((t, e) -> log.error("thread has uncaught exception,thread name:" + t.getName(), e));

		AimSpSummaryThread aimSpSummaryThread = new AimSpSummaryThread();
		aimSpSummaryThread.start();
		SmsSpDaySummaryThread smsSpDaySummaryThread = new SmsSpDaySummaryThread();
		smsSpDaySummaryThread.start();
		SmsSpDelaySummaryThread smsSpDelaySummaryThread = new SmsSpDelaySummaryThread();
		smsSpDelaySummaryThread.start();
		AimProvinceSummaryThread aimProvinceSummaryThread = new AimProvinceSummaryThread();
		aimProvinceSummaryThread.start();
		InterSpSummaryThread interSpSummaryThread = new InterSpSummaryThread();
		interSpSummaryThread.start();
		SmsCountrySummaryThread smsCountrySummaryThread = new SmsCountrySummaryThread();
		smsCountrySummaryThread.start();

		MmsSpSummaryThread mmsSpSummaryThread = new MmsSpSummaryThread();
		mmsSpSummaryThread.start();
		MmsProvinceSummaryThread mmsProvinceSummaryThread = new MmsProvinceSummaryThread();
		mmsProvinceSummaryThread.start();

		NullMobileCheckSummaryThread nullMobileCheckSummaryThread = new NullMobileCheckSummaryThread();
		nullMobileCheckSummaryThread.start();

		// 空号检测历史内容号码统计处理
		SmsPhonePoolSummaryThread smsPhonePoolSummaryThread = new SmsPhonePoolSummaryThread();
		smsPhonePoolSummaryThread.start();

		InterSmsDelaySummaryThread interSmsDelaySummaryThread = new InterSmsDelaySummaryThread();
		interSmsDelaySummaryThread.start();

		SmsChannelSummaryThread smsChannelSummaryThread = new SmsChannelSummaryThread();
		// Like most workers here, it is kept in a local only so the shutdown hook can call close()
		// on it.
		smsChannelSummaryThread.start();

		SmsDelaySummaryThread smsDelaySummaryThread = new SmsDelaySummaryThread();
		smsDelaySummaryThread.start();
		SmsErrcodeSummaryThread smsErrcodeSummaryThread = new SmsErrcodeSummaryThread();
		smsErrcodeSummaryThread.start();
		//cmpp 回执信息同步
		CmppReplySyncThread cmppReplySyncThread = new CmppReplySyncThread();
		cmppReplySyncThread.start();

		//写入模板数据统计信息表的操作
		MmsTemSummaryThread mmsTemSummaryThread = new MmsTemSummaryThread();
		mmsTemSummaryThread.start();

		//通道侧返回错误码处理
		ChannelBackCodeHandler channelBackCodeHandler = ChannelBackCodeHandler.getInstance();
		// This singleton is started without a prior process() call, unlike the SP and user
		// handlers.
		channelBackCodeHandler.start();

		//监控签名文件夹是否有相应签名文件，且自动问请求报备Thread
		SpSignAutoExtractSummaryThread spSignAutoExtractSummaryThread = new SpSignAutoExtractSummaryThread();
		spSignAutoExtractSummaryThread.start();

		// 发送任务成功失败数统计(web_ts_、ts_)
		SmsSendTaskSummaryThread smsSendTaskSummaryThread = new SmsSendTaskSummaryThread();
		// The two send-task counters run as separate threads and are closed separately in the
		// hook.
		smsSendTaskSummaryThread.start();
		SmsApiSendTaskSummaryThread smsApiSendTaskSummaryThread = new SmsApiSendTaskSummaryThread();
		smsApiSendTaskSummaryThread.start();

		// sp 返还、扣费线程
		SpReturnFeeThread spReturnFeeThread = new SpReturnFeeThread();
		// The three fee threads are independent instances, each closed on its own by the hook.
		spReturnFeeThread.start();
		SpMmsReturnFeeThread spMmsReturnFeeThread = new SpMmsReturnFeeThread();
		spMmsReturnFeeThread.start();
		SpDeductFeeThread spDeductFeeThread = new SpDeductFeeThread();
		spDeductFeeThread.start();

		// 扣量记录回填及补发
		UpdateDeductTaskThread updateDeductTaskThread = new UpdateDeductTaskThread();
		updateDeductTaskThread.start();
		DeductTaskReSendHandler deductTaskReSendHandler = new DeductTaskReSendHandler();
		// This handler has no close() call in the hook; it is stopped through setRunning(false)
		// instead.
		deductTaskReSendHandler.start();

		// 接口任务审核通过(2)、驳回(3)处理
		AuditApiTaskThread auditPassThread = new AuditApiTaskThread(2);
		// Two instances of the same class run concurrently, each constructed with its own status
		// code.
		auditPassThread.start();
		AuditApiTaskThread auditRejectThread = new AuditApiTaskThread(3);
		auditRejectThread.start();

		// The JVM runs this hook when shutdown begins, for example on SIGTERM or System.exit. It
		// can capture the locals above because none of them is reassigned.
		Runtime.getRuntime().addShutdownHook(new Thread() { // 关闭钩子
					@Override
					public void run() {
						log.info("clean channel-log-parser work.");
						// Every close() call is made before any waiting, so all workers begin
						// winding down together instead of one after another.
						smsSpSummaryThread.close();
						smsProvinceSummaryThread.close();
						smsSignSummaryThread.close();
						smsCitySummaryThread.close();
						smsSpDelaySummaryThread.close();
						interSpSummaryThread.close();
						smsCountrySummaryThread.close();
						mmsTemSummaryThread.close();
						channelBackCodeHandler.close();
						mmsSpSummaryThread.close();
						cmppReplySyncThread.close();
						userHandler.close();
						smsErrcodeSummaryThread.close();
						smsDelaySummaryThread.close();
						smsChannelSummaryThread.close();
						mmsProvinceSummaryThread.close();
						smsPhonePoolSummaryThread.close();
						nullMobileCheckSummaryThread.close();
						interSmsDelaySummaryThread.close();
						smsSpDaySummaryThread.close();
						aimSpSummaryThread.close();
						aimProvinceSummaryThread.close();
						spSignAutoExtractSummaryThread.close();
						smsSendTaskSummaryThread.close();
						smsApiSendTaskSummaryThread.close();
						spReturnFeeThread.close();
						spMmsReturnFeeThread.close();
						spDeductFeeThread.close();
						updateDeductTaskThread.close();
						deductTaskReSendHandler.setRunning(false);
						auditPassThread.close();
						auditRejectThread.close();
						// Logs the starting down state of the three awaited threads before
						// polling.
						log.info("smsSignSummaryThread:"
								+ smsSignSummaryThread.isDown()
								+ ",smsProvinceSummaryThread:"
								+ smsProvinceSummaryThread.isDown()
								+ ",smsSpSummaryThread:"
								+ smsSpSummaryThread.isDown());
						// There is no time limit: the loop repeats every 2 seconds until all three
						// threads report isDown() true, and shutdown does not proceed past this
						// hook until then.
						while (!smsSignSummaryThread.isDown()
								|| !smsProvinceSummaryThread.isDown()
								|| !smsSpSummaryThread.isDown()) {
							try {
								Thread.sleep(2000L);
								log.info("smsSignSummaryThread:"
										+ smsSignSummaryThread.isDown()
										+ ",smsProvinceSummaryThread:"
										+ smsProvinceSummaryThread.isDown()
										+ ",smsSpSummaryThread:"
										+ smsSpSummaryThread.isDown());
							} catch (InterruptedException e) {
								// An interrupt only prints the stack trace; the loop keeps
								// polling.
								e.printStackTrace();
							}
						}
						log.info("clean channel-log-parser work.end");
					}
				});
	}
}
