package cn.com.talrolor.bo;

/**
 * 企业微信发送应用消息请求
 */
public class WXWorkMessageRequest {

	private String touser;
	private String toparty;
	/**
	 * Defaults to "text" and has no setter, so callers only fill the text payload.
	 */
	private String msgtype = "text";
	private String agentid;
	private WXWorkMessageText text;
	/**
	 * Left at 0 unless set.
	 */
	private int safe;

	public String getTouser() {
		return touser;
	}

	public void setTouser(String touser) {
		this.touser = touser;
	}

	public String getToparty() {
		return toparty;
	}

	public void setToparty(String toparty) {
		this.toparty = toparty;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public String getAgentid() {
		return agentid;
	}

	public void setAgentid(String agentid) {
		this.agentid = agentid;
	}

	public WXWorkMessageText getText() {
		return text;
	}

	public void setText(WXWorkMessageText text) {
		this.text = text;
	}

	public int getSafe() {
		return safe;
	}

	public void setSafe(int safe) {
		this.safe = safe;
	}
}
