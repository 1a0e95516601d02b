/*
 * Polls the database for deduction tasks every five seconds and resubmits each one as a JSON array
 * pushed onto a Redis list. Each round starts a fixed pool of dedcutTask_thread_size threads and
 * runs one WorkThread per task. It then waits on a CountDownLatch until every task has finished
 * before shutting the pool down. A WorkThread puts the number into one of three carrier slots,
 * builds the 26-element message and marks the task with status 2 whether or not the push
 * succeeded.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.DeductTaskDAO;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * 扣费任务重新提交定时任务Handler
 *
 */
public class DeductTaskReSendHandler extends Thread{
	private Logger logger = Logger.getLogger(DeductTaskReSendHandler.class);
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval",30);
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private boolean running=true;
	private static Integer thread_size = SystemMessage.getInteger("dedcutTask_thread_size", 5);
	public static  String queuename = SystemMessage.getString("apipc_queuename","apipc");

	public boolean isRunning() {
		return running;
	}
	public void setRunning(boolean running) {
		this.running = running;
	}

	private DeductTaskDAO dao = new DeductTaskDAO();
	@Override
	public void run() {
		while(running){
			logger.info("DeductTaskReSendHandler start");
			
			try {
				List<Map<String,String>> deductTask = dao.getDeductTask();
				if(deductTask!=null&&deductTask.size()>0){
					logger.info("DeductTask size:"+deductTask.size());
					// A new pool is created each round and shut down after the latch opens, so no
					// workers carry over into the next round.
					ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
					// The latch counts one per task, and each WorkThread counts down in its
					// finally block.
					CountDownLatch cdl = new CountDownLatch(deductTask.size());
					for(int i=0;i<deductTask.size();i++){
						Map<String,String> map = deductTask.get(i);
						threadPool.execute(new WorkThread(cdl,map));
					}
					
					try {
						cdl.await();
					} finally {
						threadPool.shutdown();
					}
					logger.info(" deductTask finish");
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public class WorkThread extends Thread{

		private CountDownLatch cdl;
		private Map<String, String> map;
		public WorkThread(CountDownLatch cdl, Map<String,String> map) {
			this.cdl=cdl;
			this.map=map;
		}

		@Override
		public void run() {
			try {
				logger.info("WorkThread:"+Thread.currentThread().getName()+", map:"+map);
				if(map!=null){
					String taskId = map.get("taskid");
					String spId = map.get("sp_id");
					String mdn= map.get("mdn");
					
					String otype = map.get("otype");
					if(otype==null || "".equals(otype)){
						// Without an otype, the result of isValid on the number is used as a
						// string. Any value other than "1", "2" or "3" leaves all three totals at
						// 0 and the number fields empty.
						otype = mdnRegexUtil.isValid(mdn)+"";
					}

					String unicom_total = "0";
					String mobile_total = "0";
					String telcom_total = "0";
					String unicomMdns = "";
					String mobileMdns = "";
					String telcomMdns = "";
					
					if("1".equals(otype)){
						unicom_total = "1";
						unicomMdns = mdn;
					}
					if("2".equals(otype)){
						mobile_total = "1";
						mobileMdns = mdn;
					}
					if("3".equals(otype)){
						telcom_total = "1";
						telcomMdns = mdn;
					}
					
					// Indices never set here, 18 to 24 and also 17 when there is no sn, stay null
					// and become JSON null entries.
					String obj[]= new String[26];
					obj[0]="0";//request_op 0:下发短信
					obj[1]=taskId;//msg_Id
				
					obj[2]="0";
				
					obj[3]=spId;//sp_id
				
					obj[4]=unicom_total;//联通号码数
					
					obj[5]=mobile_total ;//移动号码数
					obj[6]=telcom_total;//电信号码数
					obj[7]="2000";//status 2000：发送超时重新提交
					
					obj[8]=unicomMdns;//联通号码
				
					obj[9]=mobileMdns;//移动号码
					
					obj[10]=telcomMdns;//电信号码
						
					obj[11]=map.get("res_content");//短信内容
				
					obj[12]="";
					
					obj[13]=map.get("callmdn");
				
					obj[14]=map.get("callmdn");
					
					obj[15]=map.get("callmdn");
							
					obj[16]="";
				
					if(map.get("sn") != null){
						obj[17]= map.get("sn");//sn
					}
					
					
					obj[25]="deduct";//flag:deduct 回补
					
					long begin = System.currentTimeMillis();
					
					JSONArray array = new JSONArray();
					// Every element, including nulls, is added, so the array always has 26
					// entries.
					for(int i=0;i<obj.length;i++){
						array.add(obj[i]);
					}
					
					String array_string = array.toString();
					
					// lpush returns the list length after the push, which is logged as len.
					long mq_size =JedisUtil.lpush(queuename, array_string);
					long end = System.currentTimeMillis()-begin;
					logger.info(spId+",tId:"+taskId+",len:"+mq_size+"("+end+"ms)");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs even when building or pushing fails, so the task is still marked 2 and the
				// latch still counts down.
				dao.updateDeductTask(map.get("id"),2);
				logger.info("WorkThread:"+Thread.currentThread().getName()+",finished map:"+map.get("id"));
				if(cdl!=null){
					cdl.countDown();
				}
			}
		}
	}
	
}
