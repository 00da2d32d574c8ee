/*
 * Checks that an XML frame decodes under the GBK charset from Config and encodes back to the same
 * bytes, with the declaration's encoding taken from the Config charset. The second half shows that
 * xmlHead false in pack_property drops the declaration. x.encode and the codec's encode both read
 * the Config passed to them, so one decoded document is encoded three ways.
 */
package com.solvetec.gcl.content.cxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvetec.platform.Config;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class ContentXmlCodecTest {

	@Test
	public void decodeAndEncodeWithPackProperty() throws Exception {
		byte[] frame = "<?xml version=\"1.0\" encoding=\"GBK\"?><a><b>中文</b></a>".getBytes("GBK");
		Config cfg = new Config().set("charset", "GBK").set("pack_property",
				DocumentHelper.parseText("<p><xmlCharset>GBK</xmlCharset></p>").getRootElement());
		ContentXml x = (ContentXml) ContentXmlCodec.getInstance().decode(frame, cfg).content;
		assertEquals("中文", x.getString("b", "b"));
		assertArrayEquals(frame, ContentXmlCodec.getInstance().encode(x, cfg));
		Config utf8 = new Config().set("charset", "UTF-8").set("pack_property", cfg.get("pack_property"));
		// Only the charset changes here, and the declaration follows it to UTF-8.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a><b>中文</b></a>", new String(x.encode(utf8), "UTF-8"));

		cfg.set("pack_property", DocumentHelper.parseText("<p><xmlHead>false</xmlHead></p>").getRootElement());
		// cfg is changed in place, so this encode sees xmlHead false and writes the elements
		// alone, still in GBK.
		assertArrayEquals("<a><b>中文</b></a>".getBytes("GBK"), x.encode(cfg));
	}
}
