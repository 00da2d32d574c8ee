/*
 * Loads the shipped FLP layout once, then decodes and re-encodes a frame that holds a repeating
 * list. It checks padding and zero-count lists against a layout loaded from a string, and checks
 * that a required field left blank fails validation with a coded message. The layout is static
 * state shared by the codec, so the second test saves and restores the head fields it replaces.
 */
package com.solvetec.gcl.content.cflp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solvetec.platform.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** With the shipped layout config/CupBankContent/CupBankContent.xml. */
public class ContentFLPCodecTest {

	/**
	 * The %-20s slot is the user name, left-aligned and space-padded to 20 characters, so an empty
	 * name gives 20 spaces.
	 */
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
	public void lowercaseLeftAlignPadsAndZeroCountListHasNoRecords() throws Exception {
		// loadString replaces the shared head layout, so the shipped fields are copied here and
		// put back in finally, which keeps later tests on the shipped layout.
		ArrayList<FLPFieldEntity> shipped = new ArrayList<FLPFieldEntity>(FLPPackageHead.getHFields());
		try {
			FLPParse.loadString("<CLFPackage><CLFHead><HFields><Field FldName=\"N\" FldLen=\"4\" FldAlign=\"l\" FldFill=\"0\"/>"
					+ "</HFields></CLFHead><CLFBodys><CLFBody><BodyAtts><TranCode>990299</TranCode><TranType>send</TranType>"
					+ "<BankJgm></BankJgm></BodyAtts><RespFlds><Field FldName=\"A\" FldLen=\"1\" Type=\"List\"><Field FldName=\"X\" FldLen=\"1\"/>"
					+ "</Field><Field FldName=\"B\" FldLen=\"1\" Type=\"List\"><Field FldName=\"Y\" FldLen=\"1\"/></Field>"
					+ "</RespFlds></CLFBody></CLFBodys></CLFPackage>").parseXml();
			FLPHead h = new FLPHead();
			h.setVal("N", "12");
			assertEquals("0012", FLPPackageHead.encode(h, new Config()));
			// "1x0" reads a count of 1 for list A with its one field X = "x", then a count of 0
			// for list B with no fields after it.
			List<HashMap<String, String>> list = FLPPackageBody.decode("1x0".getBytes(), "990299", "", new Config()).getList("List");
			assertEquals("[{X=x}]", list.get(0).get("List_A"));
			assertEquals("[]", list.get(1).get("List_B"));
		} finally {
			FLPPackageHead.setHFields(shipped);
		}
	}

	@Test
	public void validateRejectsBlankMustField() throws Exception {
		ContentFLPValidate.getInstance().ValidateContent(decode(String.format(FRAME, "xxx")), new Config());
		// With an empty user name the same frame must fail, and the message is the error code and
		// the text joined by a comma.
		try {
			ContentFLPValidate.getInstance().ValidateContent(decode(String.format(FRAME, "")), new Config());
			fail();
		} catch (Exception e) {
			assertEquals("8888,用户名必填项不能为空", e.getMessage());
		}
	}
}
