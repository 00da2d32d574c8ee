/*
 * Checks HConverterXSLT in both directions: with an empty Config the default stylesheet returns
 * the document unchanged, and with XSL_FILE_PATH set the named stylesheet is applied. The
 * TemporaryFolder rule gives each test its own folder for the stylesheet file and deletes it
 * afterwards. xml() wraps a parsed string in a ContentXml.
 */
package com.solvetec.gcl.content.hconverter;

import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HConverterXSLTTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ContentXml xml(String s) throws Exception {
		ContentXml x = new ContentXml();
		x.setRoot(DocumentHelper.parseText(s).getRootElement());
		return x;
	}

	@Test
	public void shippedStylesheetKeepsDocument() throws Exception {
		String doc = "<a x=\"1\"><b>中文</b><c/></a>";
		// The attribute, the Chinese text and the empty element all survive, so asXML() matches
		// the input string exactly.
		assertEquals(doc, HConverterXSLT.getInstance().convert_outside2inside(xml(doc), new Config()).getRoot().asXML());
	}

	@Test
	public void xslFilePathIsUsed() throws Exception {
		File xsl = tmp.newFile("t.xsl");
		Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/a\"><z><xsl:value-of select=\"b\"/></z></xsl:template></xsl:stylesheet>").getBytes());
		// The path points at the temp stylesheet; charset UTF-8 is also set for the conversion.
		Config cfg = new Config().set("XSL_FILE_PATH", xsl.getPath()).set("charset", "UTF-8");
		// The template matching /a replaces the document with z holding b's text.
		assertEquals("<z>中文</z>", HConverterXSLT.getInstance().convert_inside2outside(xml("<a><b>中文</b></a>"), cfg).getRoot().asXML());
	}
}
