package cn.com.talrolor.bo;

/**
 * 企业微信文本消息内容
 */
public class WXWorkMessageText {

	/**
	 * Message body; the only field of the text payload.
	 */
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
