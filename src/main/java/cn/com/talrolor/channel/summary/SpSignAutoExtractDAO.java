/*
 * Stores and updates rows of sms_sign_auto_extract, keeping Redis keys that point at each row.
 * Insert first takes message content from Redis key "<base>_content", then adds a row and caches
 * its generated id for 24 hours under "saesp_<base>". After that it deletes the content key.
 * updateSmsSignAutoExtractParams reads the id back from that key and adds to send_count.
 * checkRepeat finds a matching row from the last two days and caches its id under the same key.
 * Every method derives "<base>" the same way from the params' redis key.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.bo.SmsSignAutoExtractParams;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SpSignAutoExtractConstant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SP自动抽取参数Dao层
 */
public class SpSignAutoExtractDAO {

    private final Logger logger = LoggerFactory.getLogger(SpSignAutoExtractDAO.class);

    /**
     * Label shown in brackets at the start of every log line, telling apart the threads that share
     * this DAO.
     */
    private final String caller;

    public SpSignAutoExtractDAO(String caller) {
        this.caller = caller;
    }

    /**
     * Derives the base key by dropping the last "_" segment when there are more than six parts:
     * "a_b_c_d_e_f_g" becomes "a_b_c_d_e_f", read as "a_b_c_d_e_f_content". A key with six or
     * fewer parts is used as is. Content is replaced only by a non-blank cached value. Redis
     * errors are logged and ignored, so the insert goes on with whatever content params already
     * had.
     */
    private void fillSendContent(SmsSignAutoExtractParams params) {
        String redisKey = params.getRedisKey();
        if (StringUtils.isBlank(redisKey)) {
            logger.warn("[" + caller + "]start fill send content, but redis key is null,params:" + params);
            return;
        }
        String[] arr = redisKey.split("_");
        if (arr.length > 6) {
            redisKey = redisKey.substring(0, redisKey.lastIndexOf("_"));
        }
        try {
            String sendContentKey = redisKey + "_content";
            String sendContent = JedisUtil.get(sendContentKey);
            if (StringUtils.isNotBlank(sendContent)) {
                logger.info("[" + caller + "]start fill send content,redis key:" + sendContentKey + ",content:" + sendContent);
                params.setContent(sendContent);
            }
        } catch (Exception e) {
            logger.error("[" + caller + "]fill send content exception:" + e.getMessage(), e);
        }
    }

    /**
     * Same base-key derivation as fillSendContent; it is called only after an insert has affected
     * rows.
     */
    private void removeSendContentCache(SmsSignAutoExtractParams params) {
        String redisKey = params.getRedisKey();
        if (StringUtils.isBlank(redisKey)) {
            logger.warn("[" + caller + "]start remove send content, but redis key is null,params:" + params);
            return;
        }
        String[] arr = redisKey.split("_");
        if (arr.length > 6) {
            redisKey = redisKey.substring(0, redisKey.lastIndexOf("_"));
        }
        try {
            String sendContentKey = redisKey + "_content";
            JedisUtil.del(sendContentKey);
            logger.info("[" + caller + "]remove send content,redis key:" + sendContentKey);
        } catch (Exception e) {
            logger.error("[" + caller + "]remove send content exception:" + e.getMessage(), e);
        }
    }

