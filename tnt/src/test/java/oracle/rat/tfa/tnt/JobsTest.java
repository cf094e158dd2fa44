/*
 * End-to-end tests that drive FileSet over files written into a JUnit temporary directory and read
 * the results back from a CountingMessageProcessor and from the strings of the returned
 * renderables. Shared helpers write files, build tar archives and create a processor with its type
 * filter cleared, so every message with a matching timestamp reaches the error counters; RulesTest
 * reuses them statically. The cases cover file selection by pattern, recursion depth and age, one
 * sample per parser type, extra timestamp forms, compressed input, tar entries and types given as
 * class names.
 */
package oracle.rat.tfa.tnt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import oracle.rat.tfa.tnt.processors.CountingMessageProcessor;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** One test per job of the library, each through FileSet as a caller uses it. */
class JobsTest {

	/**
	 * Two syslog messages one minute apart on the same day; only the second has 'error' in its
	 * text, and each file written with it yields two messages.
	 */
	static final String SYSLOG = "Dec 15 05:42:15 node1 kernel: eth0 down\nDec 15 05:43:15 node1 sshd[9]: error: auth\n";

	/**
	 * JUnit gives each test a fresh directory and removes it afterwards, so files from one test
	 * never reach the FileSet of another.
	 */
	@TempDir
	File dir;

	/**
	 * Creates parent directories first so names like 'sub/deeper/c.log' can be written; the text
	 * is stored as UTF-8.
	 */
	static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * A null type match turns off the type filter of CountingMessageProcessor, so every message
	 * with a matching timestamp goes on to the ignore rules and error counters; without it the
	 * default pattern drops typed messages that are not errors, as processorFiltersAndCounts
	 * shows.
	 */
	static CountingMessageProcessor processor() {
		CountingMessageProcessor p = new CountingMessageProcessor();
		p.setTypeMatch(null);
		return p;
	}

	/** Parses the files of a FileSet with a processor that takes every message; returns the renderables' text. */
	static List<String> parse(FileSet fs, CountingMessageProcessor p) throws Exception {
		// FileSet.parse throws IllegalStateException without a processor, so the processor is set
		// first.
		fs.setMessageProcessor(p);
		// Each renderable's toString is a heading such as 'analyzing file: <path>' or an error
		// line.
		return Arrays.stream(fs.parse()).map(Object::toString).collect(Collectors.toList());
	}

	@Test
	void fileSetSelectsFilesAndReturnsHeadings() throws Exception {
		// Of the five files only a.log and sub/b.log qualify: skip.txt fails the pattern, c.log
		// lies two levels down while recursion is 1, and old.log is an hour old against a start
		// time one minute ago.
		write(dir, "a.log", SYSLOG);
		write(dir, "skip.txt", SYSLOG);
		write(dir, "sub/b.log", SYSLOG);
		write(dir, "sub/deeper/c.log", SYSLOG);
		File old = write(dir, "sub/old.log", SYSLOG);
		old.setLastModified(System.currentTimeMillis() - 3600_000L);
		FileSet fs = new FileSet(dir, "*.log", "node1");
		fs.setType("UNIX");
		fs.setRecursionLevel("1");
		// false turns the modification-time check on; the start time set below is its limit.
		fs.ignoreFilestamps(false);
		fs.setTimestampCompareStartTime(new Date(System.currentTimeMillis() - 60_000L));
		CountingMessageProcessor p = processor();
		List<String> out = parse(fs, p);
		// The directory and host headings come first; the order of the file headings is not
		// asserted, hence contains.
		assertEquals("analyzing *.log in dir: " + dir.getAbsolutePath(), out.get(0));
		assertEquals("analyzing host: node1", out.get(1));
		assertEquals(4, out.size(), out.toString());
		assertTrue(out.contains("analyzing file: " + new File(dir, "a.log").getAbsolutePath()));
		assertTrue(out.contains("analyzing file: " + new File(dir, "sub/b.log").getAbsolutePath()));
		// Two qualifying files with two messages each.
		assertEquals(4, p.getTotalMessageCount());

		// from a list: no directory heading, every named file is parsed
		FileSet list = new FileSet(new String[] { old.getPath(), "", null });
		list.setType("UNIX");
		CountingMessageProcessor lp = processor();
		assertEquals(List.of("analyzing file: " + old.getAbsolutePath()), parse(list, lp));
		assertEquals(2, lp.getTotalMessageCount());
	}

