/*
 * Wraps one static HttpClient backed by a multithreaded connection manager that allows 500
 * connections per host and in total, with a 5 s connect and 30 s read timeout. Three helpers use
 * it: a static JSON POST, a GET, and a form POST; getInstance returns a lazily created singleton
 * but the instance keeps no state of its own, so every call shares the same client and pool. Each
 * helper releases its connection in finally so pooled connections return to the manager.
 */
package cn.com.talrolor.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

public class HttpUtil {

    private static final Logger logger = Logger.getLogger(HttpUtil.class);
    private static HttpClient httpclient = null;

    static {
        MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = manager.getParams();
        params.setDefaultMaxConnectionsPerHost(500);
        params.setMaxTotalConnections(500);
        //连接超时
        params.setConnectionTimeout(5000);
        //读取数据超时
        params.setSoTimeout(30000);
        httpclient = new HttpClient(manager);
    }

    private static HttpUtil api = null;

    public static synchronized HttpUtil getInstance() {
        if (api == null) {
            api = new HttpUtil();
        }
        return api;
    }

    public static String postHttpJsonData(String postUrl, String requestStr, String charsetType) {
        // This charset is written into the shared client parameters, so it stays in force for
        // later requests from any thread until another call overwrites it.
        httpclient.getParams().setParameter("http.protocol.content-charset", charsetType);
        PostMethod postMethod = new PostMethod(postUrl);
        String result = "";
        try {
            RequestEntity entity = new StringRequestEntity(requestStr,"application/json","UTF-8");
            postMethod.setRequestEntity(entity);
            postMethod.setRequestHeader("Content-Type", "application/json;charset=UTF-8");
            httpclient.executeMethod(postMethod);
            // The body is decoded with the caller's charset, which may differ from the UTF-8 used
            // to encode the request.
            result = new String(postMethod.getResponseBody(), charsetType);
            // Every completed request blocks the caller an extra 500 ms before returning.
            Thread.sleep(500L);
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            postMethod.releaseConnection();
        }
        return result;
    }

    public String getHttpData(String getUrl) {
        // Like postHttpJsonData, this rewrites the shared client charset, here fixed to UTF-8.
        httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        GetMethod getMethod = new GetMethod(getUrl);
        String result = "";
        try {
            httpclient.executeMethod(getMethod);
            result = new String(getMethod.getResponseBody(), "UTF-8");
            Thread.sleep(500L);
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
        return result;
    }

    /**
     * Despite its name this sends a POST with each map entry as a form parameter. An empty or null
     * url returns null with no request, a null map sends no parameters, and any exception is
     * logged with the url and yields null.
     */
    public String getHttpData(String url, Map<String, String> map) {
        long begin = System.currentTimeMillis();
        if (url == null || "".equals(url)) {
            return null;
        }
        String response = null;
        PostMethod post = new PostMethod(url);
        try {
            post.getParams().setParameter("http.protocol.content-charset", "utf-8");
            if (map != null) {
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = map.get(key);
                    post.addParameter(key, value);
                }
            }
            httpclient.executeMethod(post);
            response = post.getResponseBodyAsString();
            // The elapsed time covers parameter setup, the request and reading the whole body.
            long end = System.currentTimeMillis();
            if (logger.isDebugEnabled()){
                logger.debug(map + " response string:"+response+"("+(end-begin)+"ms)");
            }
        } catch (Exception e) {
            logger.error(url+"_"+e.getMessage(),e);
        } finally {
            post.releaseConnection();
        }
        return response;
    }
}
