package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CheckSpFeeLogParser extends LogParser {
	private static Logger logger = Logger.getLogger(CheckSpFeeLogParser.class);
	private static String checkfee_fail_path = SystemMessage.getString("checkfee_fail_path");
	private FileIntervalWriter writer = new FileIntervalWriter(checkfee_fail_path, "checkfee_fail_");
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval",30);
	
	@Override
	public void parseMsg(String msg) {
		parseMsg(msg,0);
	}

	@Override
	public void parseMsg(String msg,long diff) {
		try {
			long begin = System.currentTimeMillis();
			JSONObject obj = JSONObject.parseObject(msg);
			//sp扣费批次
			String uuid = (String)obj.get("UUID");
			if(uuid != null && !"".equals(uuid) && !"null".equals(uuid)){
				//判断重复批次，重复的uuid不再统计
				StringBuilder sb = new StringBuilder();
				sb.append("cfee_").append(uuid);
				String msgId = sb.toString();
				Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM, msgId);
				JedisUtil.expire(REDIS_MSGID_DATABASE_NUM, msgId,repeat_cache_time*60);
				if(flag > 1){
					logger.info(msgId + " is repeat");
					return ;
				}
				int result = spRemainSummary(obj);
				if(result != 0){
					//不成功，把缓存的msgid删除
					JedisUtil.del(REDIS_MSGID_DATABASE_NUM, msgId);
					writer.writeRecord(msg);
					return ;
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
			}else{
				logger.warn("process line " + msg + " uuid in null");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
			writer.writeRecord(msg);
		}
	}

	@Override
	public void parseMsgs(List<String> msgs){
		if(msgs != null){
			for(int i=0;i<msgs.size();i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	
	/**
	 * 统计sp的扣量量情况
	 * @param record
	 */
	private int spRemainSummary(JSONObject record){
		int result = 0;
		try {
			long begin = System.currentTimeMillis();
			Long spId = record.getLong("spId");
			long pnow = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL*REDIS_SUMMARY_INTERVAL;
			String operateType = (String) record.get("operateType");
			Long allnumber = record.getLong("allnumber");
			//统计缓存信息的key
			String cutfee_key = "spcutfee_" + pnow;
			//设置标识此批次的记录是否已全部统计入到缓存，初始化为未统计
			JedisUtil.hset("sp_deduct_fee_flag", String.valueOf(pnow), "0");
			
			String field = "";
			field = "operate_" + operateType + "_" + spId;
			JedisUtil.hincby(cutfee_key,field, allnumber);
			logger.info("key: " + cutfee_key + ",field:" + field + ",allnumber:" + allnumber + "(" + (System.currentTimeMillis()-begin) + "ms)");
			//按sp的日、月限额分别累计
			Map<String,String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
			if(spInfo != null){
				String day_max_send = spInfo.get("day_max_send");
				if(day_max_send != null && !"".equals(day_max_send) && Long.valueOf(day_max_send)>0){
					String daySendKey = (String) record.get("daySendKey");
					if(daySendKey != null && !"".equals(daySendKey)){
						String dayfield = "day," + operateType + "," + daySendKey + "," + spId;
						JedisUtil.hincby(cutfee_key,dayfield, allnumber);
						logger.info("key: " + cutfee_key + ",field:" + dayfield + ",allnumber:" + allnumber + "(" + (System.currentTimeMillis()-begin) + "ms)");
					}
				}
				String month_max_send = spInfo.get("month_max_send");
				if(month_max_send != null && !"".equals(month_max_send) && Long.valueOf(month_max_send)>0){
					String monthSendKey = (String) record.get("monthSendKey");
					if(monthSendKey != null && !"".equals(monthSendKey)){
						String monfield = "month," + operateType + "," + monthSendKey + "," + spId;
						JedisUtil.hincby(cutfee_key,monfield, allnumber);
						logger.info("key: " + cutfee_key + ",field:" + monfield + ",allnumber:" + allnumber + "(" + (System.currentTimeMillis()-begin) + "ms)");
					}
				}
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
			result = 1;
		}
		return result;
	}
}
