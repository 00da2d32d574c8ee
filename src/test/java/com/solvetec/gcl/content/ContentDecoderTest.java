/*
 * Checks that ContentDecoder picks the codec from the type name, decoding XML and FLF byte buffers
 * and encoding both back.
 */
package com.solvetec.gcl.content;

import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.content.cflf.ContentFlf;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ContentDecoderTest {

	@Test
	public void xmlAndFlfReachTheirCodecs() throws Exception {
		Config cfg = new Config();
		ContentXml x = (ContentXml) ContentDecoder.decode("my/xml", ByteBuffer.wrap("<a><b>1</b></a>".getBytes()), cfg);
		assertEquals("1", x.getRoot().elementText("b"));
		// A window over the array: offset 2 and length 15 cover exactly "<a><b>2</b></a>", so the
		// decoder must honour the buffer's position and limit instead of reading the whole backing
		// array.
		ByteBuffer window = ByteBuffer.wrap("xx<a><b>2</b></a>yy".getBytes(), 2, 15);
		assertEquals("2", ((ContentXml) ContentDecoder.decode("my/xml", window, cfg)).getRoot().elementText("b"));
		// Encoding adds an XML declaration naming UTF-8, with nothing between it and the root.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a><b>1</b></a>",
				new String(ContentDecoder.encode("my/xml", x, cfg).array()));

		String flf = "{1:0000134K50032024010112000000000188078 0713  _61       0000                    }"
				+ "{2::0250:张三}{C:0123456789ABCDEF0123456789ABCDEF}";
		ContentFlf f = (ContentFlf) ContentDecoder.decode("my/flf", ByteBuffer.wrap(flf.getBytes()), cfg);
		assertEquals("张三", f.getBodyVal("FLF_0250"));
		assertEquals(flf, new String(ContentDecoder.encode("my/flf", f, cfg).array()));
	}
}
