/*
 * Checks the UDF codec against the shipped counter layouts in config/msgsec and against two
 * layouts that workdir() writes to target/udf. cfg() builds a Config that names the request and
 * response layout files and puts JexlUdfParser in pack_property as parserLib, so layout
 * expressions are evaluated by JEXL. Codecs given reqFlag 2 decode and encode with the response
 * layout; the request tests use codecs left without setReqFlag. Several tests clear PKGLEN before
 * encoding, so a byte-for-byte match shows that encode computes the length prefix itself.
 */
package com.solvetec.gcl.content.cudf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UDF packages laid out by the shipped config/msgsec layouts and by a layout with JEXL expressions.
 */
public class ContentUdfCodecTest {
	/** the sample of ContentUdfCodec.main */
	static final String SAMPLE = "000002568803AAAAAA      SUCCESS                                                     "
			+ "2058 201309111653001111111111111100000         2  1   1 "
			+ "6222300015371401                20131001100000         1  1"
			+ "2   2 6222300015371402                20131002100000         1  1";

	/**
	 * PKGLEN holds the package length minus 4, right-aligned and zero-filled. Body 0001 is chosen
	 * when TRCODE is 0001 and repeats the ROW body CNT times. RSP_0002 has no expression and is
	 * reached only through a response pkg id.
	 */
	static final String EXPR = """
			<UDF><PackageBase><PackMode>L</PackMode><PkgIDFld>TRCODE</PkgIDFld></PackageBase>
			<PackageHead><HFields>
				<HField FldName="PKGLEN" FldLenExpr="4" FldAlign="R" FldFill="0" FldEncodeName="_SYS_PACKLEN-4"/>
				<HField FldName="TRCODE" FldLenExpr="4"/>
			</HFields></PackageHead>
			<PackageBodys>
				<PackageBody><PkgID>0001</PkgID><PkgIDExpr>UDF.getValStr('TRCODE') == '0001'</PkgIDExpr><BFields>
					<BField FldName="CNT" FldLenExpr="2"/>
					<BField FldName="LIST" FldCode="LST" FldListPkgID="ROW" FldListCntExpr="UDF.getValInt('CNT')"/>
				</BFields></PackageBody>
				<PackageBody><PkgID>RSP_0002</PkgID><BFields><BField FldName="NAME" FldLenExpr="6"/></BFields></PackageBody>
				<PackageBody><PkgID>ROW</PkgID><BFields><BField FldName="ITEM" FldLenExpr="3"/></BFields></PackageBody>
			</PackageBodys></UDF>""";

	/** fields with length prefixes: ASC prefixes of a head field and a BIN field, an HFI prefix of an HFI field */
	static final String PREFIXED = """
			<UDF><PackageBase><PackMode>L</PackMode></PackageBase>
			<PackageHead><HFields><HField FldName="NAME" FldLenBytes="2" FldLenCode="ASC"/></HFields></PackageHead>
			<PackageBodys><PackageBody><PkgID>DEFAULT</PkgID><PkgIDExpr>TRUE</PkgIDExpr><BFields>
				<BField FldName="MAC" FldCode="BIN" FldLenBytes="3" FldLenCode="ASC"/>
				<BField FldName="CNT" FldCode="HFI" FldLenBytes="1" FldLenCode="HFI"/>
			</BFields></PackageBody></PackageBodys></UDF>""";

	@BeforeClass
	public static void workdir() throws Exception {
		// WORKDIR is set to the project directory, so the layout names in cfg() that start with
		// "/" resolve to config/msgsec and target/udf.
		System.setProperty("WORKDIR", new File("").getAbsolutePath());
		new File("target/udf").mkdirs();
		// The layouts are written before any test runs, since exprCfg and the prefixed config
		// point at these files.
		Files.writeString(new File("target/udf/Expr.xml").toPath(), EXPR);
		Files.writeString(new File("target/udf/Prefixed.xml").toPath(), PREFIXED);
	}

	/** with the parserLib a connector's pack_property names */
	static Config cfg(String req, String rsp) throws Exception {
		// Config.set returns the Config, so the three settings chain; pack_property is passed as a
		// dom4j element, not as text.
		return new Config().set("ReqUdfCfgFile", req).set("RspUdfCfgFile", rsp).set("pack_property", DocumentHelper.parseText(
				"<pack_property><parserLib>com.solvetec.gcl.content.cudf.JexlUdfParser</parserLib></pack_property>").getRootElement());
	}

	static Config shippedCfg() throws Exception {
		return cfg("/config/msgsec/SRBankCounterReq.xml", "/config/msgsec/SRBankCounterRsp.xml");
	}

	static Config exprCfg() throws Exception {
		return cfg("/target/udf/Expr.xml", "/target/udf/Expr.xml");
	}

	static ContentUdfCodec codec(int reqFlag) {
		ContentUdfCodec codec = new ContentUdfCodec();
		codec.setReqFlag(reqFlag);
		return codec;
	}

