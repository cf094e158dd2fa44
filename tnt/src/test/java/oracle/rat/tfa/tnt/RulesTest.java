/*
 * Tests the failure handling of FileSet and the filters of CountingMessageProcessor: invalid types
 * and directories, a missing processor, unreadable files and tar entries, the timestamp modes
 * (regex, minutes ago, date range) and the type pattern. Helpers come from JobsTest, and utc gives
 * a time on the fixed day that all samples use.
 */
package oracle.rat.tfa.tnt;

import static oracle.rat.tfa.tnt.JobsTest.parse;
import static oracle.rat.tfa.tnt.JobsTest.processor;
import static oracle.rat.tfa.tnt.JobsTest.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.processors.CountingMessageProcessor;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the jobs rest on. */
class RulesTest {

	@TempDir
	File dir;

	/**
	 * Builds a UTC instant with seconds at zero; utc("05:42") is 2026-12-15T05:42:00Z.
	 */
	static Date utc(String hhmm) {
		return Date.from(Instant.parse("2026-12-15T" + hhmm + ":00Z"));
	}

	@Nested
	class FileSetErrors {

		@Test
		void unknownTypeIsRejected() {
			FileSet fs = new FileSet(dir);
			// The message embeds the toString of the underlying exception; a class that exists but
			// is not a parser fails with ClassCastException instead.
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> fs.setType("no.such.Parser"));
			assertEquals("Error, type no.such.Parser is invalid, exception: java.lang.ClassNotFoundException: no.such.Parser", e.getMessage());
			e = assertThrows(IllegalArgumentException.class, () -> fs.setNestedType("java.lang.String"));
			assertTrue(e.getMessage().startsWith("Error, nested type java.lang.String is invalid, exception: java.lang.ClassCastException"), e.getMessage());
		}

		@Test
		void directoryMustExistAndBeADirectory() throws Exception {
			File missing = new File(dir, "missing");
			// The constructor checks existence before kind, so each case gets its own message.
			assertEquals("Error, " + missing + " does not exist!",
				assertThrows(IllegalArgumentException.class, () -> new FileSet(missing)).getMessage());
			File plain = write(dir, "plain.log", "x");
			assertEquals("Error, " + plain + " is not a directory!",
				assertThrows(IllegalArgumentException.class, () -> new FileSet(plain)).getMessage());
		}

		@Test
		void parseNeedsAProcessor() {
			assertEquals(FileSet.ERROR_NO_PROCESSOR, assertThrows(IllegalStateException.class, () -> new FileSet(dir).parse()).getMessage());
		}

		@Test
		void unreadableFileIsReportedAndTheNextOneParsed() throws Exception {
			// a.log.gz has a gzip name but plain content, so opening it fails; the error becomes
			// an output line, and b.log still gives its two messages.
			write(dir, "a.log.gz", "not gzip data");
			write(dir, "b.log", JobsTest.SYSLOG);
			FileSet fs = new FileSet(dir, "*.log*", "h");
			fs.setType("UNIX");
			CountingMessageProcessor p = processor();
			List<String> out = parse(fs, p);
			assertTrue(out.stream().anyMatch(s -> s.startsWith("ERROR! Unable to read " + dir.getAbsolutePath() + "/a.log.gz: java.util.zip.ZipException")), out.toString());
			assertEquals(2, p.getTotalMessageCount());
		}

