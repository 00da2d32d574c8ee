/*
 * Converts between raw bytes and ContentTSop. Decoding parses against a depth-cloning template
 * instance and reads the input as a request or a response depending on the inherited request flag;
 * encoding serializes the package held by the content.
 */
package com.solvetec.gcl.content.ctsop;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.ctsop.api.TSopApi;
import com.solvetec.gcl.content.ctsop.pack.TSopPackage;
import com.solvetec.platform.Config;

public class ContentTSopCodec extends ContentCodec {

	public static ContentTSopCodec getInstance() {
		return new ContentTSopCodec();
	}

	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg)
			throws Exception {
		ParseResult<ContentTSop> parseResult = new ParseResult<ContentTSop>();
		// The whole input counts as consumed; the parser gets no way to report a shorter message.
		parseResult.nConsume = inBytes.length;
		// A depth-cloning template instance, so parsing fills copies of the template's elements.
		TSopApi api = TSopApi.getTempInstance();
		ContentTSop ctSop = new ContentTSop();
		TSopPackage tSopPackage = null;
		if (PKG_FLAG_REQ == getReqFlag()) {
			tSopPackage = api.parseBytesToPack(inBytes, TSopApi.TSOPTRANSTYPEREQUEST);
		} else {
			tSopPackage = api.parseBytesToPack(inBytes, TSopApi.TSOPTRANSTYPERESPONSE);
		}
		ctSop.setTSopPackage(tSopPackage);
		parseResult.content = ctSop;
		return parseResult;
	}

	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		// Throws ClassCastException if the content is not a ContentTSop.
		ContentTSop tSop = (ContentTSop) content;
		byte[] by = null;
		if (PKG_FLAG_REQ == getReqFlag()) {
			by = tSop.getBytes(cfg);
		} else {
			by = tSop.getBytes(cfg);
		}
		return by;
	}
}
