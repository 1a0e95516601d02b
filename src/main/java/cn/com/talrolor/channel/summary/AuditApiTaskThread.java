/*
 * Polls audit tasks of one status in a background loop and turns each one into outgoing records.
 * Approved tasks (status 2) become a 22-field JSON array pushed to the list named by queuename.
 * Rejected tasks (status 3) get per-recipient, per-segment failure records written to the submit
 * and arrive files, plus daily counter increments. Both paths push sms_send_task and
 * sms_sp_audit_result insert lines onto "api_sms_task" and then delete the handled task ids
 * through the DAO. A per-task counter "audit_<taskId>" stops a task from being processed twice
 * within its expiry window.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.AuditApiTaskDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class AuditApiTaskThread extends HookThread {
	private static Logger logger = Logger.getLogger(AuditApiTaskThread.class);
	/**
	 * Selects the branch in run: 2 goes to processSucc and 3 goes to processFail; any other value
	 * only fetches and logs, and never deletes.
	 */
	private int status;
	public static String queuename = SystemMessage.getString("apipc_queuename", "apipc");
	public static String AUDITSEARCH_SUCCESS = "批量搜索通过";
	public static String AUDITSEARCH_FAIL = "批量搜索驳回";
	/**
	 * Seconds in one day (86400), passed as the expiry of each "audit_<taskId>" dedup counter.
	 */
	private static int CACHE_ONE_DAY = 24 * 60 * 60;
	private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
	/**
	 * The writers are static, so every instance of this thread appends to the same submit and
	 * arrive files.
	 */
	private static FileIntervalWriter submit_writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");
	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Sets both the pool size and the number of slices a full approved batch is cut into in
	 * processSucc.
	 */
	public static int thread_size = SystemMessage.getInteger("report_thread_size", 50);
	/**
	 * A single pool shared by all instances; processSucc blocks its caller until its own slices
	 * have counted down.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);

	public AuditApiTaskThread(int status) {
		this.status = status;
	}

	public void run() {
		// stop and down come from HookThread; down is set only after the loop exits, which signals
		// that shutdown has finished.
		while (stop == false) {
			List<AuditApiTask> list = null;
			long begin;
			long duration;
			try {
				try {
					begin = System.currentTimeMillis();
					AuditApiTaskDAO auditApiTaskDAO = new AuditApiTaskDAO();
					// The first fetch is timed on its own; inside the loop, duration covers both
					// processing a batch and fetching the next one.
					list = auditApiTaskDAO.getListAuditTask(status);
					duration = System.currentTimeMillis() - begin;
					if (list.size() > 0)
						logger.info(status + ",getListAuditTaskMongo:" + duration + ",size:" + list.size());
					// Drains batches back to back while each fetch returns rows, and only then
					// falls through to the sleep.
					while (list != null && list.size() > 0) {
						begin = System.currentTimeMillis();
						if (status == 2) {
							processSucc(list, auditApiTaskDAO);
						} else if(status == 3){
							processFail(list, auditApiTaskDAO);
						}
						list = auditApiTaskDAO.getListAuditTask(status);
						duration = System.currentTimeMillis() - begin;
						if (list.size() > 0)
							logger.info(status + ",getListAuditTaskMongo:" + duration + ",size:" + list.size());
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			// Waits 5 seconds between drains; an interrupt is only logged, so the loop keeps
			// running until stop is set.
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		logger.info("AuditApiTaskThread  is stop");
		down = true;
	}

	private void processSucc(List<AuditApiTask> list, AuditApiTaskDAO auditApiTaskDAO) {
		StringBuffer sb = new StringBuffer();
		try {
			// Only a batch of exactly LIMIT rows is spread over the pool; smaller batches are
			// handled inline on this thread.
			if (list.size() == AuditApiTaskDAO.LIMIT) {
				final CountDownLatch cdl = new CountDownLatch(thread_size);
				for (int i = 0; i < thread_size; i++) {
					// Integer division makes the slices contiguous and non-overlapping, and
					// together they cover all LIMIT rows. For example, LIMIT 1000 with 50 threads
					// gives slice i the rows i*20 to i*20+19.
					List<AuditApiTask> list1 = list.subList(i * AuditApiTaskDAO.LIMIT / thread_size,
							(i + 1) * AuditApiTaskDAO.LIMIT / thread_size);
					SendMsgThread st = new SendMsgThread(list1, cdl, auditApiTaskDAO);
					threadPool.execute(st);
				}
				// Returns once every slice has counted down; each worker counts down in finally,
				// so a failing slice cannot leave this call waiting.
				cdl.await();
			} else {
				for (int i = 0; i < list.size(); i++) {
					AuditApiTask task = list.get(i);
					parserSuccMsg(task, sb);
				}
				String ids = sb.toString();
				if (ids != null && !"".equals(ids)) {
					String taskIds = ids;
					// Ids are collected as "a,b,c,", so the trailing comma is cut before the
					// delete call.
					if (ids.endsWith(",")) {
						taskIds = ids.substring(0, ids.length() - 1);
					}
					auditApiTaskDAO.deleteListAuditTaskById(taskIds);
				}
			}
		} catch (Exception e) {
			logger.warn("process line error: " + e.getMessage(), e);
		}
	}

	/**
	 * Pool task for one slice of a full approved batch. It builds and deletes its own ids
	 * independently of the other slices.
	 */
	class SendMsgThread implements Runnable {

		private List<AuditApiTask> list;
		private CountDownLatch cdl;
		private AuditApiTaskDAO auditApiTaskDAO;

		public SendMsgThread(List<AuditApiTask> list, CountDownLatch cdl, AuditApiTaskDAO auditApiTaskDAO) {
			this.list = list;
			this.cdl = cdl;
			this.auditApiTaskDAO = auditApiTaskDAO;
		}

		public void run() {
			try {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					AuditApiTask task = list.get(i);
					parserSuccMsg(task, sb);
				}
				String ids = sb.toString();
				if (ids != null && !"".equals(ids)) {
					String taskIds = ids;
					if (ids.endsWith(",")) {
						taskIds = ids.substring(0, ids.length() - 1);
					}
					auditApiTaskDAO.deleteListAuditTaskById(taskIds);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e.getMessage(), e);
			} finally {
				if (cdl != null) {
					cdl.countDown();
				}
			}
		}
	}

	/**
	 * Builds the queue message for one approved task and, once it is queued or found to be a
	 * repeat, appends the task id plus a comma to sb. If an exception is thrown before that
	 * append, the id stays out of sb, so the row is not deleted and can be fetched again.
	 */
	private void parserSuccMsg(AuditApiTask task, StringBuffer sb) {
		try {
			// Positional fields; slots 17, 18, 20 and 21 stay null when the task value is null and
			// are added to the array as null.
			String[] obj = new String[22];
			obj[0] = "0";// 标记
			obj[1] = task.getTaskId();// 任务id
			obj[2] = "0";// 标记
			obj[3] = task.getSpId();// spid
			obj[4] = String.valueOf(task.getUnicomnumber());// 联通号码个数
			obj[5] = String.valueOf(task.getMobilenumber());;// 移动号码个数
			obj[6] = String.valueOf(task.getTelecomnumber());;// 电信号码个数
			obj[7] = "2000";
			obj[8] = task.getUnicommdns();
			obj[9] = task.getMobilemdns();
			obj[10] = task.getTelcommdns();
			obj[11] = task.getContent();
			obj[12] = task.getSubPort() == null ? "" : task.getSubPort();
			obj[13] = task.getUnicomPaNum();
			obj[14] = task.getMobilePaNum();
			obj[15] = task.getTelcomPaNum();
			obj[16] = "";
			if (task.getSn() != null)
				obj[17] = task.getSn();
			if (task.getMsgfmt() != null)
				obj[18] = task.getMsgfmt();
			obj[19] = "1";
			if (task.getLtcontent() != null)
				obj[20] = task.getLtcontent();
			if (task.getDxcontent() != null)
				obj[21] = task.getDxcontent();

			String key = "audit_" + task.getTaskId();
			long begin = System.currentTimeMillis();
			JSONArray array = new JSONArray();
			for (int j = 0; j < obj.length; j++) {
				array.add(obj[j]);
			}
			String array_string = array.toString();
			// The first increment returns 1. A value above 1 means the task was already handled
			// within the expiry window, so it is only marked for deletion and not queued again.
			Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_ONE_DAY);
			if (flag > 1) {
				logger.info(array_string + ":repeat");
				sb.append(task.getTaskId()).append(",");
				return;// repeat
			}
			long mq_size = JedisUtil.lpush(queuename, new String[]{array_string});
			long end = System.currentTimeMillis() - begin;
			logger.info(task.getSpId() + ",tId:" + task.getTaskId() + ",len:" + mq_size + "(" + end + "ms)");
			sb.append(task.getTaskId()).append(",");

			// Status 4 is written for approved tasks; processFail writes 2 for rejected ones.
			Map<String, String> smstask = createSendTaskToMap(task.getTaskId(), task.getSpId(), task.getContent(),
					task.getUnicomnumber(), task.getTotal(), task.getMobilenumber(), task.getTelecomnumber(), 4, task.getSubPort(), task.getCreateid(),
					task.getTaskType() + "", task.getSendType() + "", task.getCreatetime());
			pushInsertRecord(smstask);
			
			Map<String, String> auditResult = createAuditResultToMap(task.getSpId(), task.getTaskId(), task.getOperator(),"1",AUDITSEARCH_SUCCESS);
			pushInsertRecord(auditResult);
			logger.info(auditResult.toString());
		} catch (Exception e) {
			logger.error(task.getSpId() + "_" + task.getTaskId() + "_" + e.getMessage(), e);
			JedisUtil.del("audit_" + task.getTaskId());// 未入队: 去掉去重计数, 下一轮重发
		}
	}
	/**
	 * Unlike parserSuccMsg, a rejected task is marked for deletion even when writing its failure
	 * files fails, because that exception is caught and only printed. An exception from the
	 * counter call, by contrast, leaves the method before the delete, so none of the batch's ids
	 * are removed.
	 */
	private void processFail(List<AuditApiTask> list, AuditApiTaskDAO auditApiTaskDAO) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			AuditApiTask task = list.get(i);
			String key = "audit_" + task.getTaskId();
			Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_ONE_DAY);
			if (flag > 1) {
				logger.info(task.getTaskId() + ":repeat");
				sb.append(task.getTaskId()).append(",");
				continue;
			} else {
				try {
					writeApiFailFile(task, "api");
				} catch (Exception e) {
					e.printStackTrace();
				}
				sb.append(task.getTaskId()).append(",");
				Map<String, String> smstask = createSendTaskToMap(task.getTaskId(), task.getSpId(), task.getContent(),
						task.getUnicomnumber(), task.getTotal(), task.getMobilenumber(), task.getTelecomnumber(), 2, task.getSubPort(), task.getCreateid(),
						task.getTaskType() + "", task.getSendType() + "", task.getCreatetime());
				pushInsertRecord(smstask);
				
				Map<String, String> auditResult = createAuditResultToMap(task.getSpId(), task.getTaskId(), task.getOperator(),"2",AUDITSEARCH_FAIL);
				pushInsertRecord(auditResult);
			}
		}
		String ids = sb.toString();
		if (ids != null && !"".equals(ids)) {
			String taskIds = ids;
			if (ids.endsWith(",")) {
				taskIds = ids.substring(0, ids.length() - 1);
			}
			auditApiTaskDAO.deleteListAuditTaskById(taskIds);
		}
	}
	/**
	 * LinkedHashMap keeps insertion order, which becomes the field order of the line that
	 * pushInsertRecord builds.
	 */
	public static Map<String, String> createAuditResultToMap(String spId, String taskId, String audit_operator,String audit_result,
			String audit_desc){
		Map<String,String> map = new LinkedHashMap<String, String>();
		map.put("opt", "insert");
		map.put("table", "sms_sp_audit_result");
		map.put("SP_ID", spId);
		map.put("TASKID", taskId);
		map.put("AUDIT_OPEATOR", audit_operator);
		map.put("AUDIT_RESULT", audit_result);
		map.put("AUDIT_DESC",audit_desc);
		return map;
	}
	
	/**
	 * allnumber is the sum of the three carrier counts, and endtime is the current time in
	 * yyyyMMddHHmmss. If createtime is null, the exception is caught and the map is returned
	 * holding only the entries up to extno.
	 */
	public static Map<String, String> createSendTaskToMap(String taskId, String spId, String content, int unicomMdn,
			int total, int mobileMdn, int telecomMdn, int status,String extno,String createid,String taskType,String send_type,
			Timestamp createtime) {
		Map<String,String> map = new LinkedHashMap<String,String>();
		try {
			map.put("opt", "insert");
			map.put("table", "sms_send_task");
			int allNumber = unicomMdn + mobileMdn + telecomMdn;
			map.put("id", taskId);
			String time = REPORT_FORMAT.format(new Date());
			map.put("total", String.valueOf(total));
			map.put("sp_id", String.valueOf(spId));
			map.put("content", String.valueOf(content));
			map.put("allnumber", String.valueOf(allNumber));
			map.put("unicomnumber", String.valueOf(unicomMdn));
			map.put("mobilenumber", String.valueOf(mobileMdn));
			map.put("telecomnumber", String.valueOf(telecomMdn));
			map.put("task_type", taskType);
			map.put("status", String.valueOf(status));
			map.put("send_type", send_type);
			map.put("extno", extno);
			Date date = new Date(createtime.getTime());
			String createtime1 = REPORT_FORMAT.format(date);
			map.put("createtime", createtime1);
			map.put("createid",createid);
			map.put("endtime", time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	/**
	 * Joins the entries as KEY=value pairs separated by tabs, upper-casing only the keys, e.g.
	 * "OPT=insert\tTABLE=sms_send_task\tID=...". A null map pushes nothing, and a failed push is
	 * only logged.
	 */
	public void pushInsertRecord(Map<String, String> map) {
		JSONObject json = new JSONObject();
		if (map != null) {
			long begin = System.currentTimeMillis();
			try {
				StringBuffer buffer = new StringBuffer();
				Iterator<String> it = map.keySet().iterator();
				int n = 0;
				while (it.hasNext()) {
					String key = it.next();
					String value = map.get(key);
					if (n > 0) {
						buffer.append("\t");
					}
					buffer.append(key.toUpperCase()).append("=").append(value);
					n++;
				}
				Long mq_size = JedisUtil.lpush("api_sms_task", new String[]{buffer.toString()});
				logger.info(buffer.toString() + ",mq_size:" + mq_size + "(" + (System.currentTimeMillis() - begin)
						+ "ms)");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				logger.error(json);
			}
		}
	}
	/**
	 * Writes one failure record pair per recipient number and per message segment, covering
	 * unicom, then mobile, then telecom numbers. m is a running sequence number shared across all
	 * three carriers.
	 */
	private void writeApiFailFile(AuditApiTask taskInfo, String source) throws Exception {
		String unicomMdns = taskInfo.getUnicommdns();
		String mobileMdns = taskInfo.getMobilemdns();
		String telcomMdns = taskInfo.getTelcommdns();
		String sn = taskInfo.getSn();
		String taskId = taskInfo.getTaskId();
		String content = taskInfo.getContent();
		String spId = taskInfo.getSpId();
		int length = 0;
		// Segment count: up to 70 characters is one segment, and longer text uses 67 characters
		// per segment. For example, 71 characters gives (70/67)+1 = 2, and 140 gives (139/67)+1 =
		// 3.
		if (content.length() <= 70) {
			length = 1;
		} else {
			length = ((content.length() - 1) / 67) + 1;
		}
		int m = 0;
		if (unicomMdns != null && !"".equals(unicomMdns)) {
			String[] unicomMdn = unicomMdns.split(",");
			if (unicomMdn != null && unicomMdn.length > 0) {
				for (int i = 0; i < unicomMdn.length; i++) {
					String mdn = unicomMdn[i];
					for (int j = 0; j < length; j++) {
						// Message id has the form taskId_number_segmentIndex, with the segment
						// index starting at 0.
						String msgId = taskId + "_" + mdn + "_" + j;
						writeFail(spId, taskId, content, msgId, m, mdn, j, length, source,sn);
						m++;
					}
				}
			}
		}
		if (mobileMdns != null && !"".equals(mobileMdns)) {
			String[] mobileMdn = mobileMdns.split(",");
			if (mobileMdn != null && mobileMdn.length > 0) {
				for (int i = 0; i < mobileMdn.length; i++) {
					String mdn = mobileMdn[i];
					for (int j = 0; j < length; j++) {
						String msgId = taskId + "_" + mdn + "_" + j;
						writeFail(spId, taskId, content, msgId, m, mdn, j, length, source,sn);
						m++;
					}
				}
			}
		}
		if (telcomMdns != null && !"".equals(telcomMdns)) {
			String[] telcomMdn = telcomMdns.split(",");
			if (telcomMdn != null && telcomMdn.length > 0) {
				for (int i = 0; i < telcomMdn.length; i++) {
					String mdn = telcomMdn[i];
					for (int j = 0; j < length; j++) {
						String msgId = taskId + "_" + mdn + "_" + j;
						writeFail(spId, taskId, content, msgId, m, mdn, j, length, source,sn);
						m++;
					}
				}
			}
		}
	}

	/**
	 * For each segment, increments four per-day counters named like
	 * stat_<yyyyMMdd>_submitresp_count_0, then appends one submit record and one arrive record.
	 * The date is re-read for each key, so keys made around midnight can fall on different days.
	 */
	private void writeFail(String spId, String taskId, String content, String msgId, int seqNo, String mdn, int num,
			int size, String source, String sn) throws Exception {
		String key = "stat_" + sdf.format(new Date()) + "_submitresp_count_0";
		JedisUtil.incr(key);
		key = "stat_" + sdf.format(new Date()) + "_submitresp_fail_0";
		JedisUtil.incr(key);
		String submitStr = getSubmitString(spId, taskId, content, msgId, seqNo, mdn, num, size, sn, source);
		submit_writer.writeRecord(submitStr);

		key = "stat_" + sdf.format(new Date()) + "_report_count_0";
		JedisUtil.incr(key);
		key = "stat_" + sdf.format(new Date()) + "_report_fail_0";
		JedisUtil.incr(key);
		String arriveStr = getReportString(spId, taskId, msgId, mdn, num, size, sn, source, content);
		arrive_writer.writeRecord(arriveStr);
	}

	/**
	 * Builds a tab-separated failure submit line with fixed RESULT=1, DESC and CHANNELID=0. SN and
	 * SOURCE are added only when they are non-empty.
	 */
	public String getSubmitString(String spId, String taskId, String content, String msgId, int seqNo, String mdn,
			int num, int size, String sn, String source) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=").append(taskId);
		buffer.append("\t").append("MESSAGEID=").append(msgId);
		buffer.append("\t").append("SEQUENCENO=").append(seqNo);
		buffer.append("\t").append("SIZES=").append(size);
		buffer.append("\t").append("MDN=").append(mdn);// 手机号码
		buffer.append("\t").append("NUM=").append(num);// 序号
		buffer.append("\t").append("RESULT=").append("1");
		buffer.append("\t").append("DESC=GB:0012");// 错误码
		buffer.append("\t").append("CALLMDN=10699000");
		// Line breaks become form feeds and tabs are removed, so the content cannot break the
		// one-line, tab-separated record.
		buffer.append("\t").append("CONTENT=").append(
				content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		buffer.append("\t").append("SPID=").append(spId);
		// SEND_TIME uses the dashed yyyy-MM-dd HH:mm:ss format, unlike the compact timestamps in
		// the report line.
		buffer.append("\t").append("SEND_TIME=").append(FORMAT.format(new Date()));
		buffer.append("\t").append("CHANNELID=0");
		if (sn != null && !"".equals(sn)) {
			buffer.append("\t").append("SN=").append(sn);
		}
		if (source != null && !"".equals(source)) {
			buffer.append("\t").append("SOURCE=").append(source);
		}
		return buffer.toString();
	}

	/**
	 * Builds the matching failure report line. ARRIVE_TIME and SENDTIME share one reportTime value
	 * in yyyyMMddHHmmss, so both fields are always equal.
	 */
	public static String getReportString(String spId, String taskid, String msgId, String mdn, int num, int size,
			String sn, String source, String content) {
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=").append(spId);
		buff.append("\t").append("MESSAGEID=").append(msgId);
		buff.append("\t").append("CHANNELID=0");
		buff.append("\t").append("CALLMDN=10699000");
		buff.append("\t").append("MDN=").append(mdn);
		buff.append("\t").append("NUM=").append(num);
		buff.append("\t").append("RESULT=1");
		buff.append("\t").append("DESC=").append("GB:0012");
		buff.append("\t").append("ARRIVE_TIME=");
		String reportTime = REPORT_FORMAT.format(new Date());
		buff.append(reportTime);
		buff.append("\t").append("TASKID=").append(taskid);
		buff.append("\t").append("SIZES=").append(size);
		buff.append("\t").append("SENDTIME=").append(reportTime);
		// Content is cleaned the same way as in getSubmitString, keeping the record on one line.
		buff.append("\t").append("CONTENT=").append(
				content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		buff.append("\t");
		if (sn != null && !"".equals(sn)) {
			buff.append("\t").append("SN=").append(sn);
		}
		if (source != null && !"".equals(source)) {
			buff.append("\t").append("SOURCE=").append(source);
		}
		return buff.toString();
	}
	
}
