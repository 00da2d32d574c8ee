/*
 * Starts GCLMain on a temporary WORKDIR that holds only config/gcl.xml, which names the MastTest
 * servlet, with no lib folder. Startup has to succeed without any extra jars; a request sent
 * through the shared GCL container must then come back with recv "ok".
 */
package com.solvetec.gcl.main;

import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.content.cmap.ContentMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * GCLMain started on a WORKDIR that has no lib/ folder.
 */
public class GCLMainNoLibTest {

	@Test
	public void startsWithoutLibFolder() throws Exception {
		File work = Files.createTempDirectory("gclnolib").toFile();
		new File(work, "config").mkdirs();
		Files.write(new File(work, "config/gcl.xml").toPath(), ("<gcl><service><type>servlet</type><name>Mast</name>"
				+ "<class>com.solvetec.gcl.timetask.test.MastTest</class></service></gcl>").getBytes());
		// WORKDIR is read by GCLMain.main, so it is set first; the property is not cleared after
		// the test.
		System.setProperty("WORKDIR", work.getPath());
		GCLMain.main(new String[0]);

		ContentMap q = new ContentMap();
		q.set("autoName", "t");
		// autoName is the only field the request carries, and the reply content is a ContentMap.
		assertEquals("ok", ((ContentMap) GCL.getSC().sendRequest("test", "Mast", q).getContent()).get("recv"));
	}
}
