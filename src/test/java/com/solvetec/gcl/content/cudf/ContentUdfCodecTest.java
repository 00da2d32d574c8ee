package com.solvetec.gcl.content.cudf;

import static org.junit.Assert.assertEquals;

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

	@BeforeClass
	public static void workdir() throws Exception {
		System.setProperty("WORKDIR", new File("").getAbsolutePath());
		new File("target/udf").mkdirs();
		Files.writeString(new File("target/udf/Expr.xml").toPath(), EXPR);
	}

	static Config cfg(String req, String rsp) {
		return new Config().set("ReqUdfCfgFile", req).set("RspUdfCfgFile", rsp);
	}

	static Config exprCfg() throws Exception {
		return cfg("/target/udf/Expr.xml", "/target/udf/Expr.xml").set("pack_property", DocumentHelper.parseText(
				"<pack_property><parserLib>com.solvetec.gcl.content.cudf.JexlUdfParser</parserLib></pack_property>").getRootElement());
	}

	@Test
	public void sampleResponseDecodesWithTwoRecords() throws Exception {
		ContentUdfCodec codec = new ContentUdfCodec();
		codec.setReqFlag(2);
		Element root = ((ContentXml) codec.decode(SAMPLE.getBytes(), cfg("/config/msgsec/SRBankCounterReq.xml",
				"/config/msgsec/SRBankCounterRsp.xml")).content).getRoot();
		assertEquals("SOLVETEC", root.getName());
		assertEquals("AAAAAA      ", root.elementText("RETCODE"));
		assertEquals(2, root.element("RECLIST").elements("RECORD").size());
		assertEquals("6222300015371402                ", root.selectSingleNode("RECLIST/RECORD[2]/CARDNO").getText());
	}

	@Test
	public void requestDecodesAndEncodesBackWithLengthRecomputed() throws Exception {
		String req = "00000044" + "8803" + "2058 " + "6222300015371401   " + "20131001" + "20131031";
		Config cfg = cfg("/config/msgsec/SRBankCounterReq.xml", "/config/msgsec/SRBankCounterRsp.xml");
		ContentXml xml = (ContentXml) new ContentUdfCodec().decode(req.getBytes(), cfg).content;
		assertEquals("6222300015371401   ", xml.getRoot().elementText("ACCTNO"));
		xml.getRoot().element("PKGLEN").setText("0");
		assertEquals(req, new String(new ContentUdfCodec().encode(xml, cfg)));
	}

	@Test
	public void expressionsGoThroughJexl() throws Exception {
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
		codec.setReqPkgID("0002");
		ContentXml xml = (ContentXml) codec.decode("00100002rsp002".getBytes(), exprCfg()).content;
		assertEquals("rsp002", xml.getRoot().elementText("NAME"));
	}
}
