/*
 * Turns delivery-report messages into stored receipts. parseMsg parses each message and drops
 * those without a usable SPID. A Redis counter keyed by task, number, part and message id makes
 * each report processed once within the cache window, and processLine then routes it. The route
 * depends on the SP's batch_api_sms setting, the userMongoFlag switch and the SOURCE field. Batch
 * SPs go to a batch collection, socket reports are matched to their task's sn list, and api
 * reports the socket path did not handle are stored as HTTP receipts.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsHttpApiArriveDAO;
import cn.com.talrolor.channel.dao.SmsSocketApiArriveDAO;
import cn.com.talrolor.channel.parser.handler.ReportCodeHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.UserInfoHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ApiArriveLogParser extends LogParser{
	private static Logger logger = Logger.getLogger(ApiArriveLogParser.class);
	/**
	 * FastDateFormat is thread-safe, so this one shared instance formats ARRIVE_TIME for every
	 * caller as a 14-digit timestamp.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Dedup window in minutes; the default 1440 gives a Redis expiry of 1440*60 = 86400 seconds.
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 1440);
	/**
	 * "1" selects the MongoDB paths below; any other value, including null, selects the MySQL
	 * DAOs.
	 */
	private static String userMongoFlag  = SystemMessage.getString("userMongoFlag");
	
	public ApiArriveLogParser(){
		
	}
	

	public void parseMsg(String msg) {
		try{
			Map obj = parse(msg);
			String spId = (String) obj.get("SPID");
			// Reports without an SP id, including the literal text "null", are dropped without
			// logging.
			if(spId == null || "".equals(spId) || "null".equals(spId)){
				return;
			}
			StringBuffer sb = new StringBuffer();
			// StringBuffer.append writes a null field as "null", so a report with missing parts
			// still yields a key, e.g. p_T1_null_0_M9.
			sb.append("p_").append((String)obj.get("TASKID")).append("_").append((String)obj.get("MDN")).append("_").append((String)obj.get("NUM"))
				.append("_").append((String)obj.get("MESSAGEID"));
			String msgId = sb.toString();
			//判断重复，第一次判断
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM, msgId);
			if(flag == 1){
				JedisUtil.expire(REDIS_MSGID_DATABASE_NUM, msgId, repeat_cache_time*60);//缓存1天
			}
			// A failure inside processLine does not remove the key, so a redelivered copy within
			// the window is logged as a repeat.
			if(flag<=1){
				processLine(obj);
			}else{
				//重复
				logger.info(msgId + " is repeat");
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}
	}
	
	public void parseMsgs(List<String> msgs) {
		if(msgs!=null){
			for(int i=0;i<msgs.size();i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	
	
	/**
	 * Returns 0 whenever routing completes, even if no store accepted the record. It returns 1
	 * only when an exception escapes. A null or empty record returns 0 without doing any work.
	 */
	public int processLine(Map record){
		int result = 0;
		try{
			if(record!=null&&record.size()>0){
				String source = (String)record.get("SOURCE");//api cmpp
				long begin = System.currentTimeMillis();
				boolean b = false;
				boolean b1 = false;
				//判断是否batch_api_sms
				String spId = (String) record.get("SPID");
				Map<String,String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
				// flag marks a batch-API SP. Such SPs skip the socket and HTTP branches below and
				// are written only when userMongoFlag is "1".
				boolean flag = false;
				if(spInfo != null){
					String batchApiSms = spInfo.get("batch_api_sms")==null?"":spInfo.get("batch_api_sms");
					flag = batchApiSms.equals("1");
					//批量接口的回执走mongodb
					if(flag && "1".equals(userMongoFlag)) {
						parserBatchApiSp(record);
					}
				}
				if(!flag) {
				//socket的回执
				if("1".equals(userMongoFlag)) {
					String taskId = (String) record.get("TASKID");
					DBObject obj = MongoDBManager.getInstance().getTaskSn(taskId);
					if(obj!=null){
						b1 = processSocketArrive(record,obj);
					}
				}else {
					if(UserInfoHandler.getInstance().getSpInfoMap().containsKey(spId)||"cmpp".equals(source)){
						b1 = processSocketArriveFromMysql(record);
					}
				}
				
				//http接口的回执
				if("api".equals(source) && !b1){
					if("1".equals(userMongoFlag)) {
						b = parserApiSp(record);
					}else {
						SmsHttpApiArriveDAO dao = new SmsHttpApiArriveDAO();
						b = dao.process(record);
					}
				}
				}
				long duration = System.currentTimeMillis()-begin;
				logger.info("cmpp:"+b1+",http:"+b+","+record+" ("+duration+"ms)");
			}
		}catch(Exception e){
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: "+e);
		}
		return result;
	}
	
	
	
	
	/**
	 * cmpp回执相关代码
	 * @param record
	 * @param obj 
	 * @return
	 */
	public static boolean processSocketArrive(Map record,DBObject obj){
		// Builds a report JSON from the receipt plus the task's MongoDB row (sn, otype, callmdn)
		// and passes it to MongoDBManager.sendReport. Returns false when the row or its sn is
		// missing, or on any exception.
		try{
			String taskId = (String) record.get("TASKID");
			if(logger.isDebugEnabled()){
				logger.debug(taskId+",task sn:"+obj);
			}
			if(obj==null)return false;
			String sn_strs = (String) obj.get("sn");
			String otype = (String) obj.get("otype");
			if(sn_strs == null){
				return false;
			}
			JSONObject json = new JSONObject();
			String accessNumber = (String) obj.get("callmdn");//取任务库中的拓展码
			String mdn = (String) record.get("MDN");
			String spId = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			json.put("extendNo", accessNumber);
			json.put("mdn", mdn);
			json.put("spId", spId);
			json.put("result", result);
			json.put("desc", desc);
			json.put("type", otype==null?"":otype);
			// sn holds one id per message part, and NUM picks the part. E.g. sn "a,b,c" with NUM
			// "1" gives "b", NUM "5" falls back to "a", and a single id is used whatever NUM is.
			// When there are several ids, a non-numeric or negative NUM throws and the method
			// returns false.
			String[] sn_str = sn_strs.split(",");
			String sn = "";
			if(sn_str.length>1){
				String num_str = (String) record.get("NUM");
				int num = 0;
				if(num_str != null && !"".equals(num_str)){
					num = Integer.valueOf(num_str);
				}
				if(num<sn_str.length){
					sn = sn_str[num];
				}else{
					sn = sn_str[0];
				}
			}else{
				sn = sn_str[0];
			}
			json.put("sn", sn);
			logger.info("insert mongo:"+json);
			
				MongoDBManager.getInstance().sendReport(json);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.warn("process line error: "+e);
			return false;
		}
	}
	//http接口回执
		public static boolean parserApiSp(Map record){
			try{
				String taskId = (String) record.get("TASKID");
				String accessNumber = (String)record.get("CALLMDN");
				String mdn = (String) record.get("MDN");
				String spId = (String) record.get("SPID");
				String result = (String) record.get("RESULT");
				String desc = (String) record.get("DESC");
				String sn = (String) record.get("SN");
				String sizes = (String) record.get("SIZES");
				if(sn == null) sn = "";
				long begin = System.currentTimeMillis();
				if(taskId != null && !"".equals(taskId)){
					DBObject obj = new BasicDBObject();
					obj.put("TASKID", taskId);
					obj.put("SPID", spId);
					obj.put("CALLMDN", accessNumber);
					obj.put("MDN", mdn);
					// A result of "0" keeps code 0 and forces DESC to DELIVRD. Otherwise the code
					// is rebuilt from DESC: first ReportCodeHandler's template map, then the fixed
					// status words and the MK:/MI: prefixes, and 4 for anything else. E.g. DESC
					// "MK:0012" that is not in the map gives 1, and a null DESC gives 4.
					if("0".equals(result)){
						obj.put("DESC", "DELIVRD");
					}else{
						//返回的result是经过mapping的
						if(desc != null && ReportCodeHandler.getTemplate_map().containsKey(desc)){
							result = ReportCodeHandler.getTemplate_map().get(desc);
						}else if("UNDELIV".equals(desc)){
							result = "1";//未送达
						}else if("REJECTD".equals(desc)){
							result = "3";//拒绝
						}else if("EXPIRED".equals(desc)){
							result = "2";//超时
						}else if(desc!=null&&desc.startsWith("MK:")){
							result = "1";//未送达
						}else if(desc!=null&&desc.startsWith("MI:")){
							result = "2";//超时
						}else{
							result = "4";//其他状态
						}
						obj.put("DESC", desc);
					}
					obj.put("RESULT", result);
					obj.put("SN", sn);
					obj.put("SIZES", sizes);
					obj.put("STAT", "0");//默认未处理
					obj.put("ARRIVE_TIME", sdf.format(new Date()));
					MongoDBManager.getInstance().insert("api_sms_arrive", obj);
					long duration = System.currentTimeMillis()-begin;
					logger.info(obj+" ("+duration+"ms)");
					return true;
				}else{
					logger.info("api sp report null");
				}
			}catch(Exception e){
				e.printStackTrace();
				logger.warn("process line error: "+e);
			}
			return false;
		}
		
		
		//以下为mysql数据库处理代码--------------------
		public static boolean processSocketArriveFromMysql(Map record){
			try{
				String taskId = (String) record.get("TASKID");
				SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
				Map<String,String> obj = dao.getReportsFromMysql(taskId);
				logger.info("task sn:"+obj);
				if(obj==null)return false;
				String sn_strs = obj.get("sn");
				String otype =obj.get("otype");
				String callmdn = obj.get("callmdn");
				if(sn_strs == null){
					return false;
				}
				JSONObject json = new JSONObject();
				String accessNumber = (String) record.get("CALLMDN");;
				String mdn = (String) record.get("MDN");
				String spId = (String) record.get("SPID");
				String result = (String) record.get("RESULT");
				String desc = (String) record.get("DESC");
				// The task's stored callmdn wins; the receipt's CALLMDN is used only when that
				// value is null or empty.
				if(callmdn != null && !"".equals(callmdn)){
					json.put("extendNo", callmdn);
				}else{
					json.put("extendNo", accessNumber);
				}
				json.put("mdn", mdn);
				json.put("spId", spId);
				json.put("result", result);
				json.put("desc", desc);
				json.put("type", otype==null?"":otype);
				// Same part selection as processSocketArrive: NUM indexes the comma-separated sn
				// list, with the first id as the fallback.
				String[] sn_str = sn_strs.split(",");
				String sn = "";
				if(sn_str.length>1){
					String num_str = (String) record.get("NUM");
					int num = 0;
					if(num_str != null && !"".equals(num_str)){
						num = Integer.valueOf(num_str);
					}
					if(num<sn_str.length){
						sn = sn_str[num];
					}else{
						sn = sn_str[0];
					}
				}else{
					sn = sn_str[0];
				}
				json.put("sn", sn);
				logger.info("insert mysql:"+json);
				insertSocketReport(json);
				return true;
			}catch(Exception e){
				e.printStackTrace();
				logger.warn("process line error: "+e);
				return false;
			}
		}
		/**
		 * Writes one MySQL row per comma-separated id in sn and stores the report's DESC as STAT.
		 * When called from processSocketArriveFromMysql, sn is already a single split element, so
		 * one row is written. A null sn writes nothing.
		 */
		public static void insertSocketReport(JSONObject json){
			//sn多条时切割入库
			String callmdn = json.getString("extendNo");
			String mdn = json.getString("mdn");
			String sn = json.getString("sn");
			String spId = json.getString("spId");
			String type = json.getString("type");
			String result = json.getString("result");
			String desc = json.getString("desc");
			if(sn != null){
				String[] sns = sn.split(",");
				for(int i=0;i<sns.length;i++){
					Map<String,String> report_json = new HashMap<String, String>();
					String sub_sn = sns[i];
					report_json.put("STAT", desc);
					report_json.put("SN", sub_sn);
					report_json.put("RESULT", result);
					report_json.put("CALLMDN", callmdn);
					report_json.put("MDN", mdn);
					report_json.put("SPID", spId);
					report_json.put("TYPE", type);
					report_json.put("ARRIVE_TIME", sdf.format(new Date()));
					SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
					// A failing row is printed and skipped so the remaining ids are still written;
					// processSocketArriveFromMysql still returns true.
					try {
						dao.process(report_json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * The diff argument is ignored.
		 */
		@Override
		public void parseMsg(String msg, long diff) {
			parseMsg(msg);
		}
		
		
		
		//批量接口的回执走mongodb
		public static boolean parserBatchApiSp(Map record){
			// Same as parserApiSp, including the result-code mapping, but it stores into
			// batch_api_sms_arrive. It is reached for SPs whose batch_api_sms is "1".
			try{
				String taskId = (String) record.get("TASKID");
				String accessNumber = (String)record.get("CALLMDN");
				String mdn = (String) record.get("MDN");
				String spId = (String) record.get("SPID");
				String result = (String) record.get("RESULT");
				String desc = (String) record.get("DESC");
				String sn = (String) record.get("SN");
				String sizes = (String) record.get("SIZES");
				if(sn == null) sn = "";
				long begin = System.currentTimeMillis();
				if(taskId != null && !"".equals(taskId)){
					DBObject obj = new BasicDBObject();
					obj.put("TASKID", taskId);
					obj.put("SPID", spId);
					obj.put("CALLMDN", accessNumber);
					obj.put("MDN", mdn);
					if("0".equals(result)){
						obj.put("DESC", "DELIVRD");
					}else{
						//返回的result是经过mapping的
						if(desc != null && ReportCodeHandler.getTemplate_map().containsKey(desc)){
							result = ReportCodeHandler.getTemplate_map().get(desc);
						}else if("UNDELIV".equals(desc)){
							result = "1";//未送达
						}else if("REJECTD".equals(desc)){
							result = "3";//拒绝
						}else if("EXPIRED".equals(desc)){
							result = "2";//超时
						}else if(desc!=null&&desc.startsWith("MK:")){
							result = "1";//未送达
						}else if(desc!=null&&desc.startsWith("MI:")){
							result = "2";//超时
						}else{
							result = "4";//其他状态
						}
						obj.put("DESC", desc);
					}
					obj.put("RESULT", result);
					obj.put("SN", sn);
					obj.put("SIZES", sizes);
					obj.put("STAT", "0");//默认未处理
					obj.put("ARRIVE_TIME", sdf.format(new Date()));
					MongoDBManager.getInstance().insert("batch_api_sms_arrive", obj);
					long duration = System.currentTimeMillis()-begin;
					logger.info(obj+" ("+duration+"ms)");
					return true;
				}else{
					logger.info("api sp report null");
				}
			}catch(Exception e){
				e.printStackTrace();
				logger.warn("process line error: "+e);
			}
			return false;
		}
	
}
