/*
 * Runs each content converter on a small sample and checks the round trip: XML to map and back,
 * then FLF, HFBX, LS, VLSF, KV, ESB, TSOP and SOP, each to an intermediate form and back. Several
 * tests compare the head, body and foot field maps, while the ESB and TSOP tests compare encoded
 * bytes. The KV and TSOP tests need setup first: XML2KV needs its common fields set before
 * converting, and the TSOP template must be loaded into the factory that TSopApi hands out before
 * any decode.
 */
package com.solvetec.gcl.content.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cesb.ContentEsb;
import com.solvetec.gcl.content.cesb.ContentEsbCodec;
import com.solvetec.gcl.content.cflf.ContentFlf;
import com.solvetec.gcl.content.cflf.ContentFlfCodec;
import com.solvetec.gcl.content.chfbx.ContentHfbx;
import com.solvetec.gcl.content.chfbx.HfbxBody;
import com.solvetec.gcl.content.cls.ContentLS;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.csop.ContentSop;
import com.solvetec.gcl.content.ctsop.ContentTSop;
import com.solvetec.gcl.content.ctsop.ContentTSopCodec;
import com.solvetec.gcl.content.ctsop.api.TSopApi;
import com.solvetec.gcl.content.cvlsf.ContentVlsf;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.gcl.content.kv.ContentKV;
import com.solvetec.gcl.content.kv.ContentKVCodec;
import com.solvetec.gcl.content.kv.ExampleCommonFields;
import com.solvetec.platform.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Converters: XML and map, and each format to XML (or map) and back.
 */
public class ConverterTest {

	/**
	 * Decodes a string as UTF-8 XML through the codec; most tests start from this.
	 */
	static ContentXml xml(String s) throws Exception {
		return (ContentXml) ContentXmlCodec.getInstance().decode(s.getBytes(StandardCharsets.UTF_8),
				new Config().set("charset", "UTF-8")).content;
	}

	@Test(timeout = 10000)
	public void xmlToMapAndBackThroughConvertTo() throws Exception {
		// The type name carries spaces on both sides and still selects the map converter.
		Content map = xml("<ebank><AMT>1.00</AMT><NAME>张三</NAME><MEMO/></ebank>").convertTo(" my/jason ");
		// The empty MEMO element becomes an empty string, not a missing key.
		assertEquals("{AMT=1.00, MEMO=, NAME=张三}", ((ContentMap) map).getValues().toString());
		ContentXml back = (ContentXml) map.convertTo("my/xml");
		// Converting back wraps the entries in a root named ROOT rather than ebank, and writes the
		// empty value as an open and close tag pair.
		assertEquals("<ROOT><AMT>1.00</AMT><MEMO></MEMO><NAME>张三</NAME></ROOT>", back.getRoot().asXML());
	}

	@Test(timeout = 10000)
	public void xml2Jason2ThenJason2Xml2KeepsNestedLists() throws Exception {
		String s = "<ROOT><LIST><ITEM><X>1</X><Y>a</Y></ITEM><ITEM><X>2</X><Y>b</Y></ITEM></LIST><N>3</N></ROOT>";
		// The repeated ITEM elements inside LIST must come back as two items in order, giving the
		// identical XML.
		Content map = new XML2Jason2().convert(xml(s));
		assertEquals(s, ((ContentXml) new Jason2XML2().convert(map)).getRoot().asXML());
		// Newlines and tabs inserted before each X show that indentation text does not end up in
		// the map.
		Content indented = new XML2Jason2().convert(xml(s.replace("<X>", "\n\t<X>")));
		assertEquals(((ContentMap) map).getValues(), ((ContentMap) indented).getValues());
	}

	@Test(timeout = 10000)
	public void flfToXmlAndBack() throws Exception {
		String in = "{1:0000193S53152011011219021530105888018 0218  0000000001000011111111111111111111}"
				+ "{2::0300:111111:0250:NAME010461}{C:0123456789ABCDEF0123456789ABCDEF}";
		ContentFlf flf = (ContentFlf) ContentFlfCodec.getInstance().decode(in.getBytes(), new Config()).content;
		// Through XML and back, every head, body and foot field must match.
		ContentFlf back = (ContentFlf) new XML2FLF().convert(new FLF2XML().convert(flf));
		assertEquals(flf.getHead().getAll(), back.getHead().getAll());
		assertEquals(flf.getBody().getAll(), back.getBody().getAll());
		assertEquals(flf.getFoot().getAll(), back.getFoot().getAll());
		// Tell keeps its trailing spaces through the XML form.
		assertEquals("0218  ", back.getHeadVal("Tell"));
	}

