package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 错误码文件处理
 * 文件: ${sync_file_path}/report_code/report_code_file, 每行 回执描述=结果码 (1未送达 2超时 3拒绝 4其他)
 * 按等号切分(不用Properties, 描述中可能带冒号, 如 MK:0001)
 */
public class ReportCodeHandler {
	private static Logger log = Logger.getLogger(ReportCodeHandler.class);

	private static String parsePattern = "([^=\t]+)=([^\t]*)";

	private static String report_code_file = SystemMessage.getString("sync_file_path") + File.separator
			+ "report_code" + File.separator + "report_code_file";

	/**
	 * key：回执描述/错误码，value：结果码
	 */
	private static Map<String, String> template_map = new ConcurrentHashMap<String, String>();

	/**
	 * Reloads the whole file. If the file is missing or reading fails, the previous map stays in
	 * use.
	 */
	public void process() {
		LineNumberReader read = null;
		try {
			File file = new File(report_code_file);
			if (!file.exists()) {
				log.info("report_code_file no exists:" + report_code_file);
				return;
			}
			Map<String, String> map = new ConcurrentHashMap<String, String>();
			read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			String line = null;
			while ((line = read.readLine()) != null) {
				// find() runs repeatedly, so one line may hold several tab-separated pairs. A
				// value may contain '=', e.g. "a=b=c" gives key "a" and value "b=c".
				Matcher m = Pattern.compile(parsePattern).matcher(line);
				while (m.find()) {
					// A repeated description keeps the value from the later line.
					map.put(m.group(1).trim(), m.group(2).trim());
				}
			}
			// Swapped in only after the full read, so readers never see a half-filled map. An
			// empty file yields an empty map.
			template_map = map;
			log.info("report code size:" + map.size());
		} catch (Exception e) {
			log.error("process exception:" + e.getMessage(), e);
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Map<String, String> getTemplate_map() {
		return template_map;
	}
}
