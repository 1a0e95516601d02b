/*
 * Keeps in-memory price tables for SMS and MMS channels, refreshed from the database about once a
 * minute. One shared instance comes from getInstance. Its run loop sleeps sixty seconds, then
 * calls process, which runs both queries. process swaps in each new table only when its query
 * returned non-null, so a failed query leaves the previous table in place. Each table maps a
 * channel id string to an object holding channelid and an optional price. SMS entries may also
 * carry province pricing, and both may carry an otype_price object with carrier prices divided by
 * 10000.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsChannelPriceThread extends HookThread{

    private static Logger logger = LoggerFactory.getLogger(SmsChannelPriceThread.class);

    /**
     * Created eagerly at class load; getInstance always returns this object.
     */
    private static SmsChannelPriceThread instance=new SmsChannelPriceThread();

    /**
     * Each table is replaced whole by a single assignment, and volatile makes the new reference
     * visible to reader threads. Until the first refresh both tables are empty objects.
     */
    private volatile JSONObject smsChannelPrice=new JSONObject();
    private volatile JSONObject mmsChannelPrice=new JSONObject();

    public static SmsChannelPriceThread getInstance(){
        return instance;
    }

    @Override
    public void run() {

        while (!stop) {
            try {
                // Sleeping comes first, so the first refresh happens a minute after start. An
                // interrupt is logged and process still runs.
                Thread.sleep(60 * 1000L);

            } catch (InterruptedException e) {
                logger.error("通道价格线程异常",e);
            }
            process();

        }
        logger.info("SmsChannelPriceThread is stop");
        down = true;

    }
    /**
     * Public, so callers can force an immediate refresh. Each table is updated independently of
     * the other.
     */
    public  void process(){

        JSONObject smsAllChannel = getSmsAllChannel();

        JSONObject mmsAllChannel = getMmsAllChannel();

        if(smsAllChannel!=null){
            logger.info("smsAllChannel:"+smsAllChannel.toString());
            smsChannelPrice=smsAllChannel;
        }
        if(mmsAllChannel!=null){
            logger.info("mmsAllChannel:"+mmsAllChannel.toString());
            mmsChannelPrice=mmsAllChannel;
        }


    }
    public JSONObject getSmsAllChannel() {
        Connection conn = null;
        PreparedStatement selectStatement = null;

        try {
            JSONObject json = new JSONObject();
            conn = DbUtil.getConnection();
            // The left join keeps channels with no channel_price row, whose carrier prices come
            // back as SQL NULL. Rows with protocol_type 20 are excluded.
            String sql = "select ssc.id,ssc.price,ssc.provinceNetPrice,ssc.province,unicom_price,mobile_price,telecom_price from sms_send_channel_info ssc left join channel_price cp on ssc.id = cp.channelid where ssc.protocol_type != 20";
            selectStatement = conn.prepareStatement(sql);
            ResultSet rs = selectStatement.executeQuery();
            double divisor = 10000d;
            while (rs.next()) {
                Integer id = rs.getInt(1);
                String price = rs.getString(2);
                String provinceNetPrice = rs.getString(3);
                String province = rs.getString(4);
                // getInt returns 0 for SQL NULL, so getObject is checked first to keep NULL apart
                // from a stored 0.
                Integer unicom_price = rs.getObject(5) != null ? rs.getInt(5) : null;
                Integer mobile_price = rs.getObject(6) != null ? rs.getInt(6) : null;
                Integer telecom_price = rs.getObject(7) != null ? rs.getInt(7) : null;
                JSONObject channelJson = new JSONObject();
                channelJson.put("channelid", id);
                // The base price is copied as the database string, unscaled, and omitted when null
                // or empty.
                if (price != null && !"".equals(price))
                    channelJson.put("price", price);
                // province_price is added only alongside a non-empty province and falls back to
                // "0" when blank.
                if (province != null && !"".equals(province)) {
                    channelJson.put("province", province);
					channelJson.put("province_price", StringUtils.isNotBlank(provinceNetPrice) ? provinceNetPrice : "0");
				}
                // otype_price appears only if at least one carrier price is non-null and non-zero;
                // zeros inside it are still kept. For example, unicom 350, mobile 0 and telecom
                // NULL give {"unicom_price":"0.035","mobile_price":"0.0"}.
                if((unicom_price != null && unicom_price != 0) || (mobile_price != null && mobile_price != 0) || (telecom_price != null && telecom_price != 0)){
                    JSONObject jsonSW = new JSONObject();
                    if (unicom_price != null && !"".equals(unicom_price))
                        jsonSW.put("unicom_price", String.valueOf(unicom_price/divisor));
                    if (mobile_price != null && !"".equals(mobile_price))
                        jsonSW.put("mobile_price", String.valueOf(mobile_price/divisor));
                    if (telecom_price != null && !"".equals(telecom_price))
                        jsonSW.put("telecom_price", String.valueOf(telecom_price/divisor));
                    channelJson.put("otype_price", jsonSW);

                }
                // Keyed by id string, so when the join yields several rows for one channel, the
                // last row read wins.
                json.put(String.valueOf(id), channelJson);
            }
            return json;
        } catch (Exception e) {
            logger.error("获取短信通道价格异常", e);
            // Returning null makes process keep the previous SMS table.
            return null;
        } finally {
            try {
                if (selectStatement != null)
                    selectStatement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                logger.error("获取短信通道价格异常", e);
                return null;
            }
        }
    }

	public JSONObject getMmsAllChannel() {
        Connection conn = null;
        PreparedStatement selectStatement = null;

        try {
            JSONObject json = new JSONObject();
            conn = DbUtil.getConnection();
            // Columns are read by label here. This query has no protocol filter and no province
            // columns, so MMS entries never get province pricing.
            String sql = "select msc.id,msc.price,unicom_price,mobile_price,telecom_price from mms_send_channel_info msc left join channel_price cp on msc.id = cp.channelid";
            selectStatement = conn.prepareStatement(sql);
            ResultSet rs = selectStatement.executeQuery();
            double divisor = 10000d;
            while (rs.next()) {
                Integer id = rs.getInt("id");
                String price = rs.getString("price");
                Integer unicom_price = rs.getObject("unicom_price") != null ? rs.getInt("unicom_price") : null;
                Integer mobile_price = rs.getObject("mobile_price") != null ? rs.getInt("mobile_price") : null;
                Integer telecom_price = rs.getObject("telecom_price") != null ? rs.getInt("telecom_price") : null;
                JSONObject channelJson = new JSONObject();
                channelJson.put("channelid", id);
                if (price != null && !"".equals(price))
                    channelJson.put("price", price);
                if((unicom_price != null && unicom_price != 0) || (mobile_price != null && mobile_price != 0) || (telecom_price != null && telecom_price != 0)){
					JSONObject jsonSW = new JSONObject();
					if (unicom_price != null && !"".equals(unicom_price))
						jsonSW.put("unicom_price", String.valueOf(unicom_price/divisor));
					if (mobile_price != null && !"".equals(mobile_price))
						jsonSW.put("mobile_price", String.valueOf(mobile_price/divisor));
					if (telecom_price != null && !"".equals(telecom_price))
						jsonSW.put("telecom_price", String.valueOf(telecom_price/divisor));
					channelJson.put("otype_price", jsonSW);

				}
                json.put(String.valueOf(id), channelJson);
            }
            return json;
        } catch (Exception e) {
            logger.error("获取彩信通道价格异常", e);
            return null;
        } finally {
            try {
                if (selectStatement != null)
                    selectStatement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                logger.error("获取彩信通道价格异常", e);
                return null;
            }
        }
    }

    /**
     * Returns the current table object itself. A refresh assigns a new object to the field rather
     * than changing this one.
     */
    public  JSONObject getSmsChannelPrice() {
        return smsChannelPrice;
    }

    /**
     * A table set here stays until the next refresh that returns non-null replaces it.
     */
    public  void setSmsChannelPrice(JSONObject smsChannelPrice) {
        this.smsChannelPrice = smsChannelPrice;
    }

    public  JSONObject getMmsChannelPrice() {
        return mmsChannelPrice;
    }

    public  void setMmsChannelPrice(JSONObject mmsChannelPrice) {
        this.mmsChannelPrice = mmsChannelPrice;
    }
}