	@Test(timeout = 10000)
	public void hfbxToXmlAndBack() throws Exception {
		ContentHfbx h = new ContentHfbx();
		h.getHead().setVal("JYM", "3430");
		h.getHead().setVal("TermNo", "MOBILE  ");
		// The body holds a nested LIST element, which must survive the conversion.
		h.setBody(new HfbxBody("<ebank><RESPCODE>0</RESPCODE><LIST><N>1</N></LIST></ebank>"));
		ContentXml x = (ContentXml) new HFBX2XML().convert(h);
		ContentHfbx back = (ContentHfbx) new XML2HFBX().convert(x);
		assertEquals(h.getHead().getAll(), back.getHead().getAll());
		assertEquals(h.getBody().getRoot().asXML(), back.getBody().getRoot().asXML());
	}

	@Test(timeout = 10000)
	public void lsToXmlAndBack() throws Exception {
		ContentLS ls = new ContentLS();
		// Each head field gets a value built from its own entry, so a field that the converter
		// drops or swaps shows up in the comparison.
		for (String[] f : ContentLS.HEAD_FIELDS)
			ls.getHead().setValue(f[0], "h" + f[1]);
		ls.getBody().setValue("TranDate", "2012-08-20");
		ls.getBody().setValue("BrcName", "测试网点");
		ContentLS back = (ContentLS) new XML2LS().convert(new LS2XML().convert(ls));
		assertEquals(ls.getHead().getValues(), back.getHead().getValues());
		assertEquals(ls.getBody().getValues(), back.getBody().getValues());
		ls.getBody().getValues().clear();
		// With an empty body the round trip gives an empty body rather than failing.
		assertEquals("{}", ((ContentLS) new XML2LS().convert(new LS2XML().convert(ls))).getBody().getValues().toString());
	}

	@Test(timeout = 10000)
	public void vlsfToXmlAndBack() throws Exception {
		ContentVlsf v = new ContentVlsf();
		v.getHead().setVal("from", "A");
		v.getHead().setVal("type", "request");
		v.getBody().setVal("amount", "12.50");
		v.getFoot().setVal("mac", "FF00");
		ContentVlsf back = (ContentVlsf) new XML2VLSF().convert(new VLSF2XML().convert(v));
		assertEquals(v.getHead().getAll(), back.getHead().getAll());
		assertEquals(v.getBody().getAll(), back.getBody().getAll());
		assertEquals(v.getFoot().getAll(), back.getFoot().getAll());
		v.getFoot().getAll().clear();
		assertEquals(null, ((ContentXml) new VLSF2XML().convert(v)).getRoot().element("ROOT"));
	}

	@Test(timeout = 10000)
	public void xmlToKvWritesHeadLinesAndTheCommandsBodyFields() throws Exception {
		XML2KV x2k = new XML2KV();
		x2k.setCommonFields(new ExampleCommonFields());
		ContentKV kv = (ContentKV) x2k.convert(xml("<ROOT><KV_HEAD><from>shop</from><signMethod>MD5</signMethod>"
				+ "<other>x</other></KV_HEAD><KV_BODY><手机号>13800000000</手机号><命令>话费充值/查询费率</命令>"
				+ "<扣款金额>9</扣款金额></KV_BODY></ROOT>"));
		// Only signMethod and from become head lines, in that order, and other is dropped; the
		// body keeps 命令 and 手机号 but not 扣款金额, each written as name, colon, space and value after
		// the content: line.
		assertEquals("signMethod MD5\nfrom shop\ncontent:\n命令: 话费充值/查询费率\n手机号: 13800000000\n", kv.getKV_STR());
	}

