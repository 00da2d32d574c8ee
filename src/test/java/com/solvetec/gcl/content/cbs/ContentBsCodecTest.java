/*
 * Decodes GBK bytes into a ContentBs and encodes them back under the same charset setting.
 */
package com.solvetec.gcl.content.cbs;

import static org.junit.Assert.assertArrayEquals;

import com.solvetec.platform.Config;

import org.junit.Test;

public class ContentBsCodecTest {

	@Test
	public void decodeAndEncodeBack() throws Exception {
		Config cfg = new Config().set("charset", "GBK");
		byte[] frame = "交易成功 ok".getBytes("GBK");
		ContentBs bs = (ContentBs) ContentBsCodec.getInstance().decode(frame, cfg).content;
		// The bytes held are the text in the platform default charset, while encode gives back the
		// exact GBK frame.
		assertArrayEquals("交易成功 ok".getBytes(), bs.getBs());
		assertArrayEquals(frame, ContentBsCodec.getInstance().encode(bs, cfg));
	}
}
