/*
 * Base class for DAOs that insert one record or a batch of records built from Maps through a
 * single prepared insert statement. A subclass's init supplies insertSql and the BindDefine array;
 * open gets a connection, calls init and prepares the statement; bind copies record values in
 * defines order into parameters 1..n; process runs the statement and always calls close at the
 * end. conn and insertStatement are per-instance fields that each process call reopens and closes,
 * so calls on one instance must not overlap. For single inserts, process(Map) switches the session
 * to utf8mb4 either before the insert, when emoji are found, or after a character-set failure, and
 * then tries again once.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.channel.parser.handler.SequenceHandler;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseDAO {
	protected static Log logger = LogFactory.getLog(BaseDAO.class);
	/**
	 * Set by open and released by close; the utf8mb4 statements in process run on this same
	 * connection so that they affect the insert that follows.
	 */
	private Connection conn;
	protected String insertSql;
	private PreparedStatement insertStatement;

	/**
	 * Definition i describes JDBC parameter i + 1 of insertSql.
	 */
	protected BindDefine[] defines;

	public BaseDAO() {

	}

	public abstract void init() throws SQLException;

	public void close() {
		try {
			if (this.insertStatement != null) {
				this.insertStatement.close();
			}
			if (this.conn != null) {
				this.conn.close();
			}
		} catch (Exception e) {
			logger.warn("Failed to close the insert statement.", e);
		}
	}

	public void open() throws SQLException {
		// The connection comes first and init second, so a subclass can build insertSql before it
		// is prepared just below.
		conn = DbUtil.getConnection();
		this.init();
		
		insertStatement = conn.prepareStatement(insertSql);
		
	}


	public boolean process(Map record) throws Exception {
		logger.debug("SubmitDbHandler processing....");
		PreparedStatement ps = null;
		try {
			this.open();
			this.bind(record);
			/*
			 * UTF8字符编码 3个字节的UTF-8  1110xxxx 10xxxxxx 10xxxxxx 
			 * 4个字节的UTF-8  11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
			 * 
			 * 汉字在UTF-8中 用 3个字节表示
			 * 
			 * 
			 * Mysql 的某些版本中  utf8 最大只支持到三个字节
			 * 四个字节的字符无法正常存储，
			 * 升级到utf8mb4 可以解决该问题。
			 */
			
			if(insertSql.contains("SMS_RESEND") || insertSql.contains("SMS_REPLY_RECORD") || insertSql.contains("SMS_SUBMIT")){
				logger.debug("set names utf8mb4...");
				// Only for inserts into these three tables, and only when one of the content
				// fields holds an emoji, is the session switched to utf8mb4 before the insert;
				// both upper- and lower-case keys are checked.
				if (Tools.containsEmoji(record.get("CONTENT")) 
						|| Tools.containsEmoji(record.get("RES_CONTENT")) 
						|| Tools.containsEmoji(record.get("content"))
						|| Tools.containsEmoji(record.get("res_content"))) {
					ps = conn.prepareStatement("set names utf8mb4");
					ps.execute();
				}
			}
			insertStatement.execute();
			return true;
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			logger.warn("Failed to process the record. record = " + record, e);
			// For SQLState HY000 or an "Incorrect string value" message, the charset is switched
			// and the insert runs once more; if that retry throws, the exception leaves process
			// after finally has run, instead of giving false.
			if("HY000".equalsIgnoreCase(e.getSQLState()) || (e.getMessage() != null && e.getMessage().contains("Incorrect string value"))) {
				logger.info("HY000:####set names utf8mb4...");
				ps = conn.prepareStatement("set names utf8mb4");
				ps.execute();
				insertStatement.execute();
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("Failed to process the record. record = " + record, e);
			return false;
		} finally {
			this.close();
			if(ps != null){
				ps.close();
			}
		}
	}

	/**
	 * All records are bound into one batch on one statement, and executeBatch gives one update
	 * count per record; a null list or any failure gives null and no partial counts.
	 */
	public int[] process(List<Map> records) throws Exception {
		logger.debug("SubmitDbHandler processing....");
		try {
			if (records == null) {
				return null;
			}
			this.open();
			for (int i = 0; i < records.size(); i++) {
				Map record = records.get(i);
				this.bind(record);
				insertStatement.addBatch();
			}
			return insertStatement.executeBatch();
		} catch (SQLException e) {
			logger.warn(e.getMessage(), e);
			return null;
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			return null;
		} finally {
			this.close();
		}
	}

	private void bind(int paramIndex, String value, BindDefine define) throws SQLException, IllegalArgumentException {
		// Chooses the setter from the define's type; any unknown type is bound as a string.
		switch (define.getType()) {
		case BindDefine.TYPE_INTEGER:
			bindInteger(insertStatement, paramIndex, value, define);
			break;
		case BindDefine.TYPE_STRING:
			bindString(insertStatement, paramIndex, value, define);
			break;
		case BindDefine.TYPE_TIMESTAMP:
			bindTimeStamp(insertStatement, paramIndex, value, define);
			break;
		default:
			bindString(insertStatement, paramIndex, value, define);
		}
	}

	private void bind(Map record) throws SQLException, IllegalArgumentException {
		for (int i = 0; i < this.defines.length; i++) {
			BindDefine define = defines[i];
			String key = define.getKey();
			try {
				String value = (String) record.get(key);
				// Whatever the record holds under "ID" is replaced by a new
				// SequenceHandler.nextId() value on every bind.
				if("ID".equals(key)){
					value = SequenceHandler.nextId();
				}
				this.bind(i + 1, value, define);

			} catch (IllegalArgumentException e) {
				// The logged index i is zero-based, while the JDBC parameter is i + 1.
				logger.warn("Failed to process NO." + i + " paramter. key = " + key + ", value = " + record.get(key)
						+ ", define = " + define);
				throw e;
			} catch (SQLException e) {
				logger.warn("Failed to process NO." + i + " paramter. key = " + key + ", value = " + record.get(key)
						+ ", define = " + define);
				throw e;
			}
		}
	}

	private void bindInteger(PreparedStatement st, int paramIndex, String value, BindDefine define) throws SQLException {
		long longValue = 0;
		if (null == value) {
			value = define.getDefaultValue();
		}
		// A value that is missing and has no default, or that is empty, binds as 0; only null is
		// replaced by the default here, whereas bindString replaces the empty string too.
		if (null == value || 0 == value.length()) {

		} else {
			longValue = Long.parseLong(value);
		}

		// The array is indexed before the length check, so getLength() must be a valid index.
		// Negative values are always rejected; with a length whose limit is 1000, "999" binds and
		// "1000" throws IllegalArgumentException.
		int limit = BindDefine.INTEGER_LIMITS[define.getLength()];
		if (longValue >= 0 && (define.getLength() <= 0 || longValue < limit )) {
			st.setLong(paramIndex, longValue);
		} else {
			throw new IllegalArgumentException("Illegal Parameter. paramIndex = " + paramIndex + ", value = " + value
					+ ", define = " + define + ", limit = " + limit);
		}
	}

	private void bindString(PreparedStatement st, int paramIndex, String value, BindDefine define) throws SQLException {
		String stringValue = "";
		if (null == value || "".equals(value)) {
			value = define.getDefaultValue();
		}
		if (null == value || 0 == value.length()) {
			
		} else {
			stringValue = value;
		}
		stringValue = checkStringLength(stringValue, paramIndex, define);
		st.setString(paramIndex, stringValue);
	}

	private void bindTimeStamp(PreparedStatement st, int paramIndex, String value, BindDefine define)
			throws SQLException {
		// The value is parsed as milliseconds since the epoch; null or empty binds Timestamp(0).
		long timeValue = 0;

		if (null == value) {
			value = define.getDefaultValue();
		}
		if (null == value || 0 == value.length()) {

		} else {
			timeValue = Long.parseLong(value);
		}

		st.setTimestamp(paramIndex, new Timestamp(timeValue));
	}

	/**
	 * Length is counted in UTF-8 bytes. When the value is too long, it is cut to getLength()
	 * bytes, moving the cut back to the start of a character.
	 */
	private static String checkStringLength(String stringValue, int paramIndex, BindDefine define) {

		try {
			byte[] data = stringValue.getBytes("UTF-8");
			if (data.length <= define.getLength()) {
				return stringValue;
			}

			// step back over UTF-8 continuation bytes so no character is cut in half
			int len = define.getLength();
			// Moves back while the byte at the cut is a 10xxxxxx continuation byte. With limit 3
			// and "a汉字" (bytes 0 to 6), data[3] and data[2] are continuation bytes and data[1] is
			// not, so len becomes 1 and the result is "a".
			while ((0x80 == (data[len] & 0xC0))) {
				len--;
			}
			String trimmedValue = new String(data, 0, len, "UTF-8");

			if (logger.isDebugEnabled()) {
				logger.debug("Illegal Parameter. paramIndex = " + paramIndex + ", value = " + stringValue
						+ ", trimedValue = " + trimmedValue + ", define = " + define);
			}

			return trimmedValue;
		} catch (Exception e) {
			logger.warn("Failed to do utf8SubString.", e);
		}
		// If encoding or decoding fails, the untrimmed value is bound.
		return stringValue;

	}
	
	/**
	 * The statement and the connection are closed in separate try blocks, so a failure closing the
	 * statement still lets the connection be closed.
	 */
	protected void closeDbConnection(Connection conn, PreparedStatement ps) {
		try {
			if(ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			logger.warn("Failed to close db statement:"+e.getMessage(), e);
		}
		try {
			if(conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.warn("Failed to close db connection:"+e.getMessage(), e);
		}
	}

}
