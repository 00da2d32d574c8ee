/*
 * Decodes a fixed XML string with ContentHxmlCodec under a Config whose charset is GBK, then
 * prints the decoded body twice: once as body text sent through GBK bytes and back, and once
 * serialised from the body's root element.
 */
package com.solvetec.gcl.content.jxfbx.test;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.jxfbx.ContentHxml;
import com.solvetec.gcl.content.jxfbx.ContentHxmlCodec;
import com.solvetec.platform.Config;

import java.nio.charset.Charset;

public class MainTest2 {

	public static void main(String[] args) throws Throwable {
		
		System.out.println(Charset.defaultCharset().name());
		
		Config cfg = new Config();
		cfg.set("charset", "GBK");
		cfg.set("needConvert", "true");
		cfg.set("isAddHead", "false");
		
		// Element text is written as Unicode escapes, so the string does not depend on the
		// encoding of this source file.
		String d = "<ROOT><A>\u6d63\u72b2\ue725\u9428\ufffd\u935d\u581d\u6431\u935d\u582c\u7d12\u951b\u4f8a\u7d12</A><B>\u6d63\u72b2\ue725\u9428\ufffd\u935d\u581d\u6431\u935d\u582c\u7d12\u951b\u4f8a\u7d12</B></ROOT>";
		
		// d.getBytes() uses the platform default charset printed above, so the bytes the codec
		// receives follow that default and not the GBK setting.
		ParseResult<? extends Content> result = 
				new ContentHxmlCodec().decode(d.getBytes(), cfg);
		
		// The cast requires the decoded content to be a ContentHxml; any other type throws
		// ClassCastException.
		ContentHxml content = (ContentHxml)result.content;
		
		// Encoding to GBK and decoding with GBK gives back the same text for characters GBK can
		// represent; characters it cannot represent are replaced.
		System.out.println(new String(content.getBody().getBodyxml().getBytes("GBK"),"GBK"));
		System.out.println(new String(content.getBody().getRoot().asXML()));
		
		
	}

}
