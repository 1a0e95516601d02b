/*
 * Sets up a Proxool connection pool from ProxoolConf.xml and hands out pooled JDBC connections by
 * alias. configure must run first so the aliases exist; after that getConnection asks
 * DriverManager for "proxool." plus an alias, with db_appuser as the default. Failures are logged
 * and surface to callers only as a null connection.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(DbUtil.class);

	public static void configure(){
		try {
			// Resolves the classpath root directory, so ProxoolConf.xml must sit at that root, not
			// inside a jar.
			String appDir = DbUtil.class.getClassLoader().getResource("").getPath();
			LOGGER.info("proxool.dbpool appDir:" + appDir);
			String path = appDir + File.separator + "ProxoolConf.xml";
			JAXPConfigurator.configure(path,false);
			LOGGER.info("proxool.dbpool init succ!");
		} catch (ProxoolException e){
			LOGGER.error("proxool.dbpool init error!",e);
		}
	}

	public static Connection getConnection(){
		Connection conn = null;
		try {
			Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
			conn = DriverManager.getConnection("proxool.db_appuser");
		} catch (Exception e){
			LOGGER.error("proxool.db_appuser getConnection error!",e);
		}
		return conn;
	}

	/**
	 * With db "reports" the URL becomes "proxool.reports"; a null db falls back through getDbName
	 * to "proxool.db_appuser".
	 */
	public static Connection getConnection(String db){
		Connection conn = null;
		try {
			String dbName = DbUtil.getDbName(db);
			Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
			conn = DriverManager.getConnection("proxool."+dbName);
		} catch (Exception e){
			LOGGER.error("proxool.db_appuser getConnection error, db:"+db,e);
		}
		return conn;
	}

	public static String getDbName(String db) {
		if (db==null){
			db="db_appuser";
		}
		return db;
	}

	/**
	 * Statement is closed before its connection; each close has its own try so a failure on one
	 * still lets the other run, and null arguments are skipped.
	 */
	public static void closeDbConnection(PreparedStatement preparedStatement,Connection connection){
		if(preparedStatement != null){
			try {
				preparedStatement.close();
			} catch (Exception e){
				LOGGER.error("close preparedStatement error",e);
			}
		}
		if(connection != null){
			try {
				connection.close();
			} catch (Exception e){
				LOGGER.error("close connection error",e);
			}
		}
	}
}