	/**
	 * One sample per parser type: each text holds two messages a minute apart, the second followed
	 * by the continuation line 'cont'. The third value is the type of the second message, whose
	 * count must be 1, or null for formats that give no type; for the access logs the status code
	 * stands as the type.
	 */
	static Stream<Arguments> samples() {
		return Stream.of(
			Arguments.of("ODL", "<msg time='2026-12-15T05:42:15.000+00:00' type='NOTIFICATION'><txt>one</txt></msg>\n<msg time='2026-12-15T05:43:15.000+00:00' type='ERROR'>\n <txt>two\ncont</txt>\n</msg>\n", "ERROR"),
			Arguments.of("XML", "<log>\n<record>\n <date>2026-12-15T05:42:15.000Z</date>\n <level>INFO</level>\n <message>one</message>\n</record>\n<record><date>2026-12-15T05:43:15Z</date><level>SEVERE</level><message>two\ncont</message></record>\n</log>\n", "SEVERE"),
			Arguments.of("JDK", "Dec 15, 2026 5:42:15 AM a.B run\nINFO: one\nDec 15, 2026 5:43:15 AM a.B run\nSEVERE: two\ncont\n", "SEVERE"),
			Arguments.of("EMAIL", "From a@x Tue Dec 15 05:42:15 2026\nSubject: one\n\nFrom b@x Tue Dec 15 05:43:15 2026\ncont\n", null),
			Arguments.of("EMGC", "2026-12-15 05:42:15,000 [t] INFO c - one\n2026-12-15 05:43:15,000 [t] ERROR c - two\ncont\n", "ERROR"),
			Arguments.of("OSW", "header\nzzz ***Tue Dec 15 05:42:15 UTC 2026\nx\nzzz ***Tue Dec 15 05:43:15 UTC 2026\nsnap\ncont\n", null),
			Arguments.of("UNIX", SYSLOG + "cont\n", null),
			Arguments.of("ODLTEXT", "[2026-12-15T05:42:15.000+00:00] [c] [NOTIFICATION:16] [] one\n[2026-12-15T05:43:15.000+00:00] [c] [ERROR:1] [] two\ncont\n", "ERROR"),
			Arguments.of("OIDODLTEXT", "[2026-12-15T05:42:15+00:00] [DIR] [NOTIFICATION:16] [] [L] [host: h] Main:: one\n[2026-12-15T05:43:15+00:00] [DIR] [ERROR:1] [] [L] [host: h] Main:: two\ncont\n", "ERROR"),
			Arguments.of("WEBLOGIC", "####<Dec 15, 2026 5:42:15 AM UTC> <Info> <S> <h> <one>\n####<Dec 15, 2026 5:43:15 AM UTC> <Error> <S> <h> <two\ncont>\n", "Error"),
			Arguments.of("WLSSTDOUT", "<Dec 15, 2026 5:42:15 AM UTC> <Info> <S> <M-1> <one>\n<Dec 15, 2026 5:43:15 AM UTC> <Error> <S> <M-2> <two\ncont>\n", "Error"),
			Arguments.of("EMCTL", "1 :: Tue Dec 15 05:42:15 2026::one\n1 :: Tue Dec 15 05:43:15 2026::two\ncont\n", null),
			Arguments.of("SSO", "Tue Dec 15 05:42:15 UTC 2026 [INFO] one\nTue Dec 15 05:43:15 UTC 2026 [ERROR] two\ncont\n", "ERROR"),
			Arguments.of("DBALERT", "Tue Dec 15 05:42:15 2026\none\nTue Dec 15 05:43:15 2026\ntwo\ncont\n", null),
			Arguments.of("DBAUDIT", "Audit file\nTue Dec 15 05:42:15 2026 +00:00\nACTION :[7] 'CONNECT'\nTue Dec 15 05:43:15 2026 +00:00\nACTION :[6] 'SELECT'\ncont\n", "SELECT"),
			Arguments.of("DBTRACE", "Trace file x.trc\n*** 2026-12-15 05:42:15.000123\none\n*** 2026-12-15 05:43:15.000\ntwo\ncont\n", null),
			Arguments.of("CRSALERT", "2026-12-15 05:42:15.000: \none\n2026-12-15 05:43:15.000: \ntwo\ncont\n", null),
			Arguments.of("OPMN", "26/12/15 05:42:15 one\n26/12/15 05:43:15 two\ncont\n", null),
			Arguments.of("OHSACCESS", "1.1.1.1 - - [15/Dec/2026:05:42:15 +0000] \"GET / HTTP/1.1\" 200 1\n1.1.1.1 - - [15/Dec/2026:05:43:15 +0000] \"GET /x HTTP/1.1\" 500 1\ncont\n", "500"),
			Arguments.of("WLSACCESS", "#Fields: date time cs-method sc-status\n2026-12-15\t05:42:15\tGET\t200\n2026-12-15\t05:43:15\tGET\t404\ncont\n", "404"),
			Arguments.of("OHSERROR", "[Tue Dec 15 05:42:15 2026] [notice] one\n[Tue Dec 15 05:43:15.000001 2026] [core:error] [pid 1] two\ncont\n", "error"),
			Arguments.of("OHSSSL", "[15/Dec/2026:05:42:15 +0000] 1.1.1.1 TLSv1.2 C \"GET / HTTP/1.1\" 1\n[15/Dec/2026:05:43:15 +0000] 1.1.1.1 TLSv1.2 C \"GET /x HTTP/1.1\" 1\ncont\n", null),
			Arguments.of("OHSSSLENGINE", "[15/Dec/2026 05:42:15 01] [info]  one\n[15/Dec/2026 05:43:15 01] [error] two\ncont\n", "error"),
			Arguments.of("LOG4JCONF", "2026-12-15 05:42:15,000 INFO [t] one\n2026-12-15 05:43:15,000 ERROR [t] two\ncont\n", "ERROR"),
			Arguments.of("LOG4JMOSFM", "15 Dec 2026 05:42:15,000 INFO [m] c - one\n15 Dec 2026 05:43:15,000 ERROR [m] c - two\ncont\n", "ERROR"),
			Arguments.of("WEBGATE", "2026/12/15@05:42:15.000 1 2 INFO one\n2026/12/15@05:43:15.000 1 2 ERROR two\ncont\n", "ERROR"),
			Arguments.of("OBICATCRAWL", "[2026-12-15 05:42:15] Info: one\n[2026-12-15 05:43:15] Error: two\ncont\n", "Error"));
	}

