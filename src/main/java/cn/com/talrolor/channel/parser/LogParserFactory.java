package cn.com.talrolor.channel.parser;

public class LogParserFactory {

	public static LogParser getLogParser(String topic) {
		if("sms_submit".equals(topic)){
			return new SubmitLogParser();
		}else if("sms_submit_yx".equals(topic)){
			return new SubmitLogParser();
		}else if("sms_submit_hl".equals(topic)){
			return new SubmitLogParser();
		}else if("sms_report".equals(topic)){
			return new ArriveLogParser();
		}else if("sms_report_yx".equals(topic)){
			return new ArriveLogParser();
		}else if("sms_report_hl".equals(topic)){
			return new ArriveLogParser();
		}else if("alarm_log".equals(topic)){
			return new AlarmLogParser();
		}else if("sms_reply".equals(topic)){
			return new ReplyLogParser();
		}else if(topic != null && topic.startsWith("insert_submit")){
			return new SubmitInsertLogParser();
		}else if(topic != null && topic.startsWith("platform_arrive")){
			return new ArriveInsertLogParser();
		}else if("api_arrive".equals(topic)){
			return new ApiArriveLogParser();
		}else if("update_api_task".equals(topic)){
			return new UpdateApiTaskLogParser();
		}else if("again_send".equals(topic)){
			return new AgainSendLogParser();
		}else if("check_sp_fee".equals(topic)){
			return new CheckSpFeeLogParser();
		}else if("sms_channel_speed".equals(topic)){
			return new ChannelSpeedLogParser();
		}else if("again_sms_submit".equals(topic)){
			return new SubmitNoReportLogParser();
		}else if("again_sms_report".equals(topic)){
			return new NoReportLogParser();
		}else if("updateTaskStatus".equals(topic)){
			return new UpdateTaskStatusLogParser();
		}else if("updateBlackPhone".equals(topic)){
			return new UpdateBlackPhoneParser();
		}else if("deduct_sms".equals(topic)){
			return new DeductSmsLogParser();
		}else{
			return null;
		}
	}
	
	public static LogParser getAgainLogParser(String topic){
		if("sms_submit".equals(topic)){
			return new SubmitNoReportLogParser();
		}else if("sms_report".equals(topic)){
			return new NoReportLogParser();
		}else{
			return null;
		}
	}
	
}
