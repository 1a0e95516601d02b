package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSubmitDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SubmitInsertLogParser extends LogParser {
	
	private static Logger logger = Logger.getLogger(SubmitInsertLogParser.class);

	private static String insert_submit_fail_path = SystemMessage.getString("insert_submit_fail_path");

	private FileIntervalWriter writer = new FileIntervalWriter(insert_submit_fail_path, "submit_fail_");
	
	
	/**
	 * Lines whose SPID is null, empty or the text "null" are dropped without going to the fail
	 * file. Result 2 is also dropped. Any other failure or exception writes the line to the fail
	 * file.
	 */
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();

			Map obj = parse(msg);

			String spId = (String) obj.get("SPID");
			if (spId == null || "".equals(spId) || "null".equals(spId)) {
				logger.warn("process line " + msg + " spid in null");
				return;
			}

				int result = processLine(obj, msg);
				if (result != 0) {
					long duration = System.currentTimeMillis() - begin;
					logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
					if(result == 2){
						return;
					}
					
					writer.writeRecord(msg);
					return;
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");


		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
			writer.writeRecord(msg);
		}
	}

	/**
	 * Results are matched to msgs by index, so process must return one count per record in the
	 * same order. A count of 0 or less marks that line failed, and null fails every line. There is
	 * no SPID check here.
	 */
	public void parseMsgs(List<String> msgs) {
		try {
			long begin = System.currentTimeMillis();
			if (msgs != null) {
				List<Map> records = new ArrayList<Map>();
				for (int i = 0; i < msgs.size(); i++) {
					String msg = msgs.get(i);
					Map obj = parse(msg);
					records.add(obj);
				}
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				int[] results = submitDbHandler.process(records);
				if (results == null) {
					for (int i = 0; i < msgs.size(); i++) {
						String msg = msgs.get(i);
						long duration = System.currentTimeMillis() - begin;
						logger.info("result:null,process line " + msg + " (" + duration + "ms)");
						writer.writeRecord(msg);
					
					}
				} else {
					for (int i = 0; i < results.length; i++) {
						int result = results[i];
						if (result <= 0) {
							String msg = msgs.get(i);
							long duration = System.currentTimeMillis() - begin;
							logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
							writer.writeRecord(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			// On exception every line of the batch is written to the fail file, including any
			// already stored.
			logger.error(e.getMessage(), e);
			for (int i = 0; i < msgs.size(); i++) {
				writer.writeRecord(msgs.get(i));
			}
		}
	}


	/**
	 * Returns 0 when stored, 1 when storing fails or throws, and 2 when a BUFA "1" line fails
	 * checkRepeat. A null or empty record returns 0.
	 */
	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			if (record != null && record.size() > 0) {
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				String bufa = (String)record.get("BUFA");
				// 代表此条提交为补发 && 补发过滤检查未通过 则直接跳过这条
				boolean b ;
				if("1".equals(bufa)){
					b = submitDbHandler.checkRepeat(record);
					if(!b){
						return 2;
					}
				}
				//保存提交给数据
			    b = submitDbHandler.process(record);
				if (b) {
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
