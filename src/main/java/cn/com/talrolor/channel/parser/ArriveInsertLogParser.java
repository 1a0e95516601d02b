/*
 * Stores channel delivery receipts after deduplicating them in Redis under c_-prefixed keys.
 * parseMsg checks the SP id, the repeat counter and the age of SENDTIME. Reports inside the window
 * go to processLine, or to processLineToMongoDb for SPs of sp_type "3" when hl_mongodbflag is "1";
 * stored ones then feed ArriveLogParser's summaries. Older reports go to a timeout store. A failed
 * message is appended to the arrive_fail_ file and its Redis key is deleted, so a later copy is
 * not treated as a repeat.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsArriveDAO;
import cn.com.talrolor.channel.dao.SmsArriveTimeOutDAO;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * 短信投递日志解析 类
 */
public class ArriveInsertLogParser extends LogParser {
	private static Logger logger = Logger.getLogger(ArriveInsertLogParser.class);
	private static String insert_arrive_fail_path = SystemMessage.getString("insert_arrive_fail_path");
	/**
	 * Receives raw messages whose storage failed; writer1 receives reports rejected for a missing
	 * SPID.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(insert_arrive_fail_path,"arrive_fail_");
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 1440);
	private static String arrive_timeout_path = SystemMessage.getString("arrive_timeout_path");//回执超时记录日志目录
	private FileIntervalWriter writer1 = new FileIntervalWriter(arrive_timeout_path,"arrive_timeout_");
	private static String userMongoFlag  = SystemMessage.getString("userMongoFlag");
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private static String  mq_type  = SystemMessage.getString("mq_type");
	private static String hl_mongodbflag=SystemMessage.getString("hl_mongodbflag","0");

	public ArriveInsertLogParser(){
	}

	@Override
	public void parseMsg(String msg) {
		String msgId = null;
		try{
			long begin = System.currentTimeMillis();
			Map obj = parse(msg);
			String spId = (String) obj.get("SPID");
			
			if(spId == null || "".equals(spId) || "null".equals(spId)){
				//无效回执记录日志
				writer1.writeRecord(msg);
				return;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("c_").append((String)obj.get("TASKID")).append("_").append((String)obj.get("MDN")).append("_")
			.append((String)obj.get("NUM")).append("_").append((String)obj.get("MESSAGEID"));
			msgId = sb.toString();
			//判断重复
			Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM, msgId);
			// Every hit refreshes the expiry, so repeated copies keep the key alive. The c_ prefix
			// keeps these keys apart from ApiArriveLogParser's p_ keys in the same Redis database.
			JedisUtil.expire(REDIS_MSGID_DATABASE_NUM, msgId, repeat_cache_time*60);//缓存1天
			
			if(flag<=1){
				//超过有效期系统时间-回执时间>24小时
				String sendtime = (String) obj.get("SENDTIME");
				long now = System.currentTimeMillis();
				long lsendtime = 0l;
				// SENDTIME is read as epoch milliseconds first, then as yyyy-MM-dd HH:mm:ss or
				// yyyyMMddHHmmss. If neither format fits, the exception reaches the outer catch
				// and the message is recorded as failed.
				try{
					lsendtime = Long.valueOf(sendtime);
				}catch(NumberFormatException e){
					logger.error(msg+"_"+e.getMessage(),e);		
					String[] parsePatterns = new String[2];
					parsePatterns[0]="yyyy-MM-dd HH:mm:ss";
					parsePatterns[1]="yyyyMMddHHmmss";
					Date d = DateUtils.parseDate(sendtime, parsePatterns );
					lsendtime = d.getTime();
				}
				// The age is measured in milliseconds. With the default 1440 minutes the limit is
				// 1440*60*1000 = 86,400,000 ms, so a report sent more than 24 hours ago takes the
				// timeout branch.
				if(sendtime!=null&&now-lsendtime<repeat_cache_time*60*1000){
					Map<String,String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					boolean ismongo=false;
					if(spInfo!=null){
						String sp_type = spInfo.get("sp_type");
						if("3".equals(sp_type)&&"1".equals(hl_mongodbflag)){
							//该类型sp的回执入库mongodb
							ismongo=true;
						}
					}
					int result=0;
					if(ismongo){
						result = processLineToMongoDb(obj,msg);	
					}else{
						result = processLine(obj,msg);	 
					}
					
					//数据入库失败，1 表示失败 2表示重复
					if(result!=0){
						long duration = System.currentTimeMillis()-begin;
						logger.info("result:"+result+",process line " + msg+" ("+duration+"ms)");
						if(result == 2)
							return;
						//移除msgId 
						JedisUtil.del(REDIS_MSGID_DATABASE_NUM, new String[]{msgId});
						writer.writeRecord(msg);
					}else{
						// The summaries run only after a successful store, so failed or repeated
						// reports are not counted.
						ArriveLogParser.smsSendTaskSummary(obj);//mysql分表日志通道报表处理
						ArriveLogParser.smsSpChannelSummary(obj);
						ArriveLogParser.smsSpChannelDelay(obj);
						ArriveLogParser.smsSpSignSummary(obj);
					}
				}else{
					  int result=0;
					  if("1".equals(userMongoFlag)){
						  //超时
						  obj.put("f", "1");//回执超时标记
						  result = processLineTimeoutMongoDB(obj);
					  }else{
					  //超时
					  result = processLineTimeout(obj);
					}
					  if(result!=0){
						  JedisUtil.del(REDIS_MSGID_DATABASE_NUM, new String[]{msgId});
						  writer.writeRecord(msg);
					  }
				}
			}else{
				//重复
				logger.info(msgId + " is repeat");
			}
		}catch(Exception e){
			// Any exception, including an unparseable SENDTIME, records the message as failed and
			// frees its key if the key was already built.
			logger.error(msg+"_"+e.getMessage(),e);
			writer.writeRecord(msg);
			if(msgId != null){
				JedisUtil.del(REDIS_MSGID_DATABASE_NUM, new String[]{msgId});
			}
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs!=null){
			for(int i=0;i<msgs.size();i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	/**
	 * Returns 0 when stored and 1 when the DAO rejects the record or anything throws. It returns 2
	 * when a resend (BUFA "1") fails checkRepeat. A null or empty record returns 0.
	 */
	public int processLine(Map record,String msg){
		int result = 0;
		try{
			if(record!=null&&record.size()>0){
				SmsArriveDAO arriveDbHandler = new SmsArriveDAO();
				String bufa = (String) record.get("BUFA");
				//补发记录需先通过checkRepeat检查才入库
				if(!"1".equals(bufa)||arriveDbHandler.checkRepeat(record)){
					//短信归属,根据mdn判断
					String mdn = (String) record.get("MDN");
					// OTYPE and PROVINCE are derived from MDN only when absent. The province
					// lookup uses the first seven characters, so a null or shorter MDN throws and
					// the method returns 1.
					if (!record.containsKey("OTYPE")) {//传下来的时候没有
						int otype = mdnRegexUtil.isValid(mdn);
						record.put("OTYPE", String.valueOf(otype));
					}
					//短信归属地省份
					if(!record.containsKey("PROVINCE")){
						String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
						record.put("PROVINCE", province);
					}
					//短信签名归属
					if(record.containsKey("CONTENT")){
						String content = (String)record.get("CONTENT");
						// SIGN is filled from CONTENT only when it is absent and the content is
						// non-empty.
						if(!record.containsKey("SIGN")&&content!=null&&!"".equals(content)){
							String sign = ReplaceSignUtil.getContainsSign(content);//取短信内容里包含的签名
							record.put("SIGN", sign);
						}
					}
					//尝试插入
					boolean b1 = arriveDbHandler.process(record);
					//数据入库失败，1 表示失败 2表示重复
					if(b1){
						result = 0;
					}else{
						result = 1;
					}
				}else{
					result = 2;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = 1;
			logger.error("process line error: "+e.getMessage(),e);
		}
		return result;
	}
	
	
	
	/**
	 * 回执信息入库mongodb
	 * @param record
	 * @param msg
	 * @return
	 */
	public int processLineToMongoDb(Map record,String msg){
		int result = 0;
		try{
			if(record!=null&&record.size()>0){
				SmsArriveDAO arriveDbHandler = new SmsArriveDAO();
				String mdn  = (String) record.get("MDN");
				String spId  = (String) record.get("SPID");
				String channelid  = (String) record.get("CHANNELID");
				String callmdn  = (String) record.get("CALLMDN");
				String msgId  = (String) record.get("MESSAGEID");
				String taskId  = (String) record.get("TASKID");
				String num  = (String) record.get("NUM");
				String arriveTime  = (String) record.get("ARRIVE_TIME");
				String r_result  = (String) record.get("RESULT");
				String desc  = (String) record.get("DESC");
				// The ten fields go to SmsArriveDAO.updateSubmit. The method returns 0 on true and
				// 1 on false or an exception; msg is used only for logging.
				boolean b = arriveDbHandler.updateSubmit(taskId, spId, mdn, num, r_result, arriveTime, channelid, callmdn, msgId, desc);
				if(b){
					result = 0;
				}else{
					result = 1;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = 1;
			logger.warn(msg+"_"+e, e);
		}
		return result;
	}
	
	/**
	 * 回执超时处理
	 * @param record
	 * @return
	 */
	public int processLineTimeoutMongoDB(Map record){
		int result = 0;
		try{
			if(record!=null&&record.size()>0){
				DBObject obj = new BasicDBObject();
				// Every record field, including the f flag set by parseMsg, becomes a field of the
				// inserted document.
				obj.putAll(record);
				MongoDBManager.getInstance().insert("sms_arrive_timeout", obj);
			}
		}catch(Exception e){
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: "+e);
		}
		return result;
	}
	
	/**
	 * Returns 0 when SmsArriveTimeOutDAO accepts the record or the record is null or empty, and 1
	 * when it is rejected or throws.
	 */
	public int processLineTimeout(Map record){
		int result = 0;
		try{
			if(record!=null&&record.size()>0){
				SmsArriveTimeOutDAO arriveDbHandler = new SmsArriveTimeOutDAO();
				//尝试插入记录
				boolean b = arriveDbHandler.process(record);
				//数据入库失败返回1
				if(b){
					result = 0;
				}else{
					result = 1;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = 1;
			logger.warn("process line error: "+e);
		}
		return result;
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
}
