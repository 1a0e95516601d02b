package cn.com.talrolor.bo;

/**
 * 签名自动提取统计参数(fastjson 序列化后在 redis 队列中传递)
 */
public class SmsSignAutoExtractParams {

	/**
	 * Identifies the sp the counted messages belong to.
	 */
	private String spId;// spId
	private String sign;// 签名
	private String channelId;// 通道id
	/**
	 * Kept as a string code ("0", "1", "2"), so compare as strings, not numbers.
	 */
	private String type;// 统计类型 0:P 1:D 2:DP
	private String typeValue;// 类型值
	private String statTime;// 统计日期 yyyy-MM-dd
	/**
	 * Primitive, so a queue message that omits it reads as 0 rather than null.
	 */
	private long value;// 发送条数
	private String redisKey;// redis key
	private String content;// 短信内容
	private String id;// 表 id
	/**
	 * A string code: "0" means insert a new row and "1" means update the row given by id.
	 */
	private String mode;// 0:新增 1:更新
	/**
	 * Boxed, so it stays null until set; check for null before comparing or incrementing.
	 */
	private Integer retryCount;// 重试次数

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeValue() {
		return typeValue;
	}

	public void setTypeValue(String typeValue) {
		this.typeValue = typeValue;
	}

	public String getStatTime() {
		return statTime;
	}

	public void setStatTime(String statTime) {
		this.statTime = statTime;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public String getRedisKey() {
		return redisKey;
	}

	public void setRedisKey(String redisKey) {
		this.redisKey = redisKey;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public String toString() {
		// Prints the full message content, so log lines built from this can be long.
		return "SmsSignAutoExtractParams{" + "spId=" + spId + ", "
				+ "sign=" + sign + ", "
				+ "channelId=" + channelId + ", "
				+ "type=" + type + ", "
				+ "typeValue=" + typeValue + ", "
				+ "statTime=" + statTime + ", "
				+ "value=" + value + ", "
				+ "redisKey=" + redisKey + ", "
				+ "content=" + content + ", "
				+ "id=" + id + ", "
				+ "mode=" + mode + ", "
				+ "retryCount=" + retryCount + "}";
	}
}
