/*
 * Applies blacklist changes from JSON messages to MongoDB. An "insert" opt adds a document holding
 * spid as s and mdn as m to the collection named "b" plus the type field, and "del" deletes
 * documents matching both fields. Blank or literal "null" messages are ignored, and other opt
 * values change nothing but are still logged.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.MongoDBManager;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;

import org.apache.log4j.Logger;

public class UpdateBlackPhoneParser extends LogParser {

	private static Logger logger = Logger.getLogger(UpdateBlackPhoneParser.class);

	public void parseMsg(String msg) {
		try {
			if (msg == null || "".equals(msg) || "null".equals(msg)) {
				logger.warn("process line " + msg + " spid in null");
				return;
			}

			this.processLine(msg);

		} catch (Exception e) {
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
	 * Returns 1 if parsing or the MongoDB call throws, otherwise 0; parseMsg does not look at the
	 * result.
	 */
	public int processLine(String msg) {
		int result = 0;
		try {
			if (msg != null) {
				// 根据 opt 在黑名单集合中新增或删除号码
				JSONObject json = JSONObject.parseObject(msg);
				String opt = json.getString("opt");
				if("insert".equals(opt)){
					String type = json.getString("type");
					if(!"".equals(type)){
						// A type of "1" targets the collection "b1", and insert and delete build
						// the name the same way.
						String table = "b" + type;
						DBObject obj = new BasicDBObject();
						obj.put("s", json.getString("spid"));
						obj.put("m", json.getString("mdn"));
						MongoDBManager.getInstance().insert(table, obj);
					}
				}else if("del".equals(opt)){
					String type = json.getString("type");
					if(!"".equals(type)){
						String table = "b" + type;
						DBObject obj = new BasicDBObject();
						obj.put("m", json.getString("mdn"));
						obj.put("s", json.getString("spid"));
						MongoDBManager.getInstance().delete(table, obj);
					}
				}
				logger.info("process msg:"+ msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.warn(msg + "_" + e, e);
		}
		return result;
	}

	@Override
	public void parseMsg(String msg, long diff) {
		this.parseMsg(msg);

	}
}
