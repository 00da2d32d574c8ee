/*
 * Packs a field pool into a SOP frame with the layout under config/sop, checks the fixed-width
 * result, decodes it back to XML, and checks that a frame that is too short fails to decode. A
 * second test sets the PIN flag and reads the PIN offset written into the frame.
 */
package com.solvetec.gcl.content.csop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.io.File;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SOP frames packed and unpacked by the shipped config/sop (sop.xml, syshead and trans maps).
 */
public class ContentSopCodecTest {
	static final Config CFG = new Config().set("SopHome", "config/sop");

	@BeforeClass
	public static void workdir() {
		System.setProperty("WORKDIR", new File("").getAbsolutePath());
	}

	/**
	 * A null group puts a field at the top level; TRANS names the group that becomes the nested
	 * TRANS element on decode.
	 */
	static ContentSop pool() {
		ContentSop sop = new ContentSop();
		sop.put(null, "SYTRCODE", "880301");
		sop.put(null, "SYTELLER", "T001");
		sop.put("TRANS", "ACCTNO", "6222300015371401");
		sop.put("TRANS", "AMOUNT", "100.00");
		return sop;
	}

	@Test
	public void packsMapFieldsInOrderAndDecodesToXml() throws Exception {
		byte[] pkt = new ContentSopCodec().encode(pool(), CFG);
		// 880301, then T001 padded to 8, four spaces, the account padded to 19, 16 spaces and the
		// amount padded to 12: 6+8+4+19+16+12 = 65 bytes.
		assertEquals("880301" + "T001    " + "    " + "6222300015371401   " + " ".repeat(16) + "100.00      ", new String(pkt));
		Element root = ((ContentXml) new ContentSopCodec().decode(pkt, CFG).content).getRoot();
		assertEquals("T001", root.elementText("SYTELLER"));
		assertEquals("6222300015371401", root.element("TRANS").elementText("ACCTNO"));
		assertEquals("100.00", root.element("TRANS").elementText("AMOUNT"));
		assertThrows(Exception.class, () -> new ContentSopCodec().decode("880301T001".getBytes(), CFG));
	}

	@Test
	public void pinFlagWritesPinOffsetAtSymimpyl() throws Exception {
		ContentSop sop = pool();
		sop.put(null, "SYPINFLG", "1");
		byte[] pkt = new ContentSopCodec().encode(sop, CFG);
		// SYMIMPYL at 14, TRANS.PIN at 6+8+4+19 = 37
		assertEquals(0, pkt[14]);
		// The offset 37 fills the two bytes at 14 and 15 with the high byte first, and byte 16
		// stays a space.
		assertEquals(37, pkt[15]);
		assertEquals(' ', pkt[16]);
	}
}