	/** Each type's parser splits its format into messages with their dates, types and continuation lines. */
	@ParameterizedTest(name = "{0}")
	@MethodSource("samples")
	void eachTypeReadsItsFormat(String type, String text, String lastType) throws Exception {
		// Each run writes x.log alone into the fresh directory, and FileSet(dir) with its default
		// pattern picks it up.
		write(dir, "x.log", text);
		FileSet fs = new FileSet(dir);
		fs.setType(type);
		CountingMessageProcessor p = processor();
		parse(fs, p);
		// Header lines such as 'Audit file', 'Trace file x.trc' or the OSW 'header' line must not
		// count as messages.
		assertEquals(2, p.getTotalMessageCount());
		// Both timestamps must parse: the samples are 05:42:15 and 05:43:15, so the report span is
		// exactly 60000 ms.
		assertEquals(60_000L, p.getReportEndDate().getTime() - p.getReportStartDate().getTime());
		if (lastType != null)
			assertEquals(1, p.getTypes().get(lastType), p.getTypes().toString());
		else
			assertTrue(p.getTypes().isEmpty(), p.getTypes().toString());
		// A counter key containing '\ncont' shows the continuation line was joined to the second
		// message's text and reached the error stage.
		assertTrue(p.getCounters().getCounts().keySet().stream().anyMatch(k -> k.contains("\ncont")), p.getCounters().toString());
	}

