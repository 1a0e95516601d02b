/*
 * Plain holder for one SP's monitoring settings: receive, success-rate and audit intervals and
 * thresholds, plus alarm type, count, interval, content and contact details. The numeric fields
 * are primitives, so any that are never set read as 0 rather than null.
 */
package cn.com.talrolor.entry;

public class ApiSmsMonitorEntry {
	/**
	 * spId is a long here, while AuditApiTask keeps its spId as a String, so values moved between
	 * the two need conversion.
	 */
	private long spId;
	private int revInterval;
	private int sucRateInterval;
	private int sucRate;
	private String auditType;
	private int audInterval;
	private int auditRate;
	private int auditNo;
	private String alarmType;
	private int alarmTimes;
	/**
	 * Stored apart from the revInterval, sucRateInterval and audInterval settings.
	 */
	private int interval;
	private String alarmContent;
	private String phone;
	private String email;


	public long getSpId() {
		return spId;
	}
	public void setSpId(long spId) {
		this.spId = spId;
	}
	public int getRevInterval() {
		return revInterval;
	}
	public void setRevInterval(int revInterval) {
		this.revInterval = revInterval;
	}
	public int getSucRateInterval() {
		return sucRateInterval;
	}
	public void setSucRateInterval(int sucRateInterval) {
		this.sucRateInterval = sucRateInterval;
	}
	public int getSucRate() {
		return sucRate;
	}
	public void setSucRate(int sucRate) {
		this.sucRate = sucRate;
	}
	public int getAudInterval() {
		return audInterval;
	}
	public void setAudInterval(int audInterval) {
		this.audInterval = audInterval;
	}
	public int getAuditRate() {
		return auditRate;
	}
	public void setAuditRate(int auditRate) {
		this.auditRate = auditRate;
	}
	public int getAuditNo() {
		return auditNo;
	}
	public void setAuditNo(int auditNo) {
		this.auditNo = auditNo;
	}
	public String getAlarmType() {
		return alarmType;
	}
	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}
	public int getAlarmTimes() {
		return alarmTimes;
	}
	public void setAlarmTimes(int alarmTimes) {
		this.alarmTimes = alarmTimes;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public String getAlarmContent() {
		return alarmContent;
	}
	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}

	public String getAuditType() {
		return auditType;
	}
	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String toString() {
		// Prints only spId and the five rate and interval settings. The audit type, the alarm
		// fields and the contacts are left out.
		return "spId:"+spId+";revInterval:"+revInterval+";sucRateInterval:"+sucRateInterval+";sucRate:"+sucRate+";audInterval:"+audInterval+";auditRate:"+auditRate;
	}

}
