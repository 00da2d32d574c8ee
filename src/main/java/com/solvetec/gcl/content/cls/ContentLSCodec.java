/*
 * Decodes LS messages by reading the fixed-width header from the start and treating every
 * remaining byte as the body, and encodes them by writing the body's byte length into the header
 * before joining header text and body text.
 */
package com.solvetec.gcl.content.cls;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;

/**
 * 
 *	LS编解码
 */
public class ContentLSCodec extends ContentCodec {
	private static ContentLSCodec codec;

	public static ContentLSCodec getInstance() {
		if (codec == null)
			codec = new ContentLSCodec();
		return codec;
	}

	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config config) throws Exception {
		ContentLS content = new ContentLS();
		ParseResult<ContentLS> result = new ParseResult<ContentLS>();
		result.content = content;
		// The whole input counts as consumed; LSBody.setBody subtracts the header bytes from this
		// to size the body.
		result.nConsume = inBytes.length;
		/** 设置头部 **/
		int nConsume = content.getHead().setHeader(inBytes, config, result);
		/** 设置主体 **/
		content.getBody().setBody(inBytes, nConsume, config, result);
		return result;
	}

	@Override
	public byte[] encode(Content content, Config config) throws Exception {
		ContentLS ls = (ContentLS) content;
		LSHead head = ls.getHead();
		String xmlBody = ls.getBody().toString();
		String charset = config.gets("charset", DEFAULT_CHARSET);

		// 设置报文长度
		String fieldName = ContentLS.HEAD_FIELDS[0][0];// 报文体长度
		// The length is counted in bytes of the configured charset, not in characters, and it
		// overwrites the stored field, so encode changes the head of the content passed in.
		int length = xmlBody.getBytes(charset).length;// 报文长度
		head.setValue(fieldName, length + "");

		String headStr = head.toString(config);
		StringBuffer all = new StringBuffer();
		all.append(headStr);
		all.append(xmlBody);
		return all.toString().getBytes(charset);
	}

}