	@Test(timeout = 10000)
	public void kvFrameThroughXmlAndBackKeepsHeadAndBody() throws Exception {
		Config cfg = new Config().set("charset", "UTF-8");
		String frame = "0000signMethod MD5\nsign \nfrom 1001\nto 2002\ntype request\nid 20240101000001\n"
				+ "contentType keyvalue\nkeepliver close\ncontentCharset GBK\ncontent:\n"
				+ "命令: 话费充值/查询费率\n运营商: 移动\n手机号: 13800000000\n";
		ContentKV kv = (ContentKV) ContentKVCodec.getInstance().decode(frame.getBytes(StandardCharsets.UTF_8), cfg).content;
		XML2KV x2k = new XML2KV();
		x2k.setCommonFields(new ExampleCommonFields());
		byte[] out = ContentKVCodec.getInstance().encode(x2k.convert(new KV2XML().convert(kv)), cfg);
		// The four leading zeros belong to the frame that decode reads, and encode leaves them
		// out, so they are put back before the second decode.
		byte[] again = ("0000" + new String(out, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		ContentKV back = (ContentKV) ContentKVCodec.getInstance().decode(again, cfg).content;
		// Three body fields survive: 命令, 运营商 and 手机号.
		assertEquals(3, back.getBody().getAll().size());
		assertEquals(kv.getBody().getAll(), back.getBody().getAll());
		assertEquals(kv.getHead().getAll(), back.getHead().getAll());
	}

	@Test(timeout = 10000)
	public void esbToMapAndBackGivesTheSameBytes() throws Exception {
		String s = "<Service><Service_Header><service_sn>1590036</service_sn><service_id>0001</service_id>"
				+ "</Service_Header><Service_Body><request><TRS-AMT>5.00</TRS-AMT></request>"
				+ "<ext_attributes><INM-TELLER-ID>811777777SJ0</INM-TELLER-ID></ext_attributes></Service_Body></Service>";
		Config cfg = new Config().set("charset", "UTF-8");
		ContentEsb esb = (ContentEsb) ContentEsbCodec.getInstance().decode(s.getBytes(StandardCharsets.UTF_8), cfg).content;
		Content back = new Jason2ESB().convert(new ESB2Jason().convert(esb));
		// The ESB document goes to a map and back and must encode to the exact input string.
		assertEquals(s, new String(ContentEsbCodec.getInstance().encode(back, cfg), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	@Test(timeout = 10000)
	public void tsopToMapAndBackGivesTheSameBytes() throws Exception {
		// The template goes into a temporary file because the factory loads templates from a path.
		File tpl = File.createTempFile("tsop", ".xml");
		tpl.deleteOnExit();
		Files.writeString(tpl.toPath(), "<TSop><content>"
				+ "<SYSHEAD><Field name=\"SysId\" FldLen=\"4\" fldFill=\" \"/></SYSHEAD>"
				+ "<REQUESTHEAD><Field name=\"Teller\" FldLen=\"6\" fldFill=\" \"/></REQUESTHEAD>"
				+ "<TRANHEAD codeTag=\"TranCode\"><Field name=\"TranCode\" FldLen=\"4\"/></TRANHEAD>"
				+ "<TRANCONTENT code=\"0001\"><request><Field name=\"Acct\" FldLen=\"10\" fldFill=\" \"/>"
				+ "<Field name=\"Name\" FldLen=\"4\"/></request><response><Field name=\"Bal\" FldLen=\"8\"/></response>"
				+ "</TRANCONTENT></content></TSop>");
		TSopApi.getTSopTempFactory().loaderXml(tpl.getPath());
		// Split by the template: SysId "SYS1", Teller "T01   ", TranCode "0001", Acct "6222001   "
		// padded to 10, and Name "Tom\0" filling its 4 bytes.
		byte[] in = "SYS1T01   00016222001   Tom\0".getBytes();
		ContentTSop t = (ContentTSop) ContentTSopCodec.getInstance().decode(in, new Config()).content;
		ContentMap map = (ContentMap) new TSop2jason().convert(t);
		// Acct comes back without its padding spaces, so encoding back has to pad it again to
		// reproduce the input.
		assertEquals("6222001", ((Map<String, Object>) map.get("TRANCONTENT")).get("Acct"));
		// the caller names the trade code, as for any map sent to Jason2TSop
		map.set(TSopApi.TSOPTRANSCODETAG, ((Map<String, Object>) map.get("TRANHEAD")).get("TranCode"));
		assertArrayEquals(in, new Jason2TSop().convert(map).getBytes(new Config()));
	}

	@Test(timeout = 10000)
	public void xmlToSopPoolAndBack() throws Exception {
		String s = "<ROOT><ACCT>6222</ACCT><AMT>5.00</AMT><NAME>张三</NAME></ROOT>";
		// XML2Sop flattens the children of ROOT into one pool keyed by element name.
		ContentSop sop = (ContentSop) new XML2Sop().convert(xml(s));
		HashMap<String, Object> pool = new HashMap<String, Object>();
		pool.put("ACCT", "6222");
		pool.put("AMT", "5.00");
		pool.put("NAME", "张三");
		assertEquals(pool, sop.getAll());
		// Sop2XML rebuilds the same XML, element order included.
		assertEquals(s, ((ContentXml) new Sop2XML().convert(sop)).getRoot().asXML());
	}
}
