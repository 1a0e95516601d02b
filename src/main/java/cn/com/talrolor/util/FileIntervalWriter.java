package cn.com.talrolor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 按时间间隔滚动的记录文件: dir/prefix + 时间(datePattern) + suffix, 每条记录一行
 * 每次写入都追加后关闭, 文件名随时间变化即滚动; 写同一文件的多个实例共用一把锁
 */
public class FileIntervalWriter {
	private static Logger log = Logger.getLogger(FileIntervalWriter.class);

	// 默认按小时滚动
	private static final String DEFAULT_SUFFIX = ".log";
	private static final String DEFAULT_DATE_PATTERN = "yyyyMMddHH";

	// 同一 dir/prefix/suffix 的文件共用一把锁
	private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

	private final String dir;
	private final String prefix;
	private final String suffix;
	private final DateTimeFormatter formatter;
	private final Object lock;

	public FileIntervalWriter(String dir, String prefix) {
		this(dir, prefix, DEFAULT_SUFFIX, DEFAULT_DATE_PATTERN);
	}

	public FileIntervalWriter(String dir, String prefix, String suffix, String datePattern) {
		this.dir = dir;
		this.prefix = prefix;
		this.suffix = suffix;
		this.formatter = DateTimeFormatter.ofPattern(datePattern);
		// String.valueOf lets a null dir through here; writeRecord then refuses it. Writers with
		// the same dir, prefix and suffix share one lock.
		this.lock = locks.computeIfAbsent(new File(String.valueOf(dir), prefix).getAbsolutePath() + "|" + suffix,
				k -> new Object());
	}

	public void writeRecord(String line) {
		if (dir == null) {
			log.error("file dir not configured, prefix:" + prefix + ", record lost:" + line);
			return;
		}
		// The name is recomputed on every write. With the default pattern it is prefix + 10 digits
		// + ".log", so a new file starts each hour.
		File file = new File(dir, prefix + formatter.format(LocalDateTime.now()) + suffix);
		String path = file.getAbsolutePath();
		// The shared lock keeps lines from writers of the same file from interleaving within this
		// process.
		synchronized (lock) {
			// Runs on every write, so a deleted directory is recreated.
			file.getParentFile().mkdirs();
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
				w.write(line + "\n");
			} catch (Exception e) {
				log.error("write record to " + path + " error, record:" + line, e);
			}
		}
	}
}
