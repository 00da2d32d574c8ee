package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.chfbx.ContentHfbx;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;

/**
 * 内容结构从HFBX报文到XML的转换器
 */
public class HFBX2XML implements Convertor {

	public static final String headName ="HFBX_HEAD";
	public static final String bodyName ="HFBX_BODY";
	
	public static final String ebank="ebank";

	/**
	 * 实现Convert接口,期望第一个参数是ContentHfbx类型
	 * 解码成ContentXml类型
	 */
	public Content convert(Content c)throws Exception{
		ContentHfbx c_hfbx = (ContentHfbx)c;
		

		Jason2XML j2x = new Jason2XML(headName);
		
		ContentXml c_xml_head = (ContentXml)j2x.convert(new ContentMap(c_hfbx.getHead().getAll()));
		
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("<ROOT>");
		// The head is built under HFBX_HEAD; the body is already XML (root ebank) and does not go
		// through Jason2XML, so its ebank elements are renamed to HFBX_BODY by plain text replacement.
		strBuff.append(c_xml_head.getRoot().asXML().replaceAll("<"+ebank+">","<HFBX_HEAD>").replaceAll("</"+ebank+">","</HFBX_HEAD>"));
		strBuff.append(c_hfbx.getBody().getRoot().asXML().replaceAll("<"+ebank+">","<HFBX_BODY>").replaceAll("</"+ebank+">","</HFBX_BODY>"));
		strBuff.append("</ROOT>");
		// The concatenated text is parsed again through the "my/xml" decoder into a single
		// ContentXml under ROOT.
		ContentXml c_xml = (ContentXml)ContentDecoder.decode("my/xml",ByteBuffer.wrap(strBuff.toString().getBytes()),new Config());
		
		return c_xml;
	}
	
}
