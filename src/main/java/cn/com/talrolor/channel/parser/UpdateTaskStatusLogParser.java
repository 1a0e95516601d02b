/*
 * Treats each message as a task id and passes it to SmsSendTaskDAO.updateTaskStatus, logging the
 * boolean result. parseMsgs and the two-argument parseMsg both lead to parseMsg, which filters out
 * unusable ids before processLine runs the update.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSendTaskDAO;

import java.util.List;

import org.apache.log4j.Logger;

public class UpdateTaskStatusLogParser extends LogParser {

	private static Logger logger = Logger
			.getLogger(UpdateTaskStatusLogParser.class);

	@Override
	public void parseMsg(String msg) {
		try {
			String taskId = msg;
			// Null, empty and the literal text "null" are skipped with a warning and never reach
			// the DAO.
			if ( taskId != null && !"".equals(taskId)
					&& !"null".equals(taskId)) {
				processLine(taskId);
			} else {
				logger.warn("process line " + msg + " spid in null");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs != null){
			for(int i = 0 ;i<msgs.size();i++){
				String msg = msgs.get(i);
				// 解析每条报文
				parseMsg(msg);
			}
		}
	}


	/**
	 * Returns 0 when the update runs, whatever its boolean result, and 1 when it throws. parseMsg
	 * discards this code.
	 */
	public int processLine(String taskId){
		int result = 0;
		try {
			if(taskId != null){
				 SmsSendTaskDAO smsSendTaskDAO = new SmsSendTaskDAO();
				 boolean b = smsSendTaskDAO.updateTaskStatus(taskId);
				 logger.info("process taskId:"+taskId+":"+b);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn(taskId + "_" + e, e);
		}
		return result;
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
}
