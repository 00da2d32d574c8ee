package com.solvetec.gcl.content.cflp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** With the shipped layout config/CupBankContent/CupBankContent.xml. */
public class ContentFLPCodecTest {

	static final String FRAME = "990201123 145 %-20s110021 2 3 4 ";

	@BeforeClass
	public static void load() throws Exception {
		FLPParse.loadFile("config/CupBankContent/CupBankContent.xml").parseXml();
	}

	static ContentFLP decode(String frame) throws Exception {
		return (ContentFLP) ContentFLPCodec.getInstance().decode(frame.getBytes(), new Config()).content;
	}

	@Test
	public void listRecordsDecodeAndEncodeBack() throws Exception {
		String frame = String.format(FRAME, "xxx");
		ContentFLP c = decode(frame);
		assertEquals("145", c.getHeadVal("BANKCODE"));
		assertEquals("xxx", c.getBodyVal("USERNAME"));
		List<HashMap<String, String>> list = c.getBody().getList("List");
		assertEquals(2, list.size());
		assertEquals("1", list.get(0).get("PAYACCTTYPE1"));
		assertEquals("4", list.get(1).get("PAYACCTTYPE2"));
		assertArrayEquals(frame.getBytes(), ContentFLPCodec.getInstance().encode(c, new Config()));
	}

	@Test
	public void validateRejectsBlankMustField() throws Exception {
		ContentFLPValidate.getInstance().ValidateContent(decode(String.format(FRAME, "xxx")), new Config());
		try {
			ContentFLPValidate.getInstance().ValidateContent(decode(String.format(FRAME, "")), new Config());
			fail();
		} catch (Exception e) {
			assertEquals("8888,用户名必填项不能为空", e.getMessage());
		}
	}
}
