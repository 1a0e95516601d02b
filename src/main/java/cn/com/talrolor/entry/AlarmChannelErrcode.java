/*
 * Serializable record of one alarm rule for a channel and an error code: which channel, which
 * error code, how to alert, what to say, how often, and which email and phone to use. It has only
 * private fields, getters and setters, and a toString.
 */
package cn.com.talrolor.entry;

import java.io.Serializable;

public class AlarmChannelErrcode implements Serializable {

    /**
     * Fixed at 1, so instances serialized before and after a field change are treated as the same
     * class version.
     */
    private static final long serialVersionUID = 1L;
    private Integer id;
    private Integer channelId;// 失败通道ID
    private String alarmType;// 报警方式
    private String atOne;// 保留字段1
    private String atTwo;
    private String atThr;
    private String alarmContent;// 报警内容
    private String errcode;// 错误码
    /**
     * An Integer rather than an int, so an unset interval stays null instead of becoming 0;
     * callers that unbox it must check for null.
     */
    private Integer alarmIntervalTime;// 报警时间间隔
    private Integer alarm_flag;// 报警标识
    private String email;//邮箱
    private String phone;//手机号



    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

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

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getAtOne() {
        return atOne;
    }

    public void setAtOne(String atOne) {
        this.atOne = atOne;
    }

    public String getAtTwo() {
        return atTwo;
    }

    public void setAtTwo(String atTwo) {
        this.atTwo = atTwo;
    }

    public String getAtThr() {
        return atThr;
    }

    public void setAtThr(String atThr) {
        this.atThr = atThr;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public Integer getAlarmIntervalTime() {
        return alarmIntervalTime;
    }

    public void setAlarmIntervalTime(Integer alarmIntervalTime) {
        this.alarmIntervalTime = alarmIntervalTime;
    }

    public Integer getAlarm_flag() {
        return alarm_flag;
    }

    public void setAlarm_flag(Integer alarm_flag) {
        this.alarm_flag = alarm_flag;
    }

    @Override
    public String toString() {
        // Leaves out email and phone, so logging an instance does not print the contact details.
        return "AlarmChannelErrcode [id=" + id + ", channelId=" + channelId + ", alarmType=" + alarmType + ", atOne=" + atOne + ", atTwo=" + atTwo + ", atThr=" + atThr +
                ", alarmContent=" + alarmContent + ", errcode=" + errcode + ", alarmIntervalTime=" + alarmIntervalTime + ", alarm_flag=" + alarm_flag + "]";
    }



}
