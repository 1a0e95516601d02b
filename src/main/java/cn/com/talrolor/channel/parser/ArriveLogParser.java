/*
 * Processes arrive log lines: each line is parsed into a map and then takes one of three routes.
 * Lines flagged for deduction go as a JSON summary onto a Redis list. Lines accepted by the resend
 * check only bump a channel alarm counter. All other lines are forwarded raw to RocketMQ or a
 * Redis list, and failures are appended to a file. The static summary methods count results into
 * time-bucketed Redis hashes and expiring alarm counters, reading the SP info map and the channel
 * alarm config map held by ChannelArriveAlarmParser; the transport is fixed at class load by the
 * mq_type setting.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsArriveTimeOutDAO;
import cn.com.talrolor.channel.parser.handler.ReturnCodeReSendHandler;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ArriveLogParser extends LogParser {
	private static Logger logger = Logger.getLogger(ArriveLogParser.class);
	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	
	/**
	 * Failed lines are written raw through this writer under arrive_fail_path with the prefix
	 * arrive_fail_, one writer per parser object.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(arrive_fail_path,"arrive_fail_");
	/**
	 * Width in seconds of the time buckets used by the summary and delay hashes; 30 when the
	 * setting is absent.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Only set when mq_type is rocket, and putQ reaches it only on that same branch, so other
	 * modes never touch it.
	 */
	private static SendToMQHandler sendToMQHandler = null;
	private static String mq_type = SystemMessage.getString("mq_type");
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private static String updateApiTaskFlag = SystemMessage.getString("updateApiTaskFlag");
	/**
	 * Shared parser that receives the raw line a second time for api, mmsapi and cmpp sources, on
	 * both transports.
	 */
	private static ApiArriveLogParser apiArriveLogParser = new ApiArriveLogParser();
	/**
	 * Minute-precision pattern for channel alarm keys; it yields twelve digits, year through
	 * minute.
	 */
	private static FastDateFormat fst1 = FastDateFormat.getInstance("yyyyMMddHHmm");
	/**
	 * Bucket width for the sign summary hash, 60 seconds by default.
	 */
	private static Integer REDIS_SIGN_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.sign.summary.interval", 60);

	static{
		if("rocket".equals(mq_type)){
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	@Override
	public void parseMsg(String msg){
		try{
			// d1, d2 and d3 are all measured from begin, so each one includes the steps before it.
			long begin = System.currentTimeMillis();
			Map obj = parse(msg);
			long d1 = System.currentTimeMillis() - begin;
			String again_send = (String) obj.get("AGAIN_SEND");
			// Deduction lines stop here: their fields go as JSON to the deduct_sms_record list,
			// and the line is neither queued nor written to the failure file.
			if(again_send != null && "deduct".equals(again_send)){
				JSONObject json = new JSONObject();
				json.put("TYPE", "arrive");
				json.put("SPID", (String)obj.get("SPID"));
				json.put("TASKID", (String)obj.get("TASKID"));
				json.put("MDN", (String)obj.get("MDN"));
				json.put("NUM", (String)obj.get("NUM"));
				json.put("RESULT", (String)obj.get("RESULT"));
				json.put("DESC", (String)obj.get("DESC"));
				long len = JedisUtil.lpush(0,"deduct_sms_record", json.toJSONString());
				logger.info("deduct_sms_record len:"+len+",lpush:"+json.toJSONString()+"("+(System.currentTimeMillis()-begin)+"ms)");
				return;
			}
			
			// When the resend check accepts the record, the line is not forwarded. The only other
			// effect is a channel alarm count, made only if the map from ChannelArriveAlarmParser
			// is loaded and holds an entry for this channel.
			boolean code_result = ReturnCodeReSendHandler.process(obj,"2");
			long d2 = System.currentTimeMillis() - begin;
			if(code_result){
				long duration = System.currentTimeMillis() - begin;
				logger.info("code_result:"+code_result+",process line "+msg+" ("+duration+"ms)");
				String channelId = (String)obj.get("CHANNELID");
				Map<String, Map<String, String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
				if(channelAlarmConfigMap != null && channelAlarmConfigMap.get(channelId) != null){
					smsChannelAlarm(obj);
				}
				return;
			}
			
			int result = processLine(obj,msg);
			long d3 = System.currentTimeMillis() - begin;
			// A non-zero result means putQ failed or threw, so the raw line is kept in the failure
			// file.
			if(result != 0){
				long duration = System.currentTimeMillis() - begin;
				logger.info("result:"+result+",process line "+msg+" ("+duration+"ms)");
				writer.writeRecord(msg);
			}else{
				logger.info("result:"+result+",process line "+msg+" ("+d1+","+ d2+","+d3+"ms)");
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		// A null list is ignored. Lines are handled one at a time in order, and since parseMsg
		// catches its own exceptions, one bad line does not stop the rest.
		if(msgs != null){
			for(int i=0; i<msgs.size();i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	
	/**
	 * Returns 0 when the record was queued or is null or empty (nothing is sent in that case), and
	 * 1 when putQ reports failure or an exception is thrown.
	 */
	public int processLine(Map record,String msg){
		int result =0;
		try{
			if(record!=null){
				if(record.size()>0){
					boolean b = putQ(record,msg);
					if(b){
						result =0;
					}else{
						result =1;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result =1;
			logger.warn("process line error: "+e);
		}
		return result;
	}
	
	/**
	 * Forwards the raw line, not the parsed map. apiflag is true on both branches once they are
	 * reached, so the result is that of the send: the RocketMQ handler's reply, or true after the
	 * Redis push. Any exception gives false.
	 */
	public boolean putQ(Map record,String msg){
		try{
			boolean flag = false;
			boolean apiflag = false;
			if("rocket".equals(mq_type)){
				String source = (String) record.get("SOURCE");
				if("api".equals(source) || "mmsapi".equals(source) || "cmpp".equals(source)){
					apiArriveLogParser.parseMsg(msg);
				}
				apiflag = true;
				/**
				 * 区分smsc类型，发送至不同队列
				 */
				String spId = (String) record.get("SPID");
				// spId is looked up through String.valueOf, so a missing SPID is looked up as the
				// text null.
				Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
				String topic = "platform_arrive";
				if(spInfo != null){
					String sp_type = spInfo.get("sp_type");
					// SPs whose sp_type is 3 go to platform_arrive_hl; all others, including SPs
					// absent from the map, use platform_arrive.
					if("3".equals(sp_type)){
						topic = "platform_arrive_hl";
					}
				}
				flag = sendToMQHandler.send(msg,topic,"arrive");
			}else{
				String source = (String) record.get("SOURCE");
				if("api".equals(source) || "mmsapi".equals(source) || "cmpp".equals(source)){
					apiArriveLogParser.parseMsg(msg);
				}
				JedisUtil.lpush(0, "platform_arrive",new String[]{ msg });
				flag = true;
				apiflag = true;
			}
			
			if(flag && apiflag){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error(msg+"_"+e.getMessage(),e);
			return false;
		}

	}
	
	/**
	 * Same 0/1 convention as processLine, but the record goes through a new SmsArriveTimeOutDAO on
	 * each call instead of a queue.
	 */
	public int processLineTimeout(Map record){
		int result =0;
		try{
			if(record!=null){
				if(record.size()>0){
					SmsArriveTimeOutDAO arriveDbHandler = new SmsArriveTimeOutDAO();
					boolean b = arriveDbHandler.process(record);
					if(b){
						result =0;
					}else{
						result =1;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result =1;
			logger.warn("process line error: "+e);
		}
		return result;
	}
	
	
	/**
	 * Returns 1 only when an exception is thrown; a null or empty record returns 0 with no insert.
	 * All map entries are copied into one document in the sms_arrive_timeout collection.
	 */
	public int processLineTimeoutMongoDB(Map record){
		int result =0;
		try{
			if(record!=null){
				if(record.size()>0){
					DBObject obj = new BasicDBObject();
					obj.putAll(record);
					MongoDBManager.getInstance().insert("sms_arrive_timeout",obj);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result =1;
			logger.warn("process line error: "+e);
		}
		return result;
	}
	
	
	/**
	 * Adds one to a per-bucket hash counter keyed by result, SP, channel, number type, province
	 * and TASKID prefix. It then feeds the SP and channel alarm counters when those are enabled.
	 */
	public static void smsSpChannelSummary(Map record) {
		try {
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String source = (String) record.get("SOURCE");
			String stat_type = "";
			if("0".equals(result)){
				stat_type = "as";
			}else{
				stat_type = "af";
			}
			// Floors epoch seconds to the bucket width: with 30, second 125 gives 125/30=4, times
			// 30 = 120, so the key is provc_sum_120.
			long pnow = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL)
					* REDIS_SUMMARY_INTERVAL;
			String key = "provc_sum_" + pnow;
			String key_flag = "provc_sum_flag";
			if("mmsweb".equals(source) || "mmsapi".equals(source)){
				key = "provc_mms_sum_" + pnow;
				key_flag = "provc_mms_sum_flag";
			}
			StringBuffer sb = new StringBuffer();
			int otype = mdnRegexUtil.isValid(mdn);
			// mdn needs at least seven characters here; a null or shorter MDN throws, and the
			// catch below skips the whole count.
			String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0,7));
			// The field has the shape stat_type_spid_channelid_otype_province_20 followed by the
			// first six TASKID characters, so a TASKID starting 240315 gives the suffix 20240315.
			// A TASKID shorter than six characters throws.
			sb.append(stat_type).append("_").append(spid).append("_")
					.append(channelid).append("_").append(otype).append("_")
					.append(province).append("_20")
					.append(taskid.substring(0, 6));
			String spDayKey = sb.toString();
			// Sets the bucket's entry in the flag hash to 0 before counting; repeated sets leave a
			// single field per bucket however many lines land in it.
			JedisUtil.hset(key_flag,String.valueOf(pnow),"0");
			JedisUtil.hincby(key, spDayKey, 1);
			Map<String,String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spid));
			String alarm_flag = spInfo == null ? null : spInfo.get("alarm_flag");
			// The SP counter runs only for SPs present in the map whose alarm_flag is 1.
			if("1".equals(alarm_flag)){
				smsSpAlarm(record);
			}
			
			Map<String, Map<String, String>> channelAlarmConfigMap = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
			if(channelAlarmConfigMap != null && channelAlarmConfigMap.get(channelid) != null){
				smsChannelAlarm(record);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Counts successes or failures per SP in an expiring counter whose key ends in 20 plus the
	 * first ten TASKID characters.
	 */
	public static void smsSpAlarm(Map record){
		try {
			String spid = (String) record.get("SPID");
			String taskid = (String) record.get("TASKID");
			String result = (String) record.get("RESULT");
			String stat_type = "";
			if("0".equals(result)){
				stat_type = "sp_as";
			}else{
				stat_type = "sp_af";
			}
			StringBuffer sb = new StringBuffer();
			sb.append(stat_type).append("_").append(spid).append("_20")
					.append(taskid.substring(0, 10));
			String spDayKey = sb.toString();
			long v = JedisUtil.incr(4, spDayKey);
			// The two-hour expiry is set only on the first increment, so later hits do not push it
			// back and the counter lives 7200 seconds from its first hit.
			if(v==1){
				JedisUtil.expire(4, spDayKey, 7200);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Works like smsSpAlarm but per channel, and the key's time part comes from SENDTIME when that
	 * is present.
	 */
	public static void smsChannelAlarm(Map record){
		try {
			String channelid = (String) record.get("CHANNELID");
			String taskid = (String) record.get("TASKID");
			String result = (String) record.get("RESULT");
			String stat_type = "";
			if("0".equals(result)){
				stat_type = "cha_as";
			}else{
				stat_type = "cha_af";
			}
			StringBuffer sb = new StringBuffer();
			
			String sendtime = (String) record.get("SENDTIME");
			// Fallback used when SENDTIME is null or empty: 20 plus the first ten TASKID
			// characters, which is twelve characters like the formatted time.
			String min = "20"+taskid.substring(0, 10);
			if(sendtime != null && !"".equals(sendtime)){
				Date sendDate;
				try{
					// A numeric SENDTIME is read as epoch milliseconds. Anything else is parsed
					// with the two patterns, and if neither fits, the ParseException goes to the
					// outer catch and nothing is counted.
					sendDate = new Date(Long.valueOf(sendtime));
				}catch(NumberFormatException e){
					sendDate = DateUtils.parseDate(sendtime, new String[]{"yyyy-MM-dd HH:mm:ss","yyyyMMddHHmmss"});
				}
				min = fst1.format(sendDate);
			}
			sb.append(stat_type).append("_").append(channelid).append("_")
					.append(min);
			String spDayKey = sb.toString();
			long v = JedisUtil.incr(4, spDayKey);
			if(v==1){
				JedisUtil.expire(4, spDayKey, 7200);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Counts arrivals per delay band, result, SP, channel and TASKID prefix in the current bucket
	 * hash.
	 */
	public static void smsSpChannelDelay(Map record) {
		try {
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String taskid = (String) record.get("TASKID");
			String sendtime = (String) record.get("SENDTIME");
			String arrive_time = (String) record.get("ARRIVE_TIME");
			long lsendtime = 0;
			String[] parsePatterns=new String[]{"yyyy-MM-dd HH:mm:ss","yyyyMMddHHmmss"};
			try{
				// A non-numeric SENDTIME is logged as an error but is still used after parsing
				// with the two patterns; ARRIVE_TIME is only ever parsed with those patterns.
				lsendtime = Long.valueOf(sendtime);
			}catch(NumberFormatException e){
				logger.error(record+"_"+e.getMessage(),e);
				Date d = DateUtils.parseDate(sendtime, parsePatterns);
				lsendtime = d.getTime();
			}
			
			Date arrivetime = DateUtils.parseDate(arrive_time, parsePatterns);
			
			String stat_type = "";
			
			// Delay in whole seconds, truncated: sent at 12:00:00 and arrived at 12:00:25 gives
			// 25, which is band 30. Negative delays fall in band 10, and delays over 60 fall in
			// other.
			long duration = ((arrivetime.getTime() - lsendtime)/1000);
			if(duration <= 10){
				stat_type = "10";
			}else if(duration > 10 && duration <= 20){
				stat_type = "20";
			}else if(duration > 20 && duration <= 30){
				stat_type = "30";
			}else if(duration > 30 && duration <= 60){
				stat_type = "60";
			}else{
				stat_type = "other";
			}
			long pnow = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL)
					* REDIS_SUMMARY_INTERVAL;
			String key = "deley_sum_" + pnow;
			StringBuffer sb = new StringBuffer();
			// 延时统计线程(SmsDelaySummaryThread)按 as|af_延时档_spid_channelid_time 读取
			sb.append("0".equals(record.get("RESULT")) ? "as_" : "af_");
			sb.append(stat_type).append("_").append(spid).append("_")
					.append(channelid).append("_20")
					.append(taskid.substring(0, 6));
			String spDayKey = sb.toString();
			// Flag hash entry for the bucket, as in smsSpChannelSummary.
			JedisUtil.hset("deley_sum_flag",String.valueOf(pnow),"0");
			JedisUtil.hincby(key, spDayKey, 1);
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Counts per task and per SP in bucket hashes, and for eligible SPs also counts failures for
	 * return fee.
	 */
	public static void smsSendTaskSummary(Map record) {
		try {
			long begin = System.currentTimeMillis();
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String source = (String) record.get("SOURCE");
			String spId = (String) record.get("SPID");
			
			long pnow = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL)
					* REDIS_SUMMARY_INTERVAL;
			String stat_type = "";
			
			StringBuffer sb = new StringBuffer();
			if("0".equals(result)){
				stat_type = "as";
			}else{
				stat_type = "af";
			}
			// The task counter's field holds the full TASKID, unlike the SP counters, which keep
			// only its first six characters.
			String field = sb.append(stat_type).append("_").append(taskid).toString();

			//单独处理web
			if(!"api".equals(source) && !"mmsapi".equals(source)){
				// Reached for every source except api and mmsapi, so mmsweb, cmpp and a missing
				// SOURCE are all counted as web tasks.
				String key = "web_ts_" + pnow;
				JedisUtil.hset("web_send_task_summary_flag",String.valueOf(pnow),"0");
				JedisUtil.hincby(key, field, 1);
				logger.info("key: " + key + ",field:" + field + "("
						+ (System.currentTimeMillis() - begin) + "ms)");
			}
			
			String key = "sp_sum_" + pnow;
			String key_flag = "sp_sum_flag";
			// mmsweb and mmsapi go to the sp_mms_ hash and flag; all other sources share sp_sum_.
			if("mmsweb".equals(source) || "mmsapi".equals(source)){
				key = "sp_mms_sum_" + pnow;
				key_flag = "sp_mms_sum_flag";
			}
			StringBuffer sb1 = new StringBuffer();
			sb1.append(stat_type).append("_").append(spId).append("_20")
			.append(taskid.substring(0, 6));
			String spDayKey = sb1.toString();
			JedisUtil.hset(key_flag,String.valueOf(pnow),"0");
			JedisUtil.hincby(key, spDayKey, 1);
			
			Map<String,String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(spId);
			if(spinfo != null){
				String return_fee_type = spinfo.get("return_fee_type");
				String is_api_billing = spinfo.get("is_api_billing");
				// Return fee is counted only for failures (RESULT not 0) of SPs whose
				// return_fee_type is 2 and whose is_api_billing is not 1. The field is the SP id,
				// so counts add up across tasks.
				if("2".equals(return_fee_type) && !"0".equals(result) && !"1".equals(is_api_billing)){
					String return_feekey = "rfee_" + pnow;
					String return_feekey_flag = "sp_return_fee_flag";
					if("mmsweb".equals(source) || "mmsapi".equals(source)){
						return_feekey = "rfee_mms_" + pnow;
						return_feekey_flag = "sp_mms_return_fee_flag";
					}
					JedisUtil.hset(return_feekey_flag,String.valueOf(pnow),"0");
					JedisUtil.hincby(return_feekey, spId, 1);
					logger.info("key:"+return_feekey+",field:"+spId+" ("+(System.currentTimeMillis()-begin)+"ms)");
				}
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}
	
	/**
	 * Counts per signature, SP, channel and number type in hash buckets of the sign interval.
	 */
	public static void smsSpSignSummary(Map record) {
		try {
			long begin = System.currentTimeMillis();
			String spid = (String) record.get("SPID");
			String channelid = (String) record.get("CHANNELID");
			String result = (String) record.get("RESULT");
			String taskid = (String) record.get("TASKID");
			String mdn = (String) record.get("MDN");
			String content = (String)record.get("CONTENT");
			String sign = "【未知签名】";
			
			// An explicit SIGN key wins even if its value is null; the signature is taken from
			// CONTENT only when the key is absent.
			if(!record.containsKey("SIGN")){
				sign = ReplaceSignUtil.getContainsSign(content);
			}else{
				sign = (String)record.get("SIGN");
			}
			
			String stat_type = "";
			if("0".equals(result)){
				stat_type = "as";
			}else{
				stat_type = "af";
			}
			// With the default 60, second 125 falls in bucket 120, giving the key signc_sum_120.
			long pnow = (System.currentTimeMillis() / 1000 / REDIS_SIGN_SUMMARY_INTERVAL)
					* REDIS_SIGN_SUMMARY_INTERVAL;
			String key = "signc_sum_" + pnow;
			String key_flag = "signc_sum_flag";
			StringBuffer sb1 = new StringBuffer();
			int otype = mdnRegexUtil.isValid(mdn);
			sb1.append(stat_type).append("_").append(spid).append("_")
			.append(channelid).append("_").append(otype).append("_").append(sign).append("_20")
			.append(taskid.substring(0, 6));
			String spDayKey = sb1.toString();
			JedisUtil.hset(key_flag,String.valueOf(pnow),"0");
			JedisUtil.hincby(key, spDayKey, 1);
			long du = System.currentTimeMillis()-begin;
			logger.info("smsSpSignSummary spDayKey:"+spDayKey+",time:"+du+"(ms)");
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	/**
	 * diff is ignored; the line is handled exactly as by parseMsg(msg).
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
		
	}

}
