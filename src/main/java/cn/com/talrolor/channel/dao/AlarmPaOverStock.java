/*
 * Serializable bean holding one channel backlog alarm setting: channel id, queue size, alarm
 * object type, interval and alarm content. Its getters and setters do no validation, and the
 * Integer fields may stay null when unset.
 */
package cn.com.talrolor.channel.dao;

import java.io.Serializable;

/**
 * 
 * 通道积压告警配置
 * 
 */
public class AlarmPaOverStock implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** id */
	private Integer id;
	/** 渠道id */
	private Integer channelId;
	/** 队列池 */
	private Integer alarmQueueSize;
	/** 告警对象类型 */
	private String alarmObjectType;
	/**  间隔时间 */
	private Integer alarmIntervalTime;
	/** 告警内容 */
	private String alarmContent;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	} 
	public Integer getChannelId() {
		return channelId;
	}
	public void setChannelId(Integer channelId) {
		this.channelId = channelId;
	}
	public Integer getAlarmQueueSize() {
		return alarmQueueSize;
	}
	public void setAlarmQueueSize(Integer alarmQueueSize) {
		this.alarmQueueSize = alarmQueueSize;
	}
	public String getAlarmObjectType() {
		return alarmObjectType;
	}
	public void setAlarmObjectType(String alarmObjectType) {
		this.alarmObjectType = alarmObjectType;
	}
	public Integer getAlarmIntervalTime() {
		return alarmIntervalTime;
	}
	public void setAlarmIntervalTime(Integer alarmIntervalTime) {
		this.alarmIntervalTime = alarmIntervalTime;
	}
	public String getAlarmContent() {
		return alarmContent;
	}
	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}
	/**
	 * Static accessor that returns the constant serialVersionUID, 1L.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	
}
