/*
 * Looks up values in sms_system_config by config_key, either one key at a time or many keys in a
 * single IN query. Both methods take a connection from DbUtil and release it with
 * DbUtil.closeDbConnection in finally. Both return null when no connection is obtained or the
 * query throws, logging the key or keys involved.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConfigDAO {
    private final Logger logger = LoggerFactory.getLogger(SystemConfigDAO.class);

    /**
     * Returns null in three cases the caller cannot tell apart: no row for the key, a row whose
     * value is NULL, and a connection or query failure. When several rows share the key, only the
     * first one returned is read.
     */
    public String getSystemConfig(String configKey){
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("get connection failed, configKey: {}", configKey);
                return null;
            }

            String sql = "select value from sms_system_config where config_key = ?";
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, configKey);
            ResultSet resultSet = preparedStatement.executeQuery();
            if(!resultSet.next()){
                return null;
            }
            return resultSet.getString("value");
        } catch (Exception e) {
            logger.error("get system config exception, configKey: {}", configKey, e);
        }finally {
            DbUtil.closeDbConnection(preparedStatement,connection);
        }
        return null;
    }

    public Map<String,String> getSystemConfig(List<String> configKeys){
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("get connection failed, configKey: {}", JSONObject.toJSON(configKeys));
                return null;
            }
            // Builds one placeholder per key, so three keys give "?,?,?". The loop below binds key
            // i to parameter i+1 because JDBC parameters are numbered from 1.
            String placeholders = String.join(",", Collections.nCopies(configKeys.size(), "?"));
            String sql = "select config_key,value from sms_system_config where config_key in ("+placeholders+")";
            preparedStatement = connection.prepareStatement(sql);
            for(int i = 0; i < configKeys.size(); i++){
                preparedStatement.setString(i+1, configKeys.get(i));
            }
            ResultSet resultSet = preparedStatement.executeQuery();
			// Keys with no row are simply absent, so an empty map means none matched, while null
			// means failure. If a key appears in several rows, the last one read wins.
			Map<String,String> map = new HashMap<>();
            while(resultSet.next()){
                String config_key = resultSet.getString("config_key");
                String value = resultSet.getString("value");
                map.put(config_key,value);
            }
            return map;
        } catch (Exception e) {
            logger.error("get system config exception, configKey: {}", JSONObject.toJSON(configKeys), e);
        }finally {
            DbUtil.closeDbConnection(preparedStatement,connection);
        }
        return null;
    }
}
