/*
 * Checks that the VLSF codec reads a frame with an 8-digit length prefix (packLen 8) into a head
 * and a body. Encoding with the same pack_property writes the prefix back, and encoding with no
 * pack_property gives the bare body. The prefix counts GBK bytes, not characters, so the Chinese
 * lines make it differ from the text length.
 */
package com.solvetec.gcl.content.cvlsf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvetec.platform.Config;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class ContentVlsfCodecTest {

	@Test
	public void lengthPrefixDroppedOnDecodeAndWrittenOnEncode() throws Exception {
		String text = "signMethod RSA\nsign abc\nfrom 1001\nto 10201\ntype request\nid 2012081630000023\n"
				+ "contentType keyvalue\nkeepliver null\ncontentCharset GBK\ncontent:\n运营商: 移动\n手机号: 13800000000\n";
		byte[] body = text.getBytes("GBK");
		byte[] frame = (String.format("%08d", body.length) + text).getBytes("GBK");
		Config cfg = new Config().set("charset", "GBK").set("pack_property", DocumentHelper
				.parseText("<p><isFirst>false</isFirst><packLen>8</packLen></p>").getRootElement());
		ContentVlsf v = (ContentVlsf) ContentVlsfCodec.getInstance().decode(frame, cfg).content;
		assertEquals("RSA", v.getHead().getVal("signMethod"));
		assertEquals("request", v.getHead().getVal("type"));
		// Body keys keep their trailing colon, so the phone number is read under "手机号:".
		assertEquals("13800000000", v.getBody().getVal("手机号:"));
		assertArrayEquals(frame, ContentVlsfCodec.getInstance().encode(v, cfg));
		// Without pack_property no length prefix is written and only the GBK body bytes come out.
		assertArrayEquals(body, ContentVlsfCodec.getInstance().encode(v, new Config().set("charset", "GBK")));
	}
}
