/*
 * Maps number prefixes to province and city using an in-memory ConcurrentHashMap loaded from CSV
 * lines. init reads a base file once and then starts a background thread that rereads a second
 * file every minute; lookups run against the map at any time. Entries are only added or
 * overwritten, never removed, so a prefix dropped from a file keeps its last value.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.entry.MdnRegion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdnProvinceUtil {
	
	private final static Logger log = LoggerFactory.getLogger(MdnProvinceUtil.class);
	
	private static Map<String,MdnRegion> mdnRegionMap = new ConcurrentHashMap<>();
	
	/**
	 * Base directory for the initial file, derived from sync_file_path; if that key yields null
	 * the path begins with the text "null".
	 */
	private static String file_path = SystemMessage.getString("sync_file_path")+File.separator+"mdn-region"+File.separator;
	/**
	 * Directory watched by the reload thread, defaulting to the given path when mdn_region_file is
	 * unset.
	 */
	private static String file_path_dy = SystemMessage.getString("mdn_region_file","/data/public_send/sync_file/mdn_region/");
	
	public static void init(){
		BufferedReader reader = null;
		try {
			String fileName = "mdn-region.csv";
			String dir = file_path;
			log.info("init file dir:"+dir);
			File initFile = new File(dir, fileName);
			// Falls back to a second fixed directory; if neither holds the file, init returns
			// early and the reload thread is never started.
			if (!initFile.exists()) {
				dir = "/opt/yxt/projects/channel-log-parser/conf/";
				initFile = new File(dir, fileName);
				if (!initFile.exists()) {
					return;
				}
			}
			// The base file is read with the platform default charset, while the reload file is
			// read as UTF-8.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(initFile)));
			String line = null;
			while ((line = reader.readLine())!=null){
				// Columns are index 1 prefix, 2 province, 3 city; column 0 is ignored and lines
				// with fewer than four fields are skipped, e.g. "x,133,P,C" maps "133" to province
				// P, city C. A repeated prefix keeps the last line seen.
				String[] mdn_p = line.split(",");
				if(mdn_p!=null&&mdn_p.length>=4){
					String mdn_prefix = mdn_p[1];
					String province = mdn_p[2];
					String city = mdn_p[3];
					MdnRegion region = new MdnRegion();
					region.setProvince(province);
					region.setCity(city);
					mdnRegionMap.put(mdn_prefix,region);
				}
			}
			// Constructing the thread starts it, so each successful init call launches one more
			// polling thread.
			new MdnRegionDy();
			log.info("init mdnRegionMap size:"+mdnRegionMap.size());
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			try {
				if(reader!=null){
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the literal "未知" when the prefix is unknown or its province is null or empty, so
	 * callers never get null here.
	 */
	public static String getMdnProvince(String mdn_prefix){
		MdnRegion region = mdnRegionMap.get(mdn_prefix);
		String province = "未知";
		if(region!=null){
			province = region.getProvince();
			if(province==null||"".equals(province)){
				province = "未知";
			}
		}
		return province;
	}
	
	/**
	 * Unlike the province lookup, this returns null for an unknown prefix and passes through an
	 * empty city unchanged.
	 */
	public static String getMdnCity(String mdn_prefix){
		MdnRegion region = mdnRegionMap.get(mdn_prefix);
		String city = null;
		if(region!=null){
			city = region.getCity();
		}
		return city;
	}
	
	static class MdnRegionDy extends Thread{

		private String mdn_number_file = file_path_dy+"mdnRegionDy";
		private String mdn_number_file_done = file_path_dy+"mdnRegionDy.done";
		/**
		 * Modification time of the done file as of the last reload; 0 means none yet, so the first
		 * done file seen always triggers a load.
		 */
		private long lastmodify  = 0L;

		public MdnRegionDy(){
			start();
		}

		public void run(){
			log.info("mdn_number_file start");
			// Polls forever once a minute; an interrupt is printed and the loop simply continues.
			while (true){
				process();
				try {
					Thread.sleep(1000*60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void process(){
			try{
				File done_file = new File(mdn_number_file_done);
				// The done file acts as a signal: the data file is reloaded only when the done
				// file's timestamp moves past the stored one, which is updated after the read.
				if (done_file.exists()){
					long done_lastmodify = done_file.lastModified();
					if (done_lastmodify>lastmodify){
						log.info("mdn_number_file_done new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
						readMdnRegionFile();
						lastmodify = done_lastmodify;
					}
				} else {
					// With no done file present the data file is reread on every pass, about once
					// a minute.
					readMdnRegionFile();
					log.info("mdn_number_file_done exists");
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		
		private void readMdnRegionFile(){
			LineNumberReader read = null;
			try {
				log.info("mdn_number_file:"+mdn_number_file);
				File file = new File(mdn_number_file);
				// A missing data file is not an error; the map is left as is and only its size is
				// logged.
				if (file.exists()) {
					read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
					String line = null;
					while ((line = read.readLine())!=null){
						String[] mdn_p = line.split(",");
						if(mdn_p!=null&&mdn_p.length>=4){
							String mdn_prefix = mdn_p[1];
							String province = mdn_p[2];
							String city = mdn_p[3];
							MdnRegion region = new MdnRegion();
							region.setProvince(province);
							region.setCity(city);
							mdnRegionMap.put(mdn_prefix,region);
						}
					}
				}
				log.info("mdn_number mdnRegionMap:"+mdnRegionMap.size());
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				try {
					if(read != null){
						read.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
