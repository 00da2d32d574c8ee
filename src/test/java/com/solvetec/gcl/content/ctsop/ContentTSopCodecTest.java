/*
 * Checks that TSop frames laid out by the shipped template decode into packages, encode back to
 * the same bytes, and can be built from a map by Jason2TSop. template() loads the shipped layout
 * once into the factory that every codec here reads, so all tests share it.
 * fieldLevelIsLenCountsTheLengthByte swaps in an edited copy and reloads the shipped file in its
 * finally block, so later tests still see the original layout. decode() gives each frame a fresh
 * codec whose reqFlag picks the layout: 1 for requests and 2 for responses in these tests.
 */
package com.solvetec.gcl.content.ctsop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.Jason2TSop;
import com.solvetec.gcl.content.ctsop.api.TSopApi;
import com.solvetec.gcl.content.ctsop.api.TSopParse;
import com.solvetec.gcl.content.ctsop.pack.TSopPackage;
import com.solvetec.gcl.content.ctsop.test.XML2Jason3;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TSop frames laid out by the shipped template config/xml/bank/TSopCfg.xml.
 */
public class ContentTSopCodecTest {
	/**
	 * System head as the template packs it: MsgType "0100" then BrNo "100001", the same values
	 * jason2TSopBuildsSameRequest puts in SYSHEAD.
	 */
	static final String SYS = "0100" + "100001";
	/**
	 * Request frame made of fixed-width fields: TellerNo "T001" padded to 8, TranDate, TranCode
	 * 880301, AcctNo padded to 19 and Amount padded to 12, all with trailing spaces.
	 */
	static final String REQ = SYS + "T001    20240102" + "880301" + "6222300015371401   " + "1000.00     ";

	@BeforeClass
	public static void template() throws Exception {
		// @BeforeClass runs this once for the class, and fieldLevelIsLenCountsTheLengthByte calls
		// it again to put the shipped layout back.
		TSopApi.getTSopTempFactory().loaderXml("config/xml/bank/TSopCfg.xml");
	}

	/**
	 * A fresh codec and an empty Config per frame, so no reqFlag is carried over from an earlier
	 * decode.
	 */
	static TSopPackage decode(String frame, int reqFlag) throws Exception {
		ContentTSopCodec codec = new ContentTSopCodec();
		codec.setReqFlag(reqFlag);
		return ((ContentTSop) codec.decode(frame.getBytes(), new Config()).content).getTSopPackage();
	}

	@Test
	public void requestDecodesAndEncodesBack() throws Exception {
		TSopPackage p = decode(REQ, 1);
		// getTSopFieldVal returns the field with its padding, while toMap in the next assertions
		// gives the value without the trailing spaces.
		assertEquals("T001    ", p.getElement("REQUESTHEAD").getTSopFieldVal("TellerNo"));
		assertEquals("880301", p.getElement("TRANHEAD").getTSopFieldVal("TranCode"));
		assertEquals("1000.00", p.getElement("880301").toMap().get("Amount"));
		// A new ContentTSop wraps the decoded package, so the encode below works only from the
		// package and must restore every pad to rebuild REQ byte for byte.
		ContentTSop t = new ContentTSop();
		t.setTSopPackage(p);
		assertEquals(REQ, new String(new ContentTSopCodec().encode(t, new Config())));
	}

	@Test
	public void tranContentOfADecodedRequestHoldsItsTradeFields() throws Exception {
		// getTranContent holds only the trade body fields, AcctNo and Amount, without their
		// padding; no head fields appear in it.
		assertEquals(Map.of("AcctNo", "6222300015371401", "Amount", "1000.00"), TSopApi.getInstance(decode(REQ, 1)).getTranContent());
	}

	@Test
	public void responseReadsTradeOrErrorBody() throws Exception {
		// The seven characters after the tran code pick the response body: with these the
		// RESPTRANHEAD and the 880301 trade body are read.
		TSopPackage ok = decode(SYS + "880301AAAAAAA" + "20240102HS0000000001" + "6222300015371401   " + "99.00       ", 2);
		assertEquals("HS0000000001", ok.getElement("RESPTRANHEAD").getTSopFieldVal("HostSeq"));
		assertEquals("99.00", ok.getElement("880301").toMap().get("Balance"));
		// With E000001 in the same place, the 60-character ERRORBODY is read instead and no 880301
		// element is created.
		TSopPackage fail = decode(SYS + "880301E000001" + String.format("%-60s", "NO SUCH ACCOUNT"), 2);
		assertEquals("NO SUCH ACCOUNT", fail.getElement("ERRORBODY").toMap().get("ErrMsg"));
		assertNull(fail.getElement("880301"));
	}

