/*
 * Builds XML for a fixed-length message by converting its head, body and foot field maps
 * separately with Jason2XML. Each fragment's ROOT wrapper is renamed to FLF_HEAD, FLF_BODY or
 * FLF_FOOT by text replacement. The three fragments are joined inside one ROOT element, and the
 * text is re-parsed through ContentDecoder as "my/xml".
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.cflf.ContentFlf;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;

/**
 * 内容结构从FLF报文到XML的转换器
 */
public class FLF2XML implements Convertor {

	private static final String headName ="FLF_HEAD";
	private static final String bodyName ="FLF_BODY";
	private static final String footName ="FLF_FOOT";

	/**
	 * 实现Convert接口,期望第一个参数是ContentFlf类型
	 * 解码成ContentXml类型
	 */
	public Content convert(Content c)throws Exception{
		ContentFlf c_flf = (ContentFlf)c;
		
		Jason2XML j2x = new Jason2XML();
		
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("<ROOT>");
		ContentXml c_xml_head = (ContentXml)j2x.convert(new ContentMap(c_flf.getHead().getAll()));
		// Jason2XML's default root is ROOT, which is why only those tags are replaced. replaceAll
		// changes every match, so any inner element named ROOT is renamed too.
		strBuff.append(c_xml_head.getRoot().asXML().replaceAll("<ROOT>","<FLF_HEAD>").replaceAll("</ROOT>","</FLF_HEAD>"));
		ContentXml c_xml_body = (ContentXml)j2x.convert(new ContentMap(c_flf.getBody().getAll()));
		strBuff.append(c_xml_body.getRoot().asXML().replaceAll("<ROOT>","<FLF_BODY>").replaceAll("</ROOT>","</FLF_BODY>"));
		ContentXml c_xml_foot = (ContentXml)j2x.convert(new ContentMap(c_flf.getFoot().getAll()));
		strBuff.append(c_xml_foot.getRoot().asXML().replaceAll("<ROOT>","<FLF_FOOT>").replaceAll("</ROOT>","</FLF_FOOT>"));
		strBuff.append("</ROOT>");
		
		// Re-parsing turns the concatenated text back into a single ContentXml tree. getBytes uses
		// the platform default charset.
		ContentXml c_xml_flf = (ContentXml)ContentDecoder.decode("my/xml",ByteBuffer.wrap(strBuff.toString().getBytes()),new Config());
		
		return c_xml_flf;
	}
	
}
