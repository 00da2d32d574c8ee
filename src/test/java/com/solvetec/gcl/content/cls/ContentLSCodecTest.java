/*
 * Decodes a GBK LS frame of fixed head fields plus a tagged body and encodes it back byte for
 * byte, then blanks one head field and checks that it is written as spaces.
 */
package com.solvetec.gcl.content.cls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvetec.platform.Config;

import org.junit.Test;

public class ContentLSCodecTest {

	@Test
	public void decodeAndEncodeBack() throws Exception {
		String body = "<name>张三</>";
		// The leading "00000013" is the body's length in GBK bytes: six for <name>, four for 张三
		// and three for </>.
		byte[] frame = ("00000013" + "100001" + "01" + "0" + "00000001" + "0123456789ABCDEF" + "        " + "SVC     " + "1" + body)
				.getBytes("GBK");
		Config cfg = new Config().set("charset", "GBK");
		ContentLS ls = (ContentLS) ContentLSCodec.getInstance().decode(frame, cfg).content;
		assertEquals("100001", ls.getHead().getValue("交易代码"));
		assertEquals("SVC     ", ls.getHead().getValue("服务名称"));
		assertEquals("张三", ls.getBody().getValue("name"));
		assertArrayEquals(frame, ContentLSCodec.getInstance().encode(ls, cfg));
		ls.getHead().setValue("报文校验码", "");
		assertArrayEquals(new String(frame, "GBK").replace("0123456789ABCDEF", " ".repeat(16)).getBytes("GBK"),
				ContentLSCodec.getInstance().encode(ls, cfg));
	}
}
