package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.SnowflakeIdWorker;
import cn.com.talrolor.util.SystemMessage;

/**
 * 入库主键ID生成(雪花算法)
 */
public class SequenceHandler {

	/**
	 * Both ids must be 0-31, else class initialisation fails; both default to 0.
	 */
	private static SnowflakeIdWorker idWorker = SnowflakeIdWorker.getInstance(SystemMessage.getInteger("workerId", 0),
			SystemMessage.getInteger("datacenterId", 0));

	public static String nextId() {
		return String.valueOf(idWorker.nextId());
	}
}
