/*
 * Starts the GCL runtime with the command-line arguments, then builds a ContentHxml from a head
 * value and an XML body and prints the bytes ContentHxmlCodec encodes from it, using one Config
 * for both body parsing and encoding.
 */
package com.solvetec.gcl.content.jxfbx.test;

import com.solvetec.gcl.content.jxfbx.ContentHxml;
import com.solvetec.gcl.content.jxfbx.ContentHxmlCodec;
import com.solvetec.gcl.content.jxfbx.HxmlBody;
import com.solvetec.gcl.content.jxfbx.HxmlHead;
import com.solvetec.gcl.main.GCLMain;
import com.solvetec.platform.Config;

import java.nio.charset.Charset;

public class MainTest {

	public static void main(String[] args) throws Throwable {
		GCLMain.main(args);
		
		// The printed name is the charset that new String(byte[]) below uses to turn the encoded
		// bytes back into text.
		System.out.println(Charset.defaultCharset().name());
		
		Config cfg = new Config();
		cfg.set("needConvert", "true");
		cfg.set("isAddHead", "false");
		
		ContentHxml cxml = new ContentHxml();
		HxmlHead head = new HxmlHead();
		head.setVal("Head", "06921007");
		cxml.setHead(head);
		
		HxmlBody body = new HxmlBody();
		// The body is parsed with the same cfg that encode receives later.
		body.setBodyxml("<ROOT xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" "+
					"><A>哈哈哈！！！</A>"+
					"<B>哈哈哈！！！</B>"+
					"</ROOT>", cfg);
		cxml.setBody(body);
		
		System.out.println(new String(new ContentHxmlCodec().encode(cxml, cfg)));
		
		
		// Exit status 100 ends the JVM even if threads started earlier are still running.
		System.exit(100);
	}

}
