/*
 * Starts GCLMain on a temporary WORKDIR whose lib folder holds a jar built during the test. The
 * servlet source is compiled with the system Java compiler against the test classpath into a
 * classes folder that is not on the classpath. The class is packed into lib/ext.jar and gcl.xml
 * names it beside MastTest. A reply from the jar servlet therefore shows the class was loaded from
 * lib, and MastTest shows the normal servlets still start.
 */
package com.solvetec.gcl.main;

import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.content.cmap.ContentMap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * GCLMain started on a WORKDIR: gcl.xml is loaded and a servlet from a jar in lib/ answers.
 */
public class GCLMainTest {

	@Test
	public void startsWorkdirAndLoadsServletFromLibJar() throws Exception {
		File work = Files.createTempDirectory("gclwork").toFile();
		File src = new File(work, "src/ext/JarServlet.java");
		src.getParentFile().mkdirs();
		// The servlet answers every request with a ContentMap holding from "jar" and sends it.
		Files.write(src.toPath(), ("package ext;"
				+ "public class JarServlet extends com.solvetec.gcl.GCLServlet {"
				+ "public void procInit() {}"
				+ "public void procRequest(com.solvetec.gcl.Request q, com.solvetec.gcl.Response r) {"
				+ "com.solvetec.gcl.content.cmap.ContentMap m = new com.solvetec.gcl.content.cmap.ContentMap();"
				+ "m.set(\"from\", \"jar\"); r.setContent(m); r.send(); } }").getBytes(StandardCharsets.UTF_8));
		File classes = new File(work, "classes");
		classes.mkdirs();
		// run returns 0 only when compilation succeeds; getSystemJavaCompiler needs a JDK, not
		// just a runtime.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), "-d", classes.getPath(), src.getPath()));
		new File(work, "lib").mkdirs();
		// An empty non-jar file beside ext.jar, so startup has to cope with other files in lib.
		new File(work, "lib/a").createNewFile();
		new File(work, "config").mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(work, "lib/ext.jar")))) {
			// The entry path matches the package, so ext.JarServlet can be found inside the jar.
			jar.putNextEntry(new JarEntry("ext/JarServlet.class"));
			jar.write(Files.readAllBytes(new File(classes, "ext/JarServlet.class").toPath()));
		}
		Files.write(new File(work, "config/gcl.xml").toPath(), ("<gcl>"
				+ "<service><type>servlet</type><name>Jar</name><class>ext.JarServlet</class></service>"
				+ "<service><type>servlet</type><name>Mast</name>"
				+ "<class>com.solvetec.gcl.timetask.test.MastTest</class></service>"
				+ "</gcl>").getBytes(StandardCharsets.UTF_8));

		// Set before main, which reads config/gcl.xml and lib/ from this folder.
		System.setProperty("WORKDIR", work.getPath());
		GCLMain.main(new String[0]);

		ContentMap q = new ContentMap();
		q.set("autoName", "t");
		assertEquals("ok", ((ContentMap) GCL.getSC().sendRequest("test", "Mast", q).getContent()).get("recv"));
		// work/classes is not on the classpath, so this reply can only come from the class in
		// lib/ext.jar.
		assertEquals("jar", ((ContentMap) GCL.getSC().sendRequest("test", "Jar", new ContentMap()).getContent()).get("from"));
	}
}
