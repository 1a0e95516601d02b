/*
 * Mutable bean holding one monitoring configuration keyed by spId: an arrive interval/rate pair, a
 * submit interval/rate pair, alarm type, delay time, cycle, alarm text and contact phone and
 * email. Each of the eleven fields has a plain getter and setter with no checks, so numbers read
 * as 0 and strings as null until set.
 */
package cn.com.talrolor.entry;

public class SpSmsMonitorEntry {

    private long spId;
    /**
     * The arrive and submit pairs are stored side by side but independently; nothing here ties an
     * interval to its rate or checks their ranges.
     */
    private int arriveInterval;
    private int arriveRate;
    private int submitInterval;
    private int submitRate;
    private String alarmType;
    private int delayTime;
    private int cycle;
    /**
     * Free text stored as given; any token substitution happens in calling code.
     */
    private String alarmContent;
    private String phone;
    private String email;

    public long getSpId() {
        return spId;
    }

    public void setSpId(long spId) {
        this.spId = spId;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public int getArriveInterval() {
        return arriveInterval;
    }

    public void setArriveInterval(int arriveInterval) {
        this.arriveInterval = arriveInterval;
    }

    public int getArriveRate() {
        return arriveRate;
    }

    public void setArriveRate(int arriveRate) {
        this.arriveRate = arriveRate;
    }

    public int getSubmitInterval() {
        return submitInterval;
    }

    public void setSubmitInterval(int submitInterval) {
        this.submitInterval = submitInterval;
    }

    public int getSubmitRate() {
        return submitRate;
    }

    public void setSubmitRate(int submitRate) {
        this.submitRate = submitRate;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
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
}