	@Test
	public void jason2TSopBuildsSameRequest() throws Exception {
		HashMap<String, Object> m = new HashMap<String, Object>();
		// The transcode tag names the trade body, and each section map fills that head or body;
		// short values such as "T001" are padded by the template so the frame equals REQ.
		m.put(TSopApi.TSOPTRANSCODETAG, "880301");
		m.put("SYSHEAD", Map.of("MsgType", "0100", "BrNo", "100001"));
		m.put("REQUESTHEAD", Map.of("TellerNo", "T001", "TranDate", "20240102"));
		m.put("TRANHEAD", Map.of("TranCode", "880301"));
		m.put("TRANCONTENT", Map.of("AcctNo", "6222300015371401", "Amount", "1000.00"));
		ContentTSop t = (ContentTSop) new Jason2TSop().convert(new ContentMap(m));
		assertEquals(REQ, new String(t.getBytes(new Config())));
	}

	@Test
	public void fieldLevelIsLenCountsTheLengthByte() throws Exception {
		File tpl = File.createTempFile("tsop", ".xml");
		tpl.deleteOnExit();
		// replaceFirst marks only the first AcctNo field in the copied template as
		// length-prefixed.
		Files.writeString(tpl.toPath(), Files.readString(Path.of("config/xml/bank/TSopCfg.xml"))
				.replaceFirst("name=\"AcctNo\"", "name=\"AcctNo\" isLen=\"1\""));
		try {
			TSopApi.getTSopTempFactory().loaderXml(tpl.getPath());
			// a variable field whose value fills FldLen takes FldLen+1 bytes with its length byte
			String req = SYS + "T001    20240102" + "880301" + (char) 19 + "6222300015371401234" + "1000.00     ";
			// Decoding reads the length byte (19) and then exactly 19 characters, with no trailing
			// padding.
			TSopPackage p = decode(req, 1);
			assertEquals("6222300015371401234", p.getElement("880301").toMap().get("AcctNo"));
			ContentTSop t = new ContentTSop();
			t.setTSopPackage(p);
			assertEquals(req, new String(new ContentTSopCodec().encode(t, new Config())));
		} finally {
			// Reloading the shipped template here keeps the isLen edit out of the other tests.
			template();
		}
	}

	@Test
	public void templateFieldsPackToTheirLayout() throws Exception {
		// The template is parsed straight from text. The request block under T packs no bytes, so
		// the output holds only the three SYSHEAD fields.
		TSopPackage p = TSopParse.loadString("<TSop><content><SYSHEAD>"
				+ "<Field name=\"A\" FldStartInx=\"0\" FldEndInx=\"4\" fldAlign=\"L\" FldFill=\"0\" value=\"12\"/>"
				+ "<Field name=\"B\" isLen=\"1\" FldLen=\"20\" value=\"${no.such.key}\"/>"
				+ "<Field name=\"C\" isLen=\"1\" FldLen=\"300\" value=\"" + "x".repeat(300) + "\"/></SYSHEAD>"
				+ "<T><request foreachEl=\"ROW\" foreachVar=\"CNT\"><ROW><Field name=\"V\" FldLen=\"2\"/></ROW></request></T>"
				+ "</content></TSop>").parseXml();
		// A spans indexes 0 to 4, so "12" becomes "0012" with fill 0; B keeps "${no.such.key}"
		// literally, 14 characters after a length byte of 14; C's 300 characters are cut to 254
		// after a length byte of 254. ISO-8859-1 maps each byte to one char.
		assertEquals("0012" + (char) 14 + "${no.such.key}" + (char) 254 + "x".repeat(254), new String(p.toBytes(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void xml2Jason3ListsRepeatedTextChildren() throws Exception {
		ContentXml xml = new ContentXml();
		xml.setRoot(DocumentHelper.parseText("<R><TRANCONTENT><L>a</L><L>b</L></TRANCONTENT></R>").getRootElement());
		ContentMap m = (ContentMap) new XML2Jason3().convert(xml);
		// The two L children with text become one list ["a", "b"] under the TRANCONTENT key.
		assertEquals(Map.of("L", List.of("a", "b")), m.get("TRANCONTENT"));
	}
}
