/*
 * Checks the head-plus-XML codec. With isCutHead, the eight characters before the XML are kept as
 * head value "Head"; with isAddHead, encode writes them back before the XML. Encoding gives an
 * indented document with a declaration. needConvert true writes it in UTF-8, and with isAddHead
 * false no head comes first. The codec and ContentHxml.encode give the same bytes for one Config.
 */
package com.solvetec.gcl.content.jxfbx;

import static org.junit.Assert.assertEquals;

import com.solvetec.platform.Config;

import org.junit.Test;

public class ContentHxmlCodecTest {

	@Test
	public void cutHeadAddHeadAndConvert() throws Exception {
		Config cfg = new Config().set("charset", "GBK").set("isCutHead", "true").set("isAddHead", "true");
		ContentHxml h = (ContentHxml) ContentHxmlCodec.getInstance().decode("06921007<ROOT><A>哈哈</A></ROOT>".getBytes("GBK"), cfg).content;
		assertEquals("06921007", h.getHeadVal("Head"));
		assertEquals("哈哈", h.getBody().getRoot().elementText("A"));
		// Expected shape of the encoded body: declaration, a blank line, then the indented ROOT;
		// %s takes the encoding name.
		String xml = "<?xml version=\"1.0\" encoding=\"%s\"?>\n\n<ROOT>\n\t<A>哈哈</A>\n</ROOT>\n";
		assertEquals("06921007" + String.format(xml, "GBK"), new String(ContentHxmlCodec.getInstance().encode(h, cfg), "GBK"));
		assertEquals("06921007" + String.format(xml, "GBK"), new String(h.encode(cfg), "GBK"));
		// set() changes cfg in place, so this encode uses needConvert true and drops the head.
		cfg.set("needConvert", "true").set("isAddHead", "false");
		assertEquals(String.format(xml, "UTF-8"), new String(ContentHxmlCodec.getInstance().encode(h, cfg), "UTF-8"));
	}
}
