package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileIntervalWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appendsLinesToDatedFileCreatingDir() throws Exception {
		File dir = new File(tmp.getRoot(), "a/b");
		FileIntervalWriter w1 = new FileIntervalWriter(dir.getPath(), "x_succ_", ".txt", "yyyyMMdd");
		// Two writers on the same day file both append, so neither truncates the other's line.
		FileIntervalWriter w2 = new FileIntervalWriter(dir.getPath(), "x_succ_", ".txt", "yyyyMMdd");
		w1.writeRecord("line1");
		w2.writeRecord("行2");
		// The name is prefix + today in the pattern + suffix, e.g. x_succ_20240115.txt.
		File f = new File(dir, "x_succ_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".txt");
		assertEquals(Arrays.asList("line1", "行2"), Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void rollsToNewFileWhenFormattedNameChanges() throws Exception {
		FileIntervalWriter w = new FileIntervalWriter(tmp.getRoot().getPath(), "r_", ".log", "HHmmssSSS");
		w.writeRecord("first");
		// The 5 ms pause makes the HHmmssSSS part differ, so each line lands in its own r_<9
		// digits>.log file.
		Thread.sleep(5);
		w.writeRecord("second");
		File[] files = tmp.getRoot().listFiles();
		assertEquals(2, files.length);
		List<String> all = new ArrayList<>();
		for (File f : files) {
			assertTrue(f.getName().matches("r_\\d{9}\\.log"));
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			assertEquals(1, lines.size());
			all.addAll(lines);
		}
		assertTrue(all.containsAll(Arrays.asList("first", "second")));
	}

	@Test
	public void nullDirDoesNotThrow() {
		// Only checks that the two-argument constructor and a write with a null dir raise nothing.
		new FileIntervalWriter(null, "fail_").writeRecord("x");
	}
}
