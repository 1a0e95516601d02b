/*
 * Stores channel speed lines: each line is parsed and inserted by a new SmsChannelSpeedDao. The
 * raw line is appended to the failure file under channel_speed_fail_path both when the insert
 * returns false and when any step throws.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsChannelSpeedDao;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class ChannelSpeedLogParser extends LogParser {
	private static Logger logger = Logger.getLogger(ChannelSpeedLogParser.class);
	private static String channel_speed_fail_path = SystemMessage.getString("channel_speed_fail_path");
	
	private FileIntervalWriter writer = new FileIntervalWriter(channel_speed_fail_path,"channel_speed_fail_");
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");
	
	@Override
	public void parseMsg(String msg){
		try{
			long begin = System.currentTimeMillis();
			SmsChannelSpeedDao smsChannelSpeedDao = new SmsChannelSpeedDao();
			Map record = smsChannelSpeedDao.parse(msg);
			boolean b = true;
			b = smsChannelSpeedDao.insert(record);
			long duration = System.currentTimeMillis() - begin;
			logger.info("result:"+b+",process line "+msg+" ("+duration+"ms)");
			if(!b){
				writer.writeRecord(msg);
			}
		}catch(Exception e){
			logger.error(msg+"_"+e.getMessage(),e);
			//写入失败的记录留作补录
			writer.writeRecord(msg);
		}
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs != null){
			for(int i=0; i<msgs.size();i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}

}