	@Test
	public void sampleResponseDecodesWithTwoRecords() throws Exception {
		// The decoded root is SOLVETEC, and fixed fields keep their padding, as RETCODE's 12
		// characters and CARDNO's 32 show.
		Element root = ((ContentXml) codec(2).decode(SAMPLE.getBytes(), shippedCfg()).content).getRoot();
		assertEquals("SOLVETEC", root.getName());
		assertEquals("AAAAAA      ", root.elementText("RETCODE"));
		assertEquals(2, root.element("RECLIST").elements("RECORD").size());
		assertEquals("6222300015371402                ", root.selectSingleNode("RECLIST/RECORD[2]/CARDNO").getText());
	}

	@Test
	public void responseWithThreeRecordsDecodesAndPacksBack() throws Exception {
		// Response body: TRCODE 8803, RETCODE and message padded to 12 and 60, BRNO and a
		// timestamp, a 28-character field, and a record count of 3 padded to 3.
		String body = "8803" + String.format("%-12s%-60s", "AAAAAA", "SUCCESS") + "2058 20130911165300"
				+ String.format("%-28s", "1111111111111100000") + "3  ";
		for (int i = 1; i <= 3; i++)
			body += i + "   " + "1 " + String.format("%-32s", "622230001537140" + i) + "20131001100000" + "      1000" + "  1";
		// The frame starts with the body length as 8 zero-padded digits.
		String rsp = String.format("%08d", body.length()) + body;
		ContentXml xml = (ContentXml) codec(2).decode(rsp.getBytes(), shippedCfg()).content;
		assertEquals(3, xml.getRoot().element("RECLIST").elements("RECORD").size());
		// PKGLEN is set to 0 so the equality below holds only if encode writes the real length.
		xml.getRoot().element("PKGLEN").setText("0");
		assertEquals(rsp, new String(codec(2).encode(xml, shippedCfg())));
	}

	@Test
	public void requestPackedFromShortValuesUnpacksToThem() throws Exception {
		String[][] vals = { { "TRCODE", "8803" }, { "BRNO", "2058" }, { "ACCTNO", "6222300015371401" },
				{ "BGNDATE", "20131001" }, { "ENDDATE", "20131031" } };
		Element req = DocumentHelper.createElement("SOLVETEC");
		for (String[] v : vals)
			req.addElement(v[0]).setText(v[1]);
		ContentXml xml = new ContentXml();
		xml.setRoot(req);
		byte[] packed = new ContentUdfCodec().encode(xml, shippedCfg());
		// The short values are padded to their field widths, giving a 44-byte body after the
		// 8-digit length.
		assertEquals("00000044", new String(packed, 0, 8));
		Element root = ((ContentXml) new ContentUdfCodec().decode(packed, shippedCfg()).content).getRoot();
		for (String[] v : vals)
			assertEquals(v[1], root.elementText(v[0]).trim());
	}

	@Test
	public void expressionsGoThroughJexl() throws Exception {
		// 0015 is the 19-byte package minus 4. TRCODE 0001 picks the list body, and CNT 03 splits
		// abcdefghi into three 3-character ITEMs.
		String pkg = "0015" + "0001" + "03" + "abcdefghi";
		ContentXml xml = (ContentXml) new ContentUdfCodec().decode(pkg.getBytes(), exprCfg()).content;
		assertEquals("ghi", xml.getRoot().selectSingleNode("LIST/RECORD[3]/ITEM").getText());
		xml.getRoot().element("PKGLEN").setText("0");
		assertEquals(pkg, new String(new ContentUdfCodec().encode(xml, exprCfg())));
	}

	@Test
	public void responseWithPkgIdTakesRspBody() throws Exception {
		ContentUdfCodec codec = new ContentUdfCodec();
		codec.setReqFlag(2);
		// With reqFlag 2 and pkg id 0002, the codec reads the RSP_0002 body, which has no
		// PkgIDExpr; 0010 is the 14-byte frame minus 4.
		codec.setReqPkgID("0002");
		ContentXml xml = (ContentXml) codec.decode("00100002rsp002".getBytes(), exprCfg()).content;
		assertEquals("rsp002", xml.getRoot().elementText("NAME"));
	}

	@Test
	public void lengthPrefixedFieldsPackAndUnpack() throws Exception {
		Element req = DocumentHelper.createElement("SOLVETEC");
		req.addElement("NAME").setText("abc");
		req.addElement("MAC").setText("abcd");
		req.addElement("CNT").setText("0");
		ContentXml xml = new ContentXml();
		xml.setRoot(req);
		Config cfg = cfg("/target/udf/Prefixed.xml", "/target/udf/Prefixed.xml");
		byte[] packed = new ContentUdfCodec().encode(xml, cfg);
		// NAME gets the 2-digit ASCII length 03; MAC is BIN, so the hex text "abcd" packs to 2
		// bytes and gets the 3-digit length 002.
		assertEquals("03abc002", new String(packed, 0, 8));
		Element root = ((ContentXml) new ContentUdfCodec().decode(packed, cfg).content).getRoot();
		for (String f : new String[] { "NAME", "MAC", "CNT" })
			assertEquals(req.elementText(f), root.elementText(f));
	}

	@Test
	public void packageThatFailsToUnpackThrows() throws Exception {
		// One trailing byte past the shipped response layout makes decode throw, not return a
		// partial package.
		assertThrows(Exception.class, () -> codec(2).decode((SAMPLE + "X").getBytes(), shippedCfg()));
	}
}
