/*
 * Checks that loading a config replaces System.err with a stream that still writes everything to
 * the stream it replaced, and that also logs each printed Throwable as one ERROR event on the GCL
 * logger. The test puts a capture stream in place before the load, so the replacement wraps it,
 * and a ListAppender collects the log events. println, printf and write must reach the output
 * without adding events, so exactly one event is expected.
 */
package com.solvetec.gcl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * A config load swaps System.err: it still prints, and a printed Throwable is also logged.
 */
public class SystemErrInterceptorTest {

	@Test(timeout = 5000)
	public void printedThrowableReachesStderrAndLog() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream original = System.err;
		// Set before the config load, so the stream installed by the load writes into out.
		System.setErr(new PrintStream(out, true));
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		((Logger) LoggerFactory.getLogger("GCL")).addAppender(log);
		try {
			GCLLoder.loadConfigXmlFromString(GCL.getSC(), "<gcl></gcl>", null);
			new Exception("x").printStackTrace();
			System.err.println("plain");
			System.err.printf("f%d%n", 1);
			System.err.write('w');
			System.err.flush();
		} finally {
			// The original stream is restored even if a print throws, so later tests write to the
			// real stderr.
			System.setErr(original);
		}
		assertTrue(out.toString().contains("java.lang.Exception: x\n\tat "));
		// println's "\n" is expected straight from the string, while %n gives the platform line
		// separator.
		assertTrue(out.toString().contains("plain\nf1" + System.lineSeparator() + "w"));
		assertEquals(1, log.list.size());
		assertEquals(Level.ERROR, log.list.get(0).getLevel());
		// The logged event carries the printed exception, with message x.
		assertEquals("x", log.list.get(0).getThrowableProxy().getMessage());
	}
}
