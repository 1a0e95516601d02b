/*
 * Refunds per-SP fee amounts recorded in Redis under time slices, on a background loop that runs
 * every REDIS_SUMMARY_INTERVAL seconds. Hash "sp_return_fee_flag" lists slice timestamps in epoch
 * seconds. Once a slice's interval has closed, the loop reads hash "rfee_<slice>", which maps spId
 * to an amount, and passes each entry to updateSpCharge as a "returnAmount" operation. The four
 * static update methods all take the same per-spId monitor from locks, so updates for one SP never
 * overlap while different SPs run in parallel.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.CheckSpFeeDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SpReturnFeeThread extends HookThread {
	private static Logger logger = Logger.getLogger(SpReturnFeeThread.class);;
	/**
	 * Used both as the sleep period in seconds and as the slice width compared in stat.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);	//默认30s,整取余统计；

	/**
	 * One monitor object per spId string, created on first use and never removed in this class.
	 */
	private static Map<String,Object> locks = new ConcurrentHashMap<String,Object>();
	
	/**
	 * A failing stat is caught, so one bad pass does not end the loop; down is set only after stop
	 * has ended it.
	 */
	public void run() {
		while(!super.stop) { 
			try {
				stat(); 
			} catch (Exception e) {
				e.printStackTrace(); 
			} 
			try {
				sleep(REDIS_SUMMARY_INTERVAL*1000); 
			} catch (InterruptedException e) {
				e.printStackTrace(); 
			}
		}
		SpReturnFeeThread.logger.info("SmsSendTaskSummaryThread "+" is stop");
		super.down = true;
	}

	@SuppressWarnings("unchecked")
	private void stat(){
		try {
			logger.debug("execute job start===========");
			// The field names of this hash are the slice timestamps; their values are never read.
			String key = "sp_return_fee_flag";
			Map<String,String> map = JedisUtil.hgetAll(key);
			if(map != null && map.size()>0){
				logger.info(key+",map size:"+map.size());
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()){ 
					String pnow = it.next();
					logger.info(pnow);
					try{

						// Parsed only to check the field: a non-numeric field is deleted from the
						// flag hash and skipped.
						Long.valueOf(pnow);
					}catch(NumberFormatException e){
						JedisUtil.hdel(key, new String[]{pnow});
						continue;
					}
					// Floors the current time to a slice boundary, e.g. interval 30 and now
					// 1000045 give 1000020; slice 1000020 (difference 0) waits, while slice 999990
					// (difference 30) is processed.
					long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
					if(pnow_1-Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL){
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
						continue;
					}
					
					String field = "rfee_"+pnow;
					Map<String,String> fee_map = JedisUtil.hgetAll(field); 
		    		if(fee_map != null && fee_map.size()>0){
			    		logger.info(field+",sendtask_map size:"+fee_map.size());
			    		Iterator<String> iter = fee_map.keySet().iterator();
			    		while(iter.hasNext()){
			    			String spId = iter.next();
							String number= fee_map.get(spId);
							logger.info("returnSpFee ,spId:"+spId+",number:"+number);
							JSONObject json = new JSONObject();
							// A non-numeric spId or amount throws here, and the outer catch then
							// ends the whole pass; unprocessed slices wait for the next run.
							json.put("spId", Long.valueOf(spId));
							json.put("allnumber", Long.valueOf(number));
							json.put("operateType", "returnAmount");
							if(updateSpCharge(json)){
								JedisUtil.hdel(field, new String[]{spId});	// 返还一个删一个: 中途出错或失败的留到下轮, 已返还的不再返还
							}
			    		}
		    		}
		    		// A slice hash that was empty or missing also counts as done, so its flag
		    		// field is dropped on the same pass.
		    		if(!JedisUtil.exists(field)){	// 全部返还后才清理时间片
			    		JedisUtil.del(new String[]{field});
			    		JedisUtil.hdel(key, new String[]{pnow});
		    		}
		    		
				}
			}
		} catch (Exception e) {
			logger.warn(e);
		}
		logger.debug("execute job end=============");
	}
	
	@SuppressWarnings("unchecked")
	public static boolean updateSpCharge(JSONObject obj) {
		try{
			long spId = obj.getLongValue("spId");
			if(spId > 0){ 
				// get, then putIfAbsent: when two threads race on a new spId, both end up holding
				// the object that won the insert.
				Object lock = SpReturnFeeThread.locks.get(String.valueOf(spId));
				if(lock == null){
					lock = new Object();
					Object existing = SpReturnFeeThread.locks.putIfAbsent(String.valueOf(spId), lock);
					if(existing != null){
						lock = existing;
					}
				}
				synchronized(lock){
					 
					CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO();
					int result = checkFeeDao.updateSpCharge(obj); 
					if(result < 0){	// 余额更新出错: 返回失败, 不动缓存
						return false;
					}
					// Redis balance for the SP; incrBy adds the refund, e.g. 100 remaining plus
					// allnumber 5 gives 105.
					String chargeKey = "CHARGE_LEFTOVER_"+spId;
					long allnumber = obj.getLongValue("allnumber"); 
					
					long nowRemain = JedisUtil.incrBy(chargeKey, allnumber); 
					
					logger.info(obj+",result:"+result+",nowRemain:"+nowRemain);
					
					// SP settings from SpInfoHandler; when none are found, usage rows are left
					// untouched.
					Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					if(spInfo!=null){
						String day_max_send = spInfo.get("day_max_send");
			    		// The day row is maintained only when the limit parses to more than 0; a
			    		// non-numeric value throws and the method returns false.
			    		if(day_max_send!=null && !"".equals(day_max_send) && Long.valueOf(day_max_send)>0){
			    			String daySendKey = obj.getString("daySendKey");
			    			if(daySendKey!=null){
			    				// Upsert: an existing usage row for the key is updated, otherwise
			    				// a new one is inserted.
			    				String dayCharge = checkFeeDao.getSpUserCharge(daySendKey);
			    				if(dayCharge!=null){  
			    					checkFeeDao.updateSpUserCharge(obj,"day");
			    				}else{ 
			    					checkFeeDao.insertSpUserCharge(obj,"day");
			    				}  
			    			}
			    		}
			    		String month_max_send = spInfo.get("month_max_send");
			    		if(month_max_send!=null && !"".equals(month_max_send) && Long.valueOf(month_max_send)>0){
			    			String monthSendKey = obj.getString("monthSendKey");
			    			String monthCharge = checkFeeDao.getSpUserCharge(monthSendKey);
			    			if(monthCharge!=null){
			    				checkFeeDao.updateSpUserCharge(obj,"month");
			    			}else{
			    				checkFeeDao.insertSpUserCharge(obj,"month");
			    			}
			    		}
					}
					
				}
			}
		}catch(Exception e){
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
		return true;
	}	
	
	/**
	 * Runs only the DAO charge update under the SP lock; it returns true whatever result the DAO
	 * gives and false only on an exception.
	 */
	public static boolean updateSpFee(JSONObject obj) { 
		try {
			long spId = obj.getLongValue("spId");
			if(spId > 0){ 
				Object lock = SpReturnFeeThread.locks.get(String.valueOf(spId));
				if(lock == null){
					lock = new Object();
					Object existing = SpReturnFeeThread.locks.putIfAbsent(String.valueOf(spId), lock);
					if(existing != null){
						lock = existing;
					}
				}
				synchronized(lock){
					 
					CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO();
					int result = checkFeeDao.updateSpCharge(obj); 
					 
					logger.info(obj+",result:"+result);
				}
			}
		}catch(Exception e){
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public static boolean updateSpDayUsed(JSONObject obj) {
		try{
			long spId = obj.getLongValue("spId");
			if(spId>0){
				Object lock = SpReturnFeeThread.locks.get(String.valueOf(spId));
				if(lock == null){
					lock = new Object();
					Object existing = SpReturnFeeThread.locks.putIfAbsent(String.valueOf(spId), lock);
					if(existing != null){
						lock = existing;
					}
				}
				synchronized(lock){
					CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO(); 
					Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					if(spInfo!=null){
						String day_max_send = spInfo.get("day_max_send");
			    		if(day_max_send!=null && !"".equals(day_max_send) && Long.valueOf(day_max_send)>0){
			    			String daySendKey = obj.getString("daySendKey");
			    			if(daySendKey!=null){
			    				String dayCharge = checkFeeDao.getSpUserCharge(daySendKey);
			    				if(dayCharge!=null){
			    					checkFeeDao.updateSpUserCharge(obj,"day");
			    				}else{
			    					checkFeeDao.insertSpUserCharge(obj,"day");
			    				} 
			    			} 
			    		} 
					}
				}
			}
		}catch(Exception e){
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public static boolean updateSpMonthUsed(JSONObject obj) {
		try {
			long spId = obj.getLongValue("spId");
			if(spId > 0){
				Object lock = SpReturnFeeThread.locks.get(String.valueOf(spId));
				if(lock == null){
					lock = new Object();
					Object existing = SpReturnFeeThread.locks.putIfAbsent(String.valueOf(spId), lock);
					if(existing != null){
						lock = existing;
					}
				}
				synchronized(lock){ 
					CheckSpFeeDAO checkFeeDao = new CheckSpFeeDAO(); 
					Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
					if(spInfo!=null){
			    		String month_max_send = spInfo.get("month_max_send");
			    		if(month_max_send!=null && !"".equals(month_max_send) && Long.valueOf(month_max_send)>0){
			    			String monthSendKey = obj.getString("monthSendKey");
			    			String monthCharge = checkFeeDao.getSpUserCharge(monthSendKey);
			    			if(monthCharge!=null){
			    				checkFeeDao.updateSpUserCharge(obj,"month");
			    			}else{
			    				checkFeeDao.insertSpUserCharge(obj,"month");
			    			}
			    		}
					}
				} 
			} 
		}catch(Exception e){
			logger.error(obj+"_"+e.getMessage(),e);
			return false;
		}
		return true;
	}
}
