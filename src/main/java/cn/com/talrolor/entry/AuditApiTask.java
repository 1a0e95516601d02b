/*
 * Plain holder for one audited SMS task: the task id returned to the client, the SP, the content
 * and counts, and one count, one mdns string and one PaNum string for each of unicom, mobile and
 * telcom. It also holds the full content strings for two of those operators, the audit outcome,
 * and creation data. It has only fields, getters and setters, and no logic.
 */
package cn.com.talrolor.entry;

import java.sql.Timestamp;

public class AuditApiTask {
    //返回客户端任务id
    private String taskId;
    private String spId;
    private String content;
    /**
     * total and allnumber are separate fields; nothing here keeps them equal, or equal to the sum
     * of the three operator counts.
     */
    private int total;
    private int allnumber;
    private int unicomnumber;
    private int mobilenumber;
    private int telecomnumber;

    /**
     * Being ints, taskType, sendType and changeFlag default to 0 when unset, which by the comments
     * here reads as MT, batch and non-special channel.
     */
    private int taskType;//0:MT,1:MO
    private int sendType;//0:批量，1:个性化
    private String unicommdns;
    private String mobilemdns;
    private String telcommdns;
    private String subPort;
    private String sn;
    /**
     * Kept as a String, so it must be compared with "0" or "1", not with the numbers used by
     * taskType.
     */
    private String msgfmt;//0为固定字符，1为变量字符
    private String ltcontent;//包含变量时拼接完整的长内容（审核通过签名），方便发送时直接截取第一段
    private String dxcontent;//拼接完整的电信内容（审核通过不包含签名），方便发送时直接截取第一段
    //0非特殊通道，1特殊通道的会修改电信模板内容、变量参数
    private int changeFlag;
    //特殊通道模板
    private String unicomPaNum;
    private String mobilePaNum;
    private String telcomPaNum;
    private String operator;//审核通过或审核未通过
    /**
     * A java.sql.Timestamp, so it carries nanosecond precision as well as the millisecond time.
     */
    private Timestamp createtime;
    private String createid;
    /**
     * Typed as Object, so it holds any identifier value. Its accessors get_id and set_id expose it
     * as the bean property "_id".
     */
    private Object _id;

    public String getTaskId() {
        return taskId;
    }
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    public String getSpId() {
        return spId;
    }
    public void setSpId(String spId) {
        this.spId = spId;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public int getTotal() {
        return total;
    }
    public void setTotal(int total) {
        this.total = total;
    }
    public int getAllnumber() {
        return allnumber;
    }
    public void setAllnumber(int allnumber) {
        this.allnumber = allnumber;
    }
    public int getUnicomnumber() {
        return unicomnumber;
    }
    public void setUnicomnumber(int unicomnumber) {
        this.unicomnumber = unicomnumber;
    }
    public int getMobilenumber() {
        return mobilenumber;
    }
    public void setMobilenumber(int mobilenumber) {
        this.mobilenumber = mobilenumber;
    }
    public int getTelecomnumber() {
        return telecomnumber;
    }
    public void setTelecomnumber(int telecomnumber) {
        this.telecomnumber = telecomnumber;
    }
    public int getTaskType() {
        return taskType;
    }
    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }
    public int getSendType() {
        return sendType;
    }
    public void setSendType(int sendType) {
        this.sendType = sendType;
    }
    public String getUnicommdns() {
        return unicommdns;
    }
    public void setUnicommdns(String unicommdns) {
        this.unicommdns = unicommdns;
    }
    public String getMobilemdns() {
        return mobilemdns;
    }
    public void setMobilemdns(String mobilemdns) {
        this.mobilemdns = mobilemdns;
    }
    public String getTelcommdns() {
        return telcommdns;
    }
    public void setTelcommdns(String telcommdns) {
        this.telcommdns = telcommdns;
    }
    public String getSubPort() {
        return subPort;
    }
    public void setSubPort(String subPort) {
        this.subPort = subPort;
    }
    public String getSn() {
        return sn;
    }
    public void setSn(String sn) {
        this.sn = sn;
    }
    public String getMsgfmt() {
        return msgfmt;
    }
    public void setMsgfmt(String msgfmt) {
        this.msgfmt = msgfmt;
    }
    public String getLtcontent() {
        return ltcontent;
    }
    public void setLtcontent(String ltcontent) {
        this.ltcontent = ltcontent;
    }
    public String getDxcontent() {
        return dxcontent;
    }
    public void setDxcontent(String dxcontent) {
        this.dxcontent = dxcontent;
    }
    public int getChangeFlag() {
        return changeFlag;
    }
    public void setChangeFlag(int changeFlag) {
        this.changeFlag = changeFlag;
    }
    public String getUnicomPaNum() {
        return unicomPaNum;
    }
    public void setUnicomPaNum(String unicomPaNum) {
        this.unicomPaNum = unicomPaNum;
    }
    public String getMobilePaNum() {
        return mobilePaNum;
    }
    public void setMobilePaNum(String mobilePaNum) {
        this.mobilePaNum = mobilePaNum;
    }
    public String getTelcomPaNum() {
        return telcomPaNum;
    }
    public void setTelcomPaNum(String telcomPaNum) {
        this.telcomPaNum = telcomPaNum;
    }
    public String getOperator() {
        return operator;
    }
    public void setOperator(String operator) {
        this.operator = operator;
    }
    public Timestamp getCreatetime() {
        return createtime;
    }
    public void setCreatetime(Timestamp createtime) {
        this.createtime = createtime;
    }
    public String getCreateid() {
        return createid;
    }
    public void setCreateid(String createid) {
        this.createid = createid;
    }
    public Object get_id() {
        return _id;
    }
    public void set_id(Object _id) {
        this._id = _id;
    }


}
