// 替身(stand-in): 代替告警邮件的 SMTP over SSL 服务器 (smtpServer:465, AlarmUtil.sendEmail), 任意账号密码都能登录, 邮件只记到日志文件
// 用法: SmtpsStub [端口, 默认 465] [keystore, 默认 var/stubs/smtp.jks] [密码, 默认 changeit] [日志文件, 默认 var/stubs/smtp.log]
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SmtpsStub implements Runnable {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static OutputStream logOut;
	private final Socket socket;

	public SmtpsStub(Socket socket) {
		this.socket = socket;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 465;
		String keystore = args.length > 1 ? args[1] : "var/stubs/smtp.jks";
		char[] password = (args.length > 2 ? args[2] : "changeit").toCharArray();
		String logFile = args.length > 3 ? args[3] : "var/stubs/smtp.log";

		// javax.mail 1.4.7 未设 mail.smtp.ssl.protocols 时只用 TLSv1, JDK 8u291+/17 默认禁用, 这里放开
		String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
		if (disabled != null) {
			Security.setProperty("jdk.tls.disabledAlgorithms", disabled.replaceAll("\\bTLSv1(\\.1)?\\s*,", ""));
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keystore);
		ks.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		File f = new File(logFile).getAbsoluteFile();
		f.getParentFile().mkdirs();
		logOut = new FileOutputStream(f, true);

		ServerSocket server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("SmtpsStub listening on 127.0.0.1:" + port + ", log " + logFile);
		while (true) {
			new Thread(new SmtpsStub(server.accept())).start();
		}
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			OutputStream out = socket.getOutputStream();
			reply(out, "220 127.0.0.1 ESMTP stand-in");
			String from = null;
			List<String> to = new ArrayList<String>();
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO")) {
					reply(out, "250-127.0.0.1\r\n250 AUTH LOGIN PLAIN");
				} else if (cmd.startsWith("HELO")) {
					reply(out, "250 127.0.0.1");
				} else if (cmd.startsWith("AUTH LOGIN")) {
					// 不校验账号密码; 带初始应答时用户名已给出
					if (line.trim().length() <= "AUTH LOGIN".length()) {
						reply(out, "334 VXNlcm5hbWU6");
						in.readLine();
					}
					reply(out, "334 UGFzc3dvcmQ6");
					in.readLine();
					reply(out, "235 2.7.0 Authentication successful");
				} else if (cmd.startsWith("AUTH PLAIN")) {
					if (line.trim().length() <= "AUTH PLAIN".length()) {
						reply(out, "334 ");
						in.readLine();
					}
					reply(out, "235 2.7.0 Authentication successful");
				} else if (cmd.startsWith("MAIL FROM:")) {
					from = line.substring(10).trim();
					to.clear();
					reply(out, "250 OK");
				} else if (cmd.startsWith("RCPT TO:")) {
					to.add(line.substring(8).trim());
					reply(out, "250 OK");
				} else if (cmd.equals("DATA")) {
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					while ((line = in.readLine()) != null && !".".equals(line)) {
						data.append(line.startsWith("..") ? line.substring(1) : line).append("\n");
					}
					// Mail is only written to the log file, never relayed to the recipients.
					log(from, to, data.toString());
					from = null;
					to.clear();
					reply(out, "250 OK queued");
				} else if (cmd.equals("RSET")) {
					from = null;
					to.clear();
					reply(out, "250 OK");
				} else if (cmd.startsWith("NOOP")) {
					reply(out, "250 OK");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 Bye");
					break;
				} else {
					reply(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
	}

	// 每封邮件: 一行 "时间 from=.. to=..", 然后邮件原文, 以单独一行 "." 结束
	private static synchronized void log(String from, List<String> to, String data) throws IOException {
		String text = sdf.format(new Date()) + " from=" + from + " to=" + to + "\n" + data + ".\n";
		logOut.write(text.getBytes("UTF-8"));
		logOut.flush();
	}
}
