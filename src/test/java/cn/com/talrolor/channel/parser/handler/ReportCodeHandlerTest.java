package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportCodeHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 文件中的 描述=结果码, 描述带冒号也按第一个等号切分 */
	@Test
	public void resultCodeFromFile() throws Exception {
		File f = tmp.newFile("report_code_file");
		FileOutputStream out = new FileOutputStream(f);
		out.write("MK:0001=2\nDB:0141=3\n".getBytes("utf-8"));
		out.close();
		// report_code_file is a static field set through reflection, so the temp path stays in
		// place for later tests in the same JVM.
		Field path = ReportCodeHandler.class.getDeclaredField("report_code_file");
		path.setAccessible(true);
		path.set(null, f.getPath());

		new ReportCodeHandler().process();

		assertEquals("2", ReportCodeHandler.getTemplate_map().get("MK:0001"));
		assertEquals("3", ReportCodeHandler.getTemplate_map().get("DB:0141"));
	}
}
