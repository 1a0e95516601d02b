package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsDeductArriveDAO;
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

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class DeductSmsLogParser extends LogParser {
	private static Logger logger = Logger.getLogger(DeductSmsLogParser.class);
	private static String deduct_log_path = SystemMessage.getString("deduct_log_path");
	private FileIntervalWriter writer1 = new FileIntervalWriter(deduct_log_path, "deduct_log_");
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
	private static String mq_prefix="pm_";
	private static int CHANNEL_QUEUE_INDEX = 3;
	private static String succ_channelId = SystemMessage.getString("succ_channelId","1");
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	
	@Override
	public void parseMsg(String msg) {
		try {
			if(msg == null || "".equals(msg) || "null".equals(msg)){
				writer1.writeRecord(msg);
				return;
			}
			JSONObject obj = JSONObject.parseObject(msg);
			if(processLine(obj,msg) != 0){
				writer1.writeRecord(msg);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
			writer1.writeRecord(msg);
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
	
	public int processLine(JSONObject record,String msg) {
		int result = 0;
		try {
			if(record != null && record.size()>0){
				String spId = record.getString("spId");
				String spSpecialConfigKey = "spspecial_" + spId;
				String json0 = JedisUtil.get(spSpecialConfigKey);
				boolean deductflag = false;
				String arrive = "";
				String deductMdn = "";
				String deduct_city = "";
				String is_valid_mdn = "";
				//运营商开关
				String mobile="";
				String unicom="";
				String telecom="";
				if(json0 != null && !"".equals(json0)){
					JSONObject jobj = JSONObject.parseObject(json0);
					//扣量比例
					arrive = jobj.getString("arrive");
					//deduct标志
					String deduct_flag = jobj.getString("deduct_flag");
					//处理指定白名单号码
					deductMdn = jobj.getString("deduct_mdn");
					//处理指定白名单城市
					deduct_city = jobj.getString("deduct_city");
					//只对有库号码扣量
					is_valid_mdn = jobj.getString("is_valid_mdn");
					//运营商开关
					mobile = jobj.getString("mobile");
					unicom = jobj.getString("unicom");
					telecom = jobj.getString("telecom");
					if("1".equals(deduct_flag) 
							&& arrive != null 
							&& !"".equals(arrive)
							&& !"null".equals(arrive))
					{
						deductflag = true;
						logger.info("spId:"+spId+",deductMdn:"+deductMdn+
								",deduct_city:"+deduct_city+",valid_mdn:"+is_valid_mdn+
								",rate:"+arrive);
					}
				}
				//1.sp开启扣量时逐个号码判断
				if( deductflag )
				{
					String mdn_str = record.getString("mdn");
					if(mdn_str != null){
						String[] mdns = mdn_str.split(",");
						if(mdns != null && mdns.length>0){
							for(int j=0;j<mdns.length;j++){
								String mdn = mdns[j];
								if(mdn == null || "".equals(mdn)){continue;}
								//每个号码单独入队列, 不带其他号码
								JSONObject one = new JSONObject();
								one.putAll(record);
								one.put("mdn", mdn);
								msg = one.toJSONString();
								String statSpschedulekey = "statSpSubmit_" + spId + "_" + fst.format(new Date());
								Long statSpSubmit_value = JedisUtil.incr(statSpschedulekey);
								JedisUtil.expire(statSpschedulekey,24*60*60);
								String pa_id =  record.getString("cId");
								//2.如果当天提交量达到100
								if( statSpSubmit_value != null && statSpSubmit_value>=100 ){
									//3.0 sp提交的号码是否在白名单号码中
									if("1".equals(deductMdn)){
										String mdn_v = JedisUtil.get(2,"spspecial_mdn_0_" + mdn);
										//不扣量走原通道
										if( "1".equals(mdn_v) ){
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg );
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_mdn");
											//结束当前循环
											continue;
										}
										mdn_v = JedisUtil.get(2,"spspecial_mdn_" + spId + "_" + mdn);
										//不扣量走原通道
										if( "1".equals(mdn_v) ){
											
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_mdn");
											//结束当前循环
											continue;
										}
									}
									//3.1 该sp提交的号码是否属于白名单城市或省份
									if("1".equals(deduct_city) && mdn.length()>7){
										String mdn_prefix = mdn.substring(0, 7);
										String city = MdnProvinceUtil.getMdnCity(mdn_prefix);								
										String city_v = JedisUtil.get(2,"spspecial_city_0_" + city);
										//不扣量走原通道
										if( "1".equals(city_v) ){
											
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_city:"+city);
											//结束当前循环
											continue;
										}
										city_v = JedisUtil.get(2,"spspecial_city_" + spId + "_" + city);
										//不扣量走原通道
										if( "1".equals(city_v) ){
											
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_city:"+city);
											//结束当前循环
											continue;
										}
										String province = MdnProvinceUtil.getMdnProvince(mdn_prefix);
										String province_v = JedisUtil.get(2,"spspecial_city_0_" + province);
										//不扣量走原通道
										if( "1".equals(province_v) ){
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_city:"+province);
											//结束当前循环
											continue;
										}
										province_v = JedisUtil.get(2,"spspecial_city_" + spId + "_" + province);
										//不扣量走原通道
										if( "1".equals(province_v) ){
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_city:"+province);
											//结束当前循环
											continue;
										}
									}
									//5.1只对有库号码扣量，无库号码走原通道
					                if( "1".equals(is_valid_mdn) ){
					                	int mdnType = getValidMdn(mdn);
					                	if(mdnType != 1){
					                		Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
					                		logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",valid_mdn");
											//结束当前循环
											continue;
					                	}
					                }
					                int otype = mdnRegexUtil.isValid(mdn);
									//6.运营商未开启扣量的号码走原通道
									if(!"1".equals(unicom)){
										if(otype == 1){
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_mdn");
											//结束当前循环
											continue;
										}
									}
									if(!"1".equals(mobile)){
										if(otype == 2){
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_mdn");
											//结束当前循环
											continue;
										}
									}
									if(!"1".equals(telecom)){
										if(otype == 3){
											Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
											logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",white_mdn");
											//结束当前循环
											continue;
										}
									}
									
									//如果以上判断sp提交的号码不在白名单中，走账户扣量
									//4.rate
									String statSpCutkey = "statSpCut_" + spId + "_" + fst.format(new Date());
									int cutNum = 0;
									String statSpCut_value = JedisUtil.get(statSpCutkey);
									if(statSpCut_value != null && !"".equals(statSpCut_value)){
										cutNum = Integer.valueOf(statSpCut_value);
									}
									DecimalFormat df=new DecimalFormat("0.000");
									double rate = Double.parseDouble(df.format((double)cutNum/(double)statSpSubmit_value))*100;
									logger.info(succ_channelId+",cutNum:"+statSpCut_value+",statSpSubmit_value:"+statSpSubmit_value+"("+rate+"%)");
									
									int arriveInt = 0;
									try{
										arriveInt = Integer.valueOf(arrive);
									}catch(Exception e){
										arriveInt = 0;
									}
									if( rate<=arriveInt ){
										Long queue_size = null;
										JedisUtil.incr(statSpCutkey);
										JedisUtil.expire(statSpCutkey,24*60*60);
										JSONObject json1 = new JSONObject();
										json1.putAll(record);
										json1.put("mdn", mdn);
										String id = mq_prefix+succ_channelId;
										long begin = System.currentTimeMillis();
										queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, id, json1.toJSONString()) ;
										
										insertDeductSms(json1, otype);
										logger.info(succ_channelId+",queue_size:" + queue_size + ",lpush:" + json1 + "(" + ( System .currentTimeMillis() - begin ) + "ms)");
										//结束当前循环
										continue;
									}
								}
								Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
								logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size);
							}
						}
					}
				}else{
					//未开启扣量，直接进入原通道队列
					String pa_id =  record.getString("cId");
					Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
					logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: " + e.getMessage(), e);
		}
		return result;
	}
	
	private int getValidMdn(String mdn){
		int result = 0;
		try {
				BasicDBObject dbObject = new BasicDBObject();
				dbObject.put("m", mdn);
				DBObject resultDbo = MongoDBManager.getInstance().findOne("mdn_list", dbObject);
				if(resultDbo != null){
					result = 1;
				}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("process line error: " + e.getMessage(), e);
		}
		return result;
	}
	
	private void insertDeductSms(JSONObject json,int otype){
		SmsDeductArriveDAO smsDeductArriveDAO = new SmsDeductArriveDAO();
		try {
			JSONObject map = new JSONObject();
			map.put("SPID", json.getString("spId"));
			map.put("TASKID", json.getString("taskId"));
			map.put("MDN", json.getString("mdn"));
			map.put("CALLMDN",json.getString("callMdn"));
			map.put("SIZES", json.getString("size"));
			map.put("CHANNELID", json.getString("cId"));
			map.put("CONTENT", json.getString("content"));
			map.put("SOURCE", json.getString("source"));
			
			String content = (String) json.get("content");
			String mdn = (String) json.get("mdn");
			if(!map.containsKey("SIGN")){
				String sign = ReplaceSignUtil.getContainsSign(content);
				map.put("SIGN", sign);
			}
			if(!map.containsKey("OTYPE")){
				map.put("OTYPE", String.valueOf(otype));
			}
			if(!map.containsKey("PROVINCE")){
				if(mdn != null && mdn.length() > 7){
					String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
					map.put("PROVINCE", province);
				}
			}
			smsDeductArriveDAO.process(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void parseMsg(String msg,long diff) {
		parseMsg(msg);
	}

}