		@Test
		void readFailuresOfListedFilesAreReportedAndTheOthersParsed() throws Exception {
			File a = write(dir, "a.log", "Dec 15 05:42:15 node1 kernel: eth0 down\n");
			File b = write(dir, "b.log", "Dec 15 05:43:15 node1 sshd[9]: error: auth\n");
			File bad = write(dir, "bad.log.gz", "not gzip data");
			File tar = new File(dir, "t.tar");
			// An uncompressed tar holding a.log and the broken gzip file, each under x/.
			try (TarOutputStream out = new TarOutputStream(new FileOutputStream(tar))) {
				for (File f : new File[] { a, bad }) {
					TarEntry e = new TarEntry("x/" + f.getName());
					e.setSize(f.length());
					out.putNextEntry(e);
					out.write(Files.readAllBytes(f.toPath()));
					out.closeEntry();
				}
			}
			// Each run is a type followed by paths: a missing file between two good ones, a broken
			// gzip between two good ones, and the tar. Failure lines name the file, or the file
			// and entry, plus the exception class; the counts are the messages of the readable
			// files, so one failure does not stop the rest.
			String[][] runs = { { "UNIX", a.getPath(), new File(dir, "missing.log").getPath(), b.getPath() },
				{ "UNIX", a.getPath(), bad.getPath(), b.getPath() }, { "UNIXTAR", tar.getPath() } };
			String[] failures = { "/missing.log: java.io.FileNotFoundException", "/bad.log.gz: java.util.zip.ZipException",
				"/t.tar entry x/bad.log.gz: java.util.zip.ZipException" };
			int[] counts = { 2, 2, 1 };
			for (int i = 0; i < runs.length; i++) {
				FileSet fs = new FileSet(Arrays.copyOfRange(runs[i], 1, runs[i].length));
				fs.setType(runs[i][0]);
				CountingMessageProcessor p = processor();
				String out = parse(fs, p).toString();
				assertTrue(out.contains("ERROR! Unable to read " + dir.getAbsolutePath() + failures[i]), out);
				assertEquals(counts[i], p.getTotalMessageCount(), out);
			}
		}
	}

	@Nested
	class TimestampModes {

		/**
		 * Three ERROR messages at 05:00, 05:10 and 05:20 and one whose timestamp 'noon' cannot be
		 * parsed; every mode sees all four in the total.
		 */
		CountingMessageProcessor run(CountingMessageProcessor p) throws Exception {
			write(dir, "m.log", "[2026-12-15T05:00:00.000+00:00] [c] [ERROR] [] a\n"
				+ "[2026-12-15T05:10:00.000+00:00] [c] [ERROR] [] b\n"
				+ "[2026-12-15T05:20:00.000+00:00] [c] [ERROR] [] c\n"
				+ "[2026-12-15Tnoon] [c] [ERROR] [] unparseable\n");
			FileSet fs = new FileSet(dir);
			fs.setType("ODLTEXT");
			parse(fs, p);
			assertEquals(4, p.getTotalMessageCount());
			return p;
		}

		@Test
		void regexMatchesTheTimestampText() throws Exception {
			CountingMessageProcessor p = processor();
			// The regex runs on the timestamp string handed to the processor, so it matches only
			// the 05:10 message; the start and end of the match are then the same date.
			p.setTimestampMatch(Pattern.compile(":10:00 "));
			run(p);
			assertEquals(1, p.getTimestampMessageCount());
			assertEquals(0, p.getUnparseableDateCount());
			assertEquals(p.getMatchingDateStartDate(), p.getMatchingDateEndDate());
		}

		@Test
		void minutesAgoCountsBackFromTheBaseDateAndOverridesTheRange() throws Exception {
			CountingMessageProcessor p = processor();
			p.setDateRangeStart(utc("04:00"));
			// A window of 10 minutes back from 05:20 is 05:10 to 05:20; the range start set before
			// it has no effect.
			p.setAgoBaseDate(utc("05:20"));
			p.setMinutesAgo(10);
			run(p);
			// 05:10 and 05:20 (both ends included) and the unparseable one, which counts as a match
			assertEquals(3, p.getTimestampMessageCount());
			assertEquals(1, p.getUnparseableDateCount());
			assertEquals(utc("05:10"), p.getMatchingDateStartDate());
			assertEquals(utc("05:20"), p.getMatchingDateEndDate());
		}

		@Test
		void dateRangeIncludesItsBounds() throws Exception {
			// 05:00 and 05:10 fall in the closed range and the unparseable message counts as a
			// match, giving 3; the report end still reaches 05:20 because it covers every message.
			CountingMessageProcessor p = processor();
			p.setDateRangeStart(utc("05:00"));
			p.setDateRangeEnd(utc("05:10"));
			run(p);
			assertEquals(3, p.getTimestampMessageCount());
			assertEquals(1, p.getUnparseableDateCount());
			assertEquals(utc("05:10"), p.getMatchingDateEndDate());
			assertEquals(utc("05:20"), p.getReportEndDate());
		}

		@Test
		void dateRangeWithOneBoundIsOpenOnTheOtherSide() throws Exception {
			CountingMessageProcessor p = processor();
			// From 05:10 on: 05:10, 05:20 and the unparseable one. Up to 05:00: 05:00 and the
			// unparseable one.
			p.setDateRangeStart(utc("05:10"));
			run(p);
			assertEquals(3, p.getTimestampMessageCount());
			CountingMessageProcessor q = processor();
			q.setDateRangeEnd(utc("05:00"));
			run(q);
			assertEquals(2, q.getTimestampMessageCount());
		}
	}

	@Nested
	class TypePattern {

		@Test
		void defaultPatternMatchesErrorTypesOrTextWithoutType() throws Exception {
			// Syslog has no type, so the default pattern is tried on the text: only 'sshd[9]:
			// error: auth' matches, and the host is already cut from the text.
			write(dir, "s.log", JobsTest.SYSLOG);
			FileSet fs = new FileSet(dir);
			fs.setType("UNIX");
			CountingMessageProcessor p = new CountingMessageProcessor();
			parse(fs, p);
			assertEquals(1, p.getTimestampErrorCount());
			assertEquals(1, p.getCounters().getCount("sshd[9]: error: auth"), p.getCounters().toString());
		}

		@Test
		void patternIsCaseInsensitiveOnTheType() throws Exception {
			// The WARNING message's type matches 'warn' regardless of case; the ERROR message
			// mentions warning only in its text, which is not tested once a type exists, so there
			// is one error, dated 05:00.
			write(dir, "w.log", "[2026-12-15T05:00:00.000+00:00] [c] [WARNING:1] [] error-free text\n"
				+ "[2026-12-15T05:10:00.000+00:00] [c] [ERROR:1] [] warning in text\n");
			FileSet fs = new FileSet(dir);
			fs.setType("ODLTEXT");
			CountingMessageProcessor p = new CountingMessageProcessor();
			p.setTypeMatch("warn");
			parse(fs, p);
			assertEquals(1, p.getTimestampErrorCount());
			assertEquals(utc("05:00"), p.getMatchingTypeEndDate());
		}
	}
}
