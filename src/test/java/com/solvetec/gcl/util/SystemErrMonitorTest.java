/*
 * Checks that loading a config leaves System.err untouched when SystemConfig.xml sets
 * DB.dbMonitor.isRunMonitor to true. The test writes that file into a temporary WORKDIR and loads
 * it with SystemConfigUtil before the config load. It then asserts System.err is still the same
 * stream instance.
 */
package com.solvetec.gcl.util;

import static org.junit.Assert.assertSame;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.platform.config.SystemConfigUtil;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * With SystemConfig.DB.dbMonitor.isRunMonitor true, a config load leaves System.err alone.
 */
public class SystemErrMonitorTest {

	@Test
	public void runMonitorKeepsStderr() throws Exception {
		File work = Files.createTempDirectory("gclmon").toFile();
		new File(work, "config").mkdirs();
		Files.write(new File(work, "config/SystemConfig.xml").toPath(),
				"<SystemConfig><DB><dbMonitor><isRunMonitor>true</isRunMonitor></dbMonitor></DB></SystemConfig>".getBytes());
		// LoadSystemConfig reads config/SystemConfig.xml under WORKDIR, so WORKDIR is set first;
		// the property stays set afterwards.
		System.setProperty("WORKDIR", work.getPath());
		SystemConfigUtil.LoadSystemConfig();
		PrintStream err = System.err;
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), "<gcl></gcl>", null);
		// assertSame compares the stream instances, so wrapping the stream would fail the test
		// even if the printed output were unchanged.
		assertSame(err, System.err);
	}
}
