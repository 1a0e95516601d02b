/*
 * Consumes no-report log lines. Each line is parsed into a field map, and the matching pending
 * submit row is deleted by MDN, TASKID and MESSAGEID through SmsSubmitNoReportDAO. Both parseMsgs
 * and the two-argument parseMsg funnel into parseMsg, which times the work and, when processLine
 * reports failure, appends the raw line to a rotating arrive-fail file unless BUFA is "1".
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSubmitNoReportDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NoReportLogParser extends LogParser {

	private static Logger logger = Logger.getLogger(NoReportLogParser.class);

	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_noreport_path");

	/**
	 * Each parser instance has its own writer, built from the path read once into the static field
	 * above.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_noreport");


	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();

			Map obj = parse(msg);
			int result = processLine(obj, msg);
			if (result != 0) {
				long duration = System.currentTimeMillis() - begin;
				logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");

				String bufa = (String) obj.get("BUFA");
				// Lines flagged BUFA "1" are dropped on failure instead of being written to the
				// fail file.
				if ("1".equals(bufa)) {
					return;
				}

				writer.writeRecord(msg);
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				this.parseMsg(msg);
			}
		}
	}


	/**
	 * Returns 0 when at least one row was deleted and 1 when none matched or the DAO threw. A null
	 * or empty map also yields 0, so such a line is never written to the fail file.
	 */
	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsSubmitNoReportDAO dbHandler = new SmsSubmitNoReportDAO();
				String mdn = (String) record.get("MDN");
				String taskid = (String) record.get("TASKID");
				String messageid = (String) record.get("MESSAGEID");
				int b = dbHandler.deleteSubmit(mdn, taskid, messageid);
				if (b > 0) {
					result = 0;
				} else {
					result = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}


	@Override
	public void parseMsg(String msg, long diff) {
		this.parseMsg(msg);

	}
}
