/*
 * Plain holder for one channel-monitoring snapshot: received and successful counts, submit and
 * delivery success and failure counts, receipt counts, the system time as a String, and six int
 * alarm counters. It has no logic and no toString. Each field defaults to 0, or to null for
 * sysTime, until set.
 */
package cn.com.talrolor.entry;

/**
 * 通道监控条目
 *
 */
public class MonitorEntry {

    /**
     * Has no comment of its own. The class stores it alongside sucNo, and no code here links the
     * two.
     */
    private long rcvNo;
    // 成功量
    private long sucNo;
    //提交成功
    private long succ;
    //提交失败
    private long fail;
    //收到回执成功
    private long allnumber;
    // 未返回日常回执量
    private long auditNo;
    // 未返回回执量
    private long auditTotalNo;
    // 系统时间
    private String sysTime;
    //送达成功
    private long arrive_succ;
    //送达失败
    private long arrive_fail;
    // 层一短信发送失败次数
    private int sendApiAlarmMinutes;
    // 短信提交成功率失败次数
    private int sendApiSucAlarmMinutes;
    //n分钟内没有回执
    private int auditApiNoAlarmMinutes;
    //n分钟内回执正常率低于
    private int auditApiRateAlarmMinutes;
    //用户端提交成功率
    private int sendSucAlarmMinutes;
    //sdk回执接收成功率
    private int confirmSucAlarmMinutes;

    public long getRcvNo() {
        return rcvNo;
    }

    public void setRcvNo(long rcvNo) {
        this.rcvNo = rcvNo;
    }

    public long getAuditNo() {
        return auditNo;
    }

    public void setAuditNo(long auditNo) {
        this.auditNo = auditNo;
    }

    public String getSysTime() {
        return sysTime;
    }

    public void setSysTime(String sysTime) {
        this.sysTime = sysTime;
    }

    public long getAuditTotalNo() {
        return auditTotalNo;
    }

    public void setAuditTotalNo(long auditTotalNo) {
        this.auditTotalNo = auditTotalNo;
    }

    public int getSendApiAlarmMinutes() {
        return sendApiAlarmMinutes;
    }

    public void setSendApiAlarmMinutes(int sendApiAlarmMinutes) {
        this.sendApiAlarmMinutes = sendApiAlarmMinutes;
    }

    public int getSendApiSucAlarmMinutes() {
        return sendApiSucAlarmMinutes;
    }

    public void setSendApiSucAlarmMinutes(int sendApiSucAlarmMinutes) {
        this.sendApiSucAlarmMinutes = sendApiSucAlarmMinutes;
    }

    public int getAuditApiNoAlarmMinutes() {
        return auditApiNoAlarmMinutes;
    }

    public void setAuditApiNoAlarmMinutes(int auditApiNoAlarmMinutes) {
        this.auditApiNoAlarmMinutes = auditApiNoAlarmMinutes;
    }

    public int getAuditApiRateAlarmMinutes() {
        return auditApiRateAlarmMinutes;
    }

    public void setAuditApiRateAlarmMinutes(int auditApiRateAlarmMinutes) {
        this.auditApiRateAlarmMinutes = auditApiRateAlarmMinutes;
    }

    public int getSendSucAlarmMinutes() {
        return sendSucAlarmMinutes;
    }

    public void setSendSucAlarmMinutes(int sendSucAlarmMinutes) {
        this.sendSucAlarmMinutes = sendSucAlarmMinutes;
    }

    public int getConfirmSucAlarmMinutes() {
        return confirmSucAlarmMinutes;
    }

    public void setConfirmSucAlarmMinutes(int confirmSucAlarmMinutes) {
        this.confirmSucAlarmMinutes = confirmSucAlarmMinutes;
    }

    public long getSucc() {
        return succ;
    }

    public void setSucc(long succ) {
        this.succ = succ;
    }

    public long getFail() {
        return fail;
    }

    public void setFail(long fail) {
        this.fail = fail;
    }

    public long getAllnumber() {
        return allnumber;
    }

    public void setAllnumber(long allnumber) {
        this.allnumber = allnumber;
    }

    public long getArrive_succ() {
        return arrive_succ;
    }

    public void setArrive_succ(long arrive_succ) {
        this.arrive_succ = arrive_succ;
    }

    public long getArrive_fail() {
        return arrive_fail;
    }

    public void setArrive_fail(long arrive_fail) {
        this.arrive_fail = arrive_fail;
    }

    public long getSucNo() {
        return sucNo;
    }

    public void setSucNo(long sucNo) {
        this.sucNo = sucNo;
    }
}
