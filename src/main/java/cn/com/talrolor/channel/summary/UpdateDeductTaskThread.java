/*
 * Background thread that drains the deduct_sms_record Redis list in database 0. Each JSON message
 * goes to SmsDeductArriveDAO.update, and the thread sleeps ten seconds between drains until the
 * inherited stop flag is set.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsDeductArriveDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.apache.log4j.Logger;

/**
 * 轮询 deduct_sms_record 队列，逐条交给 SmsDeductArriveDAO 更新
 */
public class UpdateDeductTaskThread extends HookThread {
    private static Logger logger = Logger.getLogger(UpdateDeductTaskThread.class);

    @Override
    public void run() {
        while (!stop) {
            try {
                String topic = "deduct_sms_record";
                Long len = JedisUtil.llen(0, topic);
                // Re-reads the list length after each pop, so entries that arrive during the drain
                // are also handled before the sleep.
                while (!stop && len > 0) {
                    String msgs = JedisUtil.rpop(0, topic);
                    if (msgs != null) {
                        logger.info(topic + ",msg:" + msgs + ",len:" + len);
                        update(msgs);
                    }
                    len = JedisUtil.llen(0, topic);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A stop request can wait up to this ten-second sleep. An interrupt is printed and
                // the loop goes on.
                Thread.sleep(10 * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        logger.info("UpdateDeductTaskThread  is stop");
        // Signals through the inherited down flag that the loop has ended.
        down = true;
    }

    private void update(String msg) {
        try{
            JSONObject obj = JSONObject.parseObject(msg);
            SmsDeductArriveDAO smsDeductArriveDAO = new SmsDeductArriveDAO();
            smsDeductArriveDAO.update(obj);
        } catch (Exception e){
            // A message that fails to parse or update is logged and dropped; it is not pushed back
            // onto the list.
            logger.warn(msg+"_"+e.getMessage(),e);
        }
    }
}
