/*
 * Collects unpacked fields in two forms at once, as entries in a ContentMap and as indented XML
 * text in a buffer, so callers can take either. Plain values are escaped and written as elements
 * at the current depth, which setXMLNode and setXMLNodeEnd raise and lower around nested groups.
 * getXmlDataWithRoot wraps the buffer in a GBK-declared SOLVETEC root.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.Jason2XML;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.logback.LogCvt;

import java.util.HashMap;

public class UDFPackageUnpackData {
	private StringBuffer xmlData  = new StringBuffer(1024);
	private int xmlLevel = 1;
	private ContentMap mapData = new ContentMap();
	public void add(String name,String value)
	{
		mapData.set(name,value);
		setXMLValue(name,value);
	}
	public void add(String name,HashMap<String,Object> value,String xmlVal )
	{
		mapData.set(name,value);
		// The prebuilt XML is appended as given, with no escaping and no indentation.
		xmlData.append( xmlVal );
	}
	public HashMap<String,Object> getMapData()
	{
		return mapData.getValues();
	}

	/**
	 * 取得  ContentXml 对象
	 */
	public ContentXml getContentXml(){
		Jason2XML j2x = new Jason2XML();
		ContentXml c_xml = null;
		try {
			c_xml = (ContentXml)j2x.convert(mapData);
		} catch (Exception e) {
			// On a conversion failure the error is logged and null is returned.
			LogCvt.error(e.getMessage(), e);
		}
		return c_xml;
	}

	public String getXmlData()
	{
		return xmlData.toString();
	}
	public String getXmlDataWithRoot()
	{
		return new StringBuilder("<?xml version='1.0' encoding=\"GBK\"?>\r\n<SOLVETEC>\r\n").
		append(xmlData.toString()).append("</SOLVETEC>").toString();
	}
	private void setXMLValue(String name,String value)
	{
		//转换特殊字符
		String sv = value.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
		for(int i=0;i<xmlLevel;i++)
			xmlData.append("\t");
		xmlData.append("<").append(name).append(">").append(sv).append("</").append(name).append(">\r\n");
	}
	/**
	 * Must be paired with setXMLNodeEnd. The level starts at 1, so top fields sit one tab inside
	 * the SOLVETEC root.
	 */
	public void setXMLNode(String name)
	{
		for(int i=0;i<xmlLevel;i++)
			xmlData.append("\t");
		xmlData.append("<").append(name).append(">\r\n");
		xmlLevel ++;
	}
	public void setXMLNodeEnd(String name)
	{
		// Decrementing before indenting puts the closing tag at the same depth as its opening tag.
		xmlLevel --;
		for(int i=0;i<xmlLevel;i++)
			xmlData.append("\t");
		xmlData.append("</").append(name).append(">\r\n");
	}
}
