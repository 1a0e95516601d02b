/*
 * Sends alarm text through three channels: a WXWorkMessageUtil app message, an SMS gateway reached
 * by HTTP form post, and SMTP email over SSL. Gateway, agent and party settings come from
 * SystemMessage keys, while email host and credentials are passed in by the caller. Every public
 * sender catches all exceptions and only logs or prints them and returns nothing, so callers
 * cannot tell whether a message went out.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.bo.WXWorkMessageRequest;
import cn.com.talrolor.bo.WXWorkMessageText;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class AlarmUtil {

	private static final Logger logger = Logger.getLogger(AlarmUtil.class);

	public static void sendWXWorkMessage(String msg,String mdns){
		String accessToken = null;
		try {
			// The access token is shared through JedisUtil under one key, so only a cache miss
			// triggers a fresh fetch; an empty or null token is not cached and is still passed to
			// sendWXMessage.
			if (JedisUtil.exists("WXWorkAccessToken")){
				accessToken = JedisUtil.get("WXWorkAccessToken");
			} else {
				accessToken = WXWorkMessageUtil.getAccessToken();
				if (accessToken!=null&&!"".equals(accessToken)){
					JedisUtil.setex("WXWorkAccessToken",accessToken,7*1000);
				}
			}
			String agentid = SystemMessage.getString("agentid");
			String toparty = SystemMessage.getString("toparty");
			WXWorkMessageRequest request = new WXWorkMessageRequest();
			WXWorkMessageText text = new WXWorkMessageText();
			text.setContent(msg);
			request.setAgentid(agentid);
			request.setText(text);
			// Recipients arrive comma-separated and are rejoined with pipes, for example "u1,u2"
			// becomes "u1|u2".
			request.setTouser(mdns.replace(",","|"));
			request.setToparty(toparty);
			request.setSafe(0);
			WXWorkMessageUtil.sendWXMessage(accessToken,request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendSms(String msg,String mdns){
		String info = null;
		try {
			//调用接口发送
			String url = SystemMessage.getString("send_sms_url");
			Map<String, String> params = new HashMap<String, String>();
			params.put("SpCode", SystemMessage.getString("send_sms_spcode"));
			params.put("LoginName", SystemMessage.getString("send_sms_name"));
			params.put("Password", SystemMessage.getString("send_sms_password"));
			params.put("MessageContent", msg);
			params.put("UserNumber", mdns);
			// The serial number is the literal prefix followed by the current milliseconds, so a
			// clock value of 123 gives "1000000123"; two sends within the same millisecond share a
			// serial.
			params.put("SerialNumber", "1000000"+System.currentTimeMillis());
			params.put("f", "1");
			info = HttpUtil.getInstance().getHttpData(url,params);
			// 日志中不输出密码
			Map<String, String> logParams = new HashMap<String, String>(params);
			logParams.remove("Password");
			logger.info(logParams+info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		sendEmail("test1","smtp.sina.cn","sender@mail.example","YOUR_PASSWORD","receiver@mail.example","test2");
	}

	public static void sendEmail(String msg,String host,String send_mail,String passwd,String receive_mail,String subject) {
		try{
			Properties prop = new Properties();
			prop.setProperty("mail.host", host);
			// SSL sockets are forced on port 465 with fallback off, so a server that only speaks
			// plain SMTP on that port fails instead of downgrading.
			prop.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			prop.setProperty("mail.smtp.socketFactory.fallback", "false");
			prop.setProperty("mail.smtp.port", "465");
			prop.setProperty("mail.smtp.socketFactory.port", "465");
			prop.setProperty("mail.transport.protocol", "smtp");
			prop.setProperty("mail.smtp.auth", "true");
			prop.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
			Session session = Session.getInstance(prop);
			// Debug mode makes JavaMail print the SMTP exchange to standard output for every send.
			session.setDebug(true);
			Transport ts = session.getTransport();
			ts.connect(send_mail, passwd);
			Message message = createSimpleMail(session,msg,send_mail,receive_mail,subject);
			ts.sendMessage(message, message.getAllRecipients());
			ts.close();
		} catch (Exception e){
			logger.error("send mail error:msg="+msg+"_"+e.getMessage(),e);
		}

	}

	/**
	 * Builds a single-recipient message and sends the body as UTF-8 HTML, so markup in msg is
	 * rendered rather than shown literally.
	 */
	private static MimeMessage createSimpleMail(Session session,String msg,String send_mail,String receive_mail,String subject)
			throws Exception {
		MimeMessage message = new MimeMessage(session);
		//邮件发送人
		message.setFrom(new InternetAddress(send_mail));
		//邮件接收人
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(receive_mail));
		//邮件主题
		message.setSubject(subject);
		//邮件内容
		message.setContent(msg, "text/html;charset=UTF-8");
		return message;
	}


}
