/*
 * Decodes GBK FLF frames into head, body and foot fields and encodes them back, checking that
 * encode recomputes the length held in the head.
 */
package com.solvetec.gcl.content.cflf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvetec.platform.Config;

import org.junit.Test;

public class ContentFlfCodecTest {

	/**
	 * The six-digit slot after "{1:0" is the message length, filled in for each test by
	 * String.format.
	 */
	static final String HEAD = "{1:0%06dK50032024010112000000000188078 0713  _61       0000                    }";
	static final String REST = "{2::0250:张三}{C:0123456789ABCDEF0123456789ABCDEF}";

	@Test
	public void decodeAndEncodeRecomputesMesgLen() throws Exception {
		Config cfg = new Config().set("charset", "GBK");
		// 999 does not match this frame, and the expected output carries 132, so encode recomputes
		// the length instead of copying the decoded one.
		byte[] frame = (String.format(HEAD, 999) + REST).getBytes("GBK");
		ContentFlf f = (ContentFlf) ContentFlfCodec.getInstance().decode(frame, cfg).content;
		assertEquals("5003", f.getHeadVal("TradeCode"));
		assertEquals("88078 ", f.getHeadVal("BrNo"));
		assertEquals("张三", f.getBodyVal("FLF_0250"));
		assertEquals("0123456789ABCDEF0123456789ABCDEF", f.getFootVal("MAC"));
		// 82 + 14 (body, 张三 is 4 bytes in GBK) + 36
		assertArrayEquals((String.format(HEAD, 132) + REST).getBytes("GBK"), ContentFlfCodec.getInstance().encode(f, cfg));
	}

	@Test
	public void decodeKeepsAnEmptyLastValue() throws Exception {
		// Appends tag 0320 with an empty value right before the closing brace.
		String frame = String.format(HEAD, 0) + REST.replace("张三}", "张三:0320:}");
		ContentFlf f = (ContentFlf) ContentFlfCodec.getInstance().decode(frame.getBytes("GBK"), new Config().set("charset", "GBK")).content;
		assertEquals("张三", f.getBodyVal("FLF_0250"));
		assertEquals("", f.getBodyVal("FLF_0320"));
	}
}