    /**
     * 新增记录
     */
    public final int insertSmsSignAutoExtractParams(SmsSignAutoExtractParams params) {
        // Runs before the content check, so cached content can fill in a message whose own content
        // is blank.
        this.fillSendContent(params);
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("[" + caller + "]insertSmsSignAutoExtractParams getConnection is null,params:" + params);
                return 0;
            }
            final String content = params.getContent();
            // Returns 0 on blank content; callers treat 0 as a failed insert.
            if (StringUtils.isBlank(content)) {
                logger.warn("[" + caller + "]insertSmsSignAutoExtractParams content is null,params:" + params);
                return 0;
            }
            final Matcher matcher = SpSignAutoExtractConstant.EMOJI_PATTERN.matcher(content);
            // When the content matches the emoji pattern, the session charset is switched to
            // utf8mb4 first so that four-byte characters can be stored.
            if (matcher.find()) {
                ps = connection.prepareStatement("set names utf8mb4");
                ps.execute();
            }
            final String sql = "insert into sms_sign_auto_extract(sp_id,sign,channel_id,type,type_value,send_count," +
                    "summary_date, create_time, content) values(?,?,?,?,?,?,?,?,?)";
            ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, params.getSpId());
            ps.setString(2, params.getSign());
            ps.setString(3, params.getChannelId());
            ps.setString(4, params.getType());
            ps.setString(5, params.getTypeValue());
            ps.setLong(6, params.getValue());
            ps.setString(7, params.getStatTime());
            final String createTime = SpSignAutoExtractConstant.DEFAULT_FORMATTER.format(LocalDateTime.now());
            ps.setString(8, createTime);
            ps.setString(9, params.getContent());
            logger.info("[" + caller + "]insertSmsSignAutoExtractParams,sql:" + ps);
            int state = ps.executeUpdate();
            if (state > 0) {
                ResultSet resultSet = ps.getGeneratedKeys();
                if (resultSet.next()) {
                    long id = resultSet.getLong(1);
                    final String redisKey = params.getRedisKey();
                    // Same base derivation as fillSendContent; the new row id stored here for
                    // 86400 seconds is what updateSmsSignAutoExtractParams later reads.
                    final String sourceRedisKey = redisKey.split("_").length > 6 ? redisKey.substring(0, redisKey.lastIndexOf("_")) : redisKey;
                    final String repeatKey = "saesp_" + sourceRedisKey;
                    logger.info("[" + caller + "]cover repeat:" + repeatKey + ",value:" + id);
                    JedisUtil.setex(repeatKey, String.valueOf(id), 24 * 60 * 60);
                }
                // The content key is removed whenever the insert affected rows, even when no
                // generated key came back.
                removeSendContentCache(params);
            }
            return state;
        } catch (Exception e) {
            logger.error("[" + caller + "]insertSmsSignAutoExtractParams exception, params:" + params, e);
            return 0;
        } finally {
            DbUtil.closeDbConnection(ps, connection);
        }
    }

    /**
     * 更新次数
     */
    public final int updateSmsSignAutoExtractParams(SmsSignAutoExtractParams params) {
        // Needs the row id cached by insert or checkRepeat; with no redis key, nothing is updated
        // and 0 is returned.
        final String redisKey = params.getRedisKey();
        if (StringUtils.isBlank(redisKey)) {
            logger.warn("[" + caller + "]updateSmsSignAutoExtractParams redis key is null,params:" + params);
            return 0;
        }
        String[] arr = redisKey.split("_");
        String finalRedisKey = redisKey;
        if (arr.length > 6) {
            finalRedisKey = finalRedisKey.substring(0, finalRedisKey.lastIndexOf("_"));
        }
        final String cacheRepeatKey = "saesp_" + finalRedisKey;
        try {
            final String tableId = JedisUtil.get(cacheRepeatKey);
            if (StringUtils.isBlank(tableId)) {
                logger.warn("[" + caller + "]updateSmsSignAutoExtractParams get table id is null,not update,cache key:" + cacheRepeatKey);
                return 0;
            }
            // A cached value of "1" is refused in the same way as a missing one.
            if ("1".equals(tableId)) {
                logger.warn("[" + caller + "]updateSmsSignAutoExtractParams get table id is 1,not update,cache key:" + cacheRepeatKey);
                return 0;
            }
            params.setId(tableId);
        } catch (Exception e) {
            logger.error("[" + caller + "]updateSmsSignAutoExtractParams get cacheRepeatKey exception:" + e.getMessage(), e);
        }
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("[" + caller + "]updateSmsSignAutoExtractParams getConnection is null,params:" + params);
                return 0;
            }
            // The count is added inside SQL, so concurrent updates to one row add up instead of
            // overwriting each other.
            final String sql = "update sms_sign_auto_extract set send_count= (send_count + ?) where id = ?";
            ps = connection.prepareStatement(sql);
            ps.setLong(1, params.getValue());
            ps.setLong(2, Long.parseLong(params.getId()));
            logger.info("[" + caller + "]updateSmsSignAutoExtractParams sql:" + ps);
            return ps.executeUpdate();
        } catch (Exception e) {
            logger.error("[" + caller + "]updateSmsSignAutoExtractParams getConnection exception:" + e.getMessage(), e);
            return 0;
        } finally {
            DbUtil.closeDbConnection(ps, connection);
        }
    }

    /**
     * 重复次数检查
     *
     * @return repeatId
     */
    public final Long checkRepeat(SmsSignAutoExtractParams params) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("[" + caller + "]checkRepeat getConnection is null,params:" + params);
                return null;
            }
            final String sql = "select id from sms_sign_auto_extract where sp_id = ? and sign = ? and channel_id = ? and type = ? and summary_date = ? " +
                    "and create_time >= str_to_date(?, '%Y-%m-%d') and type_value = ?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, params.getSpId());
            ps.setString(2, params.getSign());
            ps.setString(3, params.getChannelId());
            ps.setString(4, params.getType());
            ps.setString(5, params.getStatTime());
            LocalDate now = LocalDate.now();
            // The formatter's output must be text that the '%Y-%m-%d' pattern in the SQL can
            // parse.
            ps.setString(6, SpSignAutoExtractConstant.TARGET_DATE_TIME_FORMATTER.format(now.minusDays(2)));
            ps.setString(7, params.getTypeValue());
            logger.info("[" + caller + "]checkRepeat sql:" + ps);
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                long id = resultSet.getLong("id");
                final String redisKey = params.getRedisKey();
                final String repeatKey = "saesp_" + (redisKey.split("_").length > 6 ? redisKey.substring(0, redisKey.lastIndexOf("_")) : redisKey);
                logger.info("[" + caller + "]no mode,query db cover repeatId fill value:"
                        + repeatKey + ",value:" + id);
                JedisUtil.setex(repeatKey, String.valueOf(id), 24 * 60 * 60);
                return id;
            }
            return null;
        } catch (Exception e) {
            logger.error("[" + caller + "]checkRepeat exception, params:" + params, e);
            return null;
        } finally {
            DbUtil.closeDbConnection(ps, connection);
        }
    }

}
