// 替身(stand-in): 代替告警短信网关 (send_sms_url /sms/send)、回复短信发送接口 (SEND_URL /reply/send) 和企业微信接口 (/cgi-bin/*)
// 用法: HttpStub [端口, 默认 18080] [日志文件, 默认 var/stubs/http.log], 每个请求记一行: 时间 方法 路径 查询串 请求体
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpStub implements HttpHandler {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private final OutputStream logOut;

	public HttpStub(String logFile) throws IOException {
		File f = new File(logFile);
		if (f.getAbsoluteFile().getParentFile() != null) {
			f.getAbsoluteFile().getParentFile().mkdirs();
		}
		logOut = new FileOutputStream(f, true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		String logFile = args.length > 1 ? args[1] : "var/stubs/http.log";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpStub(logFile));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("HttpStub listening on 127.0.0.1:" + port + ", log " + logFile);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(readAll(ex.getRequestBody()), "UTF-8");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			body = URLDecoder.decode(body, "UTF-8");
		}
		log(ex.getRequestMethod() + " " + path + " " + (query == null ? "" : URLDecoder.decode(query, "UTF-8")) + " " + body);

		int code = 200;
		String answer;
		String answerType = "application/json;charset=UTF-8";
		if ("/sms/send".equals(path)) {
			// 短信网关: 纯文本, result=0 为成功
			answer = "result=0&description=success&taskid=" + System.currentTimeMillis() + "&faillist=";
			answerType = "text/plain;charset=UTF-8";
		} else if ("/reply/send".equals(path)) {
			answer = "{\"code\":0,\"msg\":\"success\"}";
		} else if ("/cgi-bin/gettoken".equals(path)) {
			answer = "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"" + UUID.randomUUID().toString().replace("-", "")
					+ "\",\"expires_in\":7200}";
		} else if ("/cgi-bin/message/send".equals(path)) {
			answer = "{\"errcode\":0,\"errmsg\":\"ok\"}";
		} else {
			code = 404;
			answer = "not found";
			answerType = "text/plain;charset=UTF-8";
		}
		byte[] out = answer.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", answerType);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private synchronized void log(String line) throws IOException {
		line = sdf.format(new Date()) + " " + line.replace("\r", "\\r").replace("\n", "\\n") + "\n";
		logOut.write(line.getBytes("UTF-8"));
		logOut.flush();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
