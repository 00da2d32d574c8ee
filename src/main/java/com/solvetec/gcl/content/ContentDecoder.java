/*
 * Maps a content type string to the ContentXmlCodec or ContentFlfCodec singleton and runs it.
 * decode copies the readable bytes of a buffer and returns the decoded content; encode wraps the
 * encoded bytes in a new buffer.
 */
package com.solvetec.gcl.content;

import com.solvetec.gcl.content.cflf.ContentFlfCodec;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;

public class ContentDecoder {
	/**
	 * 解码
	 * @return Content
	 * @throws Exception
	 */
	public static Content decode(String type, ByteBuffer bb, Config cfg) throws Exception {
		ContentXmlCodec codec_xml = null;
		ContentFlfCodec codec_flf = null;
		ParseResult<? extends Content> result = null;
		// Only the bytes between position and limit are decoded; the caller's buffer is left as is.
		byte[] in = new byte[bb.remaining()];
		bb.duplicate().get(in);

		// These literals equal Content.Type_Xml and Content.Type_Flf.
		if (type.equals("my/xml")) {
			codec_xml = ContentXmlCodec.getInstance();
			result = codec_xml.decode(in, cfg);
		}
		if (type.equals("my/flf")) {
			codec_flf = ContentFlfCodec.getInstance();
			result = codec_flf.decode(in, cfg);
		}
		// For a type other than "my/xml" or "my/flf" no codec runs and result is still null here.
		return result.content;
	}

	/**
	 * 编码
	 * @return ByteBuffer
	 * @throws Exception
	 */
	public static ByteBuffer encode(String type, Content c, Config cfg) throws Exception {
		ContentXmlCodec codec_xml = null;
		ContentFlfCodec codec_flf = null;
		byte[] bb = null;

		if (type.equals("my/xml")) {
			codec_xml = ContentXmlCodec.getInstance();
			bb = codec_xml.encode(c, cfg);
		}
		if (type.equals("my/flf")) {
			codec_flf = ContentFlfCodec.getInstance();
			bb = codec_flf.encode(c, cfg);
		}
		// bb stays null for any type other than the two handled above.
		return ByteBuffer.wrap(bb);
	}

}
