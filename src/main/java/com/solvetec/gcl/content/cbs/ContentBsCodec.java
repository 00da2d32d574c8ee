/*
 * Singleton codec between raw bytes and ContentBs, where decode wraps all of the input as one
 * payload and reports every byte as consumed.
 */
package com.solvetec.gcl.content.cbs;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;

public class ContentBsCodec extends ContentCodec {

	static ContentBsCodec inst = new ContentBsCodec();
	
	public static ContentBsCodec getInstance() {
		return inst;
	}
	
	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg)
			throws Exception {
		String charset = null;
		if(cfg != null) charset = cfg.gets("charset", DEFAULT_CHARSET);
		
		ParseResult<ContentBs> result = new ParseResult<ContentBs>();
		ContentBs c_bs = new ContentBs();
		// With a charset, the input is decoded with it and then re-encoded with the platform
		// default charset; without a config, the bytes are wrapped exactly as given.
		if(charset != null && !"".equals(charset)) {
			c_bs.setBs(new String(inBytes, charset).getBytes());
		} else {
			c_bs.setBs(inBytes);
		}
		result.content = c_bs;
		result.nConsume = inBytes.length;
		return result;
	}

	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		ContentBs contentBs = (ContentBs)content;
		String charset = null;
		if(cfg != null) charset = cfg.gets("charset", DEFAULT_CHARSET);
		if(charset != null && !"".equals(charset)) {
			// Mirror of decode: the stored bytes are read as platform-default text and written out
			// in the configured charset.
			return new String(contentBs.getBs()).getBytes(charset);
		} else {
			return contentBs.getBs();
		}
	}

}
