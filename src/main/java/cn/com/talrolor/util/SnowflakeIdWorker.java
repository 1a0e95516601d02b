package cn.com.talrolor.util;

/**
 * 雪花算法 id: 41 位时间戳(毫秒) + 5 位数据中心 + 5 位机器 + 12 位序列
 */
public class SnowflakeIdWorker {

	private static final long EPOCH = 1577836800000L; // 2020-01-01 00:00:00 UTC
	private static final long WORKER_ID_BITS = 5L;
	private static final long DATACENTER_ID_BITS = 5L;
	private static final long SEQUENCE_BITS = 12L;
	/**
	 * ~(-1L << 5) = 31, the top value for both worker and datacenter ids.
	 */
	private static final long MAX_ID = ~(-1L << WORKER_ID_BITS);
	/**
	 * 4095, so up to 4096 ids per millisecond.
	 */
	private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

	private static SnowflakeIdWorker instance;

	private final long workerId;
	private final long datacenterId;
	private long sequence = 0L;
	private long lastTimestamp = -1L;

	private SnowflakeIdWorker(long workerId, long datacenterId) {
		if (workerId < 0 || workerId > MAX_ID || datacenterId < 0 || datacenterId > MAX_ID) {
			throw new IllegalArgumentException("workerId/datacenterId must be 0-" + MAX_ID);
		}
		this.workerId = workerId;
		this.datacenterId = datacenterId;
	}

	public static synchronized SnowflakeIdWorker getInstance(long workerId, long datacenterId) {
		if (instance == null) {
			instance = new SnowflakeIdWorker(workerId, datacenterId);
		}
		return instance;
	}

	public synchronized long nextId() {
		long timestamp = System.currentTimeMillis();
		// Throws rather than risk repeating ids when the clock goes back.
		if (timestamp < lastTimestamp) {
			throw new RuntimeException("clock moved backwards, refusing to generate id for " + (lastTimestamp - timestamp) + "ms");
		}
		if (timestamp == lastTimestamp) {
			sequence = (sequence + 1) & SEQUENCE_MASK;
			if (sequence == 0) {
				// 本毫秒序列用完, 等下一毫秒
				while (timestamp <= lastTimestamp) {
					timestamp = System.currentTimeMillis();
				}
			}
		} else {
			sequence = 0L;
		}
		lastTimestamp = timestamp;
		// Time shifts by 22, datacenter by 17 and worker by 12. E.g. datacenter 1, worker 2 and
		// sequence 3 add 131072 + 8192 + 3.
		return ((timestamp - EPOCH) << (DATACENTER_ID_BITS + WORKER_ID_BITS + SEQUENCE_BITS))
				| (datacenterId << (WORKER_ID_BITS + SEQUENCE_BITS))
				| (workerId << SEQUENCE_BITS)
				| sequence;
	}
}
