/*
 * Keeps an in-memory list of channel access numbers that a background thread reloads from a synced
 * text file. getInstance creates and starts the single thread, and run calls process once a
 * minute. process rereads the data file when its .done marker has a newer modification time than
 * the last load, or on every pass when no marker exists. readFile builds a fresh list and swaps it
 * into the shared static field that getAccessNum returns.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 定时从同步文件加载通道接入号信息
 * 
 */
public class WordChannelAccessNumHandler extends HookThread {
	private static Logger log = Logger.getLogger(WordChannelAccessNumHandler.class);
	private static List<String> accessNum = new ArrayList<String>();
	private static WordChannelAccessNumHandler instance = null;
	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sp_word_channel_accessnum" + File.separator;
	private static String file_name = file_path + "sp_accessnum";
	private static String file_done = file_path + "sp_accessnum.done";
	/**
	 * Modification time of the .done marker at the last reload. It starts at 0, so the first
	 * marker found always triggers a load.
	 */
	private static long lastmodify = 0;

	public static synchronized WordChannelAccessNumHandler getInstance() {
		if (instance == null) {
			instance = new WordChannelAccessNumHandler();
			instance.start();
		}
		return instance;
	}

	public void process() {
		try {
			File done_file = new File(file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				// The marker must be strictly newer. An unchanged marker skips the reload.
				if (done_lastmodify > lastmodify) {
					log.debug("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					readFile();
					lastmodify = done_lastmodify;
				}
			} else {
				readFile();
				log.debug("sp_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				// The sleep runs before process, so the first load happens about 60 seconds after
				// start rather than at once.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}

	private static void readFile() {
		LineNumberReader read = null;
		try {
			log.info("read file:" + file_name);
			File file = new File(file_name);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				int i = 1;
				List<String> accessNumList = new ArrayList<String>();

				while ((line = read.readLine()) != null) {
					String[] ss = line.split(",");
					// Lines with fewer than three comma-separated fields are skipped, and fields
					// after the third are ignored.
					if (ss == null || ss.length < 3) {
						continue;
					}
					String spid = ss[0];
					String callmdn = ss[1];
					String channelid = ss[2];
					// A line spid,callmdn,channelid is stored as "channelid_callmdn,spid". For
					// example, "100,95555,7" becomes "7_95555,100".
					accessNumList.add(channelid + "_" +callmdn + "," + spid);
				}
				// The list is swapped in one assignment after the whole file is read. A missing
				// file, or an exception thrown before this point, leaves the previous list in
				// place.
				accessNum = accessNumList;
				log.info("sp info size:" + i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			if (read != null) {
				try {
					read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static List<String> getAccessNum() {
		return accessNum;
	}

}