	/** Timestamp forms the patterns accept beyond the samples: a T with an offset, a comma after the year without milliseconds. */
	@Test
	void otherTimestampFormsOfThePatterns() throws Exception {
		// DBTRACE mixes microseconds with a +02:00 offset, 07:43 there being 05:43 UTC; the
		// WebLogic cases put a comma after the year and hold a single message, so start and end
		// are both 05:42.
		String[][] cases = {
			{ "DBTRACE", "*** 2026-12-15T05:42:00.000123+00:00\none\n*** 2026-12-15T07:43:00.000 +02:00\ntwo\n", "05:43" },
			{ "WEBLOGIC", "####<Dec 15, 2026, 5:42:00 AM UTC> <Error> <S> <h> <one>\n", "05:42" },
			{ "WLSSTDOUT", "<Dec 15, 2026, 5:42:00 AM UTC> <Error> <S> <M-1> <one>\n", "05:42" } };
		for (String[] c : cases) {
			// Each case gets its own subdirectory, so a FileSet sees only that case's file.
			write(new File(dir, c[0]), "x.log", c[1]);
			FileSet fs = new FileSet(new File(dir, c[0]));
			fs.setType(c[0]);
			CountingMessageProcessor p = processor();
			parse(fs, p);
			// The start is 05:42 in every case; the expected end is the third value of the case.
			assertEquals(RulesTest.utc("05:42"), p.getReportStartDate(), c[0]);
			assertEquals(RulesTest.utc(c[2]), p.getReportEndDate(), c[0]);
		}
	}

