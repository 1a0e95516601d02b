/*
 * Caches the access numbers of three carriers, read from a synced text file. A single background
 * thread, started by getInstance, rereads the file once a minute. A companion .done file acts as
 * the change signal: its modification time is compared with the last one seen, and the file is
 * reread only when that time is newer. Readers fetch the arrays through static getters.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;

import org.apache.log4j.Logger;

public class ChannelAccessNumHandler extends HookThread {
	private static Logger log = Logger.getLogger(ChannelAccessNumHandler.class);

	private static String unicom[] = null;
	private static String mobile[] = null;
	private static String telecom[] = null;
	
	private static ChannelAccessNumHandler instance = null;
	
	private static String file_path = SystemMessage.getString("sync_file_path")
			+ File.separator + "channel_access_num" + File.separator;
	private static String file_name = file_path + "access_num";
	private static String file_done = file_path + "access_num.done";

	private static long lastmodify = 0;

	/**
	 * Synchronized lazy creation ensures only one handler thread is created and started.
	 */
	public synchronized static ChannelAccessNumHandler getInstance(){
		if(instance == null){
			instance = new ChannelAccessNumHandler();
			instance.start();
		}
		return instance;
	}

	public void process() {
		try {
			File done_file = new File(file_done);

			// While the .done file is missing, the access file is reread on every pass and
			// lastmodify stays unchanged.
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();

				if (done_lastmodify > lastmodify) {
					log.debug("sp_file_done new modify time "
							+ new Date(done_lastmodify) + ",lastmodify "
							+ new Date(lastmodify));
					readFile();
					// lastmodify is set after readFile returns. readFile catches its own errors,
					// so a failed read still counts as handled for that timestamp.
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

	public void run() {
		while (true) {
			try {
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}

	// 从文件读取各运营商的接入号
	private static void readFile() {
		LineNumberReader read = null;
		try {
			log.info("read file:" + file_name);
			File file = new File(file_name);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(
						new FileInputStream(file),"utf-8"));
				String line = null;
				int i = 1;
				// Each line is split on commas. Lines after the third are read but ignored, and a
				// file with fewer lines leaves the remaining arrays as they were.
				while ((line = read.readLine()) != null) {
					// line 1: unicom, line 2: mobile, line 3: telecom
					if(i==1){
						unicom = line.split(",");
					}
					if(i==2){
						mobile = line.split(",");
					}
					if(i==3){
						telecom = line.split(",");
					}
					i++;
				}
				log.info("sp info size:" + i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}



	public static String[] getUnicom() {
		return unicom;
	}



	public static void setUnicom(String[] unicom) {
		ChannelAccessNumHandler.unicom = unicom;
	}



	public static String[] getMobile() {
		return mobile;
	}



	public static void setMobile(String[] mobile) {
		ChannelAccessNumHandler.mobile = mobile;
	}



	public static String[] getTelecom() {
		return telecom;
	}



	public static void setTelecom(String[] telecom) {
		ChannelAccessNumHandler.telecom = telecom;
	}



}
