package cn.com.talrolor.util;

import cn.com.talrolor.bo.WXWorkMessageRequest;

import com.alibaba.fastjson.JSON;

import org.apache.log4j.Logger;

/**
 * 企业微信接口
 */
public class WXWorkMessageUtil {
	private static Logger log = Logger.getLogger(WXWorkMessageUtil.class);

	/**
	 * 获取access_token, 失败返回null
	 */
	public static String getAccessToken() {
		String url = SystemMessage.getString("wxwork_url") + "/gettoken?corpid=" + SystemMessage.getString("corpid")
				+ "&corpsecret=" + SystemMessage.getString("corpsecret");
		String res = HttpUtil.getInstance().getHttpData(url);
		// An empty response returns null with no log line; unparsable JSON is logged below.
		if (res == null || "".equals(res)) {
			return null;
		}
		String token = null;
		try {
			token = JSON.parseObject(res).getString("access_token");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Also null when the reply parses but has no access_token.
		if (token == null) {
			log.warn("get access_token failed:" + res);
		}
		return token;
	}

	public static String sendWXMessage(String accessToken, WXWorkMessageRequest request) {
		// The token goes in the query string; the body is the request serialised by fastjson.
		String url = SystemMessage.getString("wxwork_url") + "/message/send?access_token=" + accessToken;
		String res = HttpUtil.postHttpJsonData(url, JSON.toJSONString(request), "UTF-8");
		log.info("send wxwork message:" + res);
		return res;
	}
}