	@Test
	void compressedFilesAreReadThrough() throws Exception {
		// try-with-resources closes the GZIP stream, which writes its trailer before the file is
		// read.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "a.log.gz")))) {
			out.write(SYSLOG.getBytes(StandardCharsets.UTF_8));
		}
		// The bzip2 file gets its 'BZ' signature written by hand before the CBZip2OutputStream
		// body.
		try (OutputStream out = new FileOutputStream(new File(dir, "b.log.bz2"))) {
			out.write("BZ".getBytes(StandardCharsets.US_ASCII));
			try (OutputStream bz = new CBZip2OutputStream(out)) {
				bz.write(SYSLOG.getBytes(StandardCharsets.UTF_8));
			}
		}
		// '*.log.*' takes both compressed files; 4 means two files of two messages each.
		FileSet fs = new FileSet(dir, "*.log.*", null);
		fs.setType("UNIX");
		CountingMessageProcessor p = processor();
		parse(fs, p);
		assertEquals(4, p.getTotalMessageCount());
	}

	/**
	 * Arguments alternate entry name and text, and the archive is a gzipped tar; an entry whose
	 * name ends in '.gz' is gzipped on its own first, giving compression inside compression.
	 */
	static void tar(File file, String... namesAndTexts) throws IOException {
		try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
				if (namesAndTexts[i].endsWith(".gz")) {
					ByteArrayOutputStream gz = new ByteArrayOutputStream();
					try (OutputStream out = new GZIPOutputStream(gz)) {
						out.write(data);
					}
					data = gz.toByteArray();
				}
				TarEntry e = new TarEntry(namesAndTexts[i]);
				// The tar header records the size ahead of the data, so it is set from the final,
				// possibly compressed, length.
				e.setSize(data.length);
				tar.putNextEntry(e);
				tar.write(data);
				tar.closeEntry();
			}
		}
	}

	@Test
	void tarBallFeedsMatchingEntriesToTheNestedParser() throws Exception {
		// Entries: a directory, a.log (2 messages), b.log.gz (4), other/c.log outside the nested
		// dir and d.txt failing the nested name pattern; hence two entry headings and 6 messages.
		tar(new File(dir, "logs.tar.gz"), "logs/", "", "logs/a.log", SYSLOG, "logs/b.log.gz", SYSLOG + SYSLOG,
			"other/c.log", SYSLOG, "logs/d.txt", SYSLOG);
		FileSet fs = new FileSet(dir, "*.tar.gz", "h");
		fs.setType("UNIXTAR");
		// The nested dir and file name select entries inside the archive; the outer pattern only
		// picks the archive itself.
		fs.setNestedDir("logs/");
		fs.setNestedFilename("*.log*");
		CountingMessageProcessor p = processor();
		List<String> out = parse(fs, p);
		assertEquals(List.of("analyzing *.tar.gz in dir: " + dir.getAbsolutePath(), "analyzing host: h",
			"analyzing file: " + new File(dir, "logs.tar.gz").getAbsolutePath(),
			"analyzing entry: logs/a.log", "analyzing entry: logs/b.log.gz"), out);
		assertEquals(6, p.getTotalMessageCount());
		// Lists where this process's open descriptors point, read from /proc/self/fd, to check
		// that parsing left no descriptor open on the archive; a descriptor closed during the
		// listing throws and is skipped.
		String open = "";
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				open += Files.readSymbolicLink(fd.toPath()) + "\n";
			} catch (IOException closedMeanwhile) {
			}
		}
		assertFalse(open.contains(new File(dir, "logs.tar.gz").getAbsolutePath()), open);
	}

	@Test
	void processorFiltersAndCounts() throws Exception {
		// Four messages: two disk errors that differ only in mount point and id, the second with
		// two continuation lines, a notification and a harmless error.
		write(dir, "s.log", "[2026-12-15T05:00:00.000+00:00] [c] [ERROR:1] [] disk /u01 full id=17\n"
			+ "[2026-12-15T05:10:00.000+00:00] [c] [ERROR:1] [] disk /u02 full id=18\nline2\nline3\n"
			+ "[2026-12-15T05:20:00.000+00:00] [c] [NOTIFICATION:16] [] started\n"
			+ "[2026-12-15T05:30:00.000+00:00] [c] [ERROR:1] [] harmless warmup error\n");
		FileSet fs = new FileSet(dir);
		fs.setType("ODLTEXT");
		// A plain processor keeps the default type pattern, which drops the NOTIFICATION message.
		CountingMessageProcessor p = new CountingMessageProcessor();
		p.setIgnoreRules(new java.util.regex.Pattern[] { java.util.regex.Pattern.compile("harmless") });
		p.setReplaceRules(new java.util.regex.Pattern[] { java.util.regex.Pattern.compile("/u0\\d"), java.util.regex.Pattern.compile("id=\\d+") });
		p.setReplaceText(new String[] { "/uXX", "id=N" });
		// With one line allowed, the continuation lines of the second error are cut, so both
		// errors share one key.
		p.setMaximumMessageLines(1);
		parse(fs, p);
		assertEquals(4, p.getTotalMessageCount());
		assertEquals(4, p.getTimestampMessageCount());
		// Types are counted before the type filter, so all three ERROR messages count; of those,
		// one is ignored and two are errors with a single distinct key.
		assertEquals(3, p.getTypes().get("ERROR"));
		assertEquals(2, p.getTimestampErrorCount());
		assertEquals(1, p.getTimestampIgnoreErrorCount());
		assertEquals(1, p.getTimestampUniqueErrorCount());
		assertEquals(2, p.getCounters().getCount("[] disk /uXX full id=N"), p.getCounters().toString());
		assertEquals(RulesTest.utc("05:00"), p.getReportStartDate());
		assertEquals(RulesTest.utc("05:30"), p.getReportEndDate());
		// The matching type end is 05:30, the ignored message, since the type bounds are set
		// before the ignore rules run.
		assertEquals(RulesTest.utc("05:00"), p.getMatchingTypeStartDate());
		assertEquals(RulesTest.utc("05:30"), p.getMatchingTypeEndDate());
	}

	@Test
	void typeGivenAsClassName() throws Exception {
		// A full class name works as a type, and as the nested type of a TAR FileSet whose archive
		// holds one syslog entry of two messages.
		write(dir, "a.log", SYSLOG);
		tar(new File(dir, "t.tar.gz"), "x/a.log", SYSLOG);
		FileSet fs = new FileSet(dir);
		fs.setType("oracle.rat.tfa.tnt.parsers.UnixSystemLogParser");
		CountingMessageProcessor p = processor();
		parse(fs, p);
		assertEquals(2, p.getTotalMessageCount());

		FileSet tar = new FileSet(dir, "*.tar.gz", null);
		tar.setType("TAR");
		tar.setNestedType("oracle.rat.tfa.tnt.parsers.UnixSystemLogParser");
		CountingMessageProcessor tp = processor();
		parse(tar, tp);
		assertEquals(2, tp.getTotalMessageCount());
	}
}
