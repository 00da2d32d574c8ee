/*
 * Decodes GBK bytes into a string and encodes it back to the same bytes under the same charset
 * setting.
 */
package com.solvetec.gcl.content.cstr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvetec.platform.Config;

import org.junit.Test;

public class ContentStrCodecTest {

	@Test
	public void decodeAndEncodeInConfiguredCharset() throws Exception {
		Config cfg = new Config().set("charset", "GBK");
		byte[] frame = "交易成功 ok".getBytes("GBK");
		ContentStr s = (ContentStr) ContentStrCodec.getInstance().decode(frame, cfg).content;
		// Decoding uses the configured charset, so the Chinese text is read correctly from the GBK
		// bytes.
		assertEquals("交易成功 ok", s.getStr());
		assertArrayEquals(frame, ContentStrCodec.getInstance().encode(s, cfg));
	}
}
