/*
 * Holds a message body in two independent forms: XML text with its parsed dom4j root, and a
 * key–value map. setBodyxml stores the text and parses it. toString returns the stored text, while
 * toString1 re-serialises the parsed document. The map is filled only by setAll or setVal and is
 * never derived from the XML.
 */
package com.solvetec.gcl.content.chfbx;

import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.XML2Jason;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;

import java.util.HashMap;

import org.dom4j.Element;

/** 
 * <BR>File Name: HfbxBody.java
 * <BR>Description: 报文体
 */
public class HfbxBody {
	/**
	 * Separate from bodyxml and bodyroot; updating one does not update the other.
	 */
	protected HashMap<String, Object> bodyVal = new HashMap<String, Object>();
	protected String bodyxml;
	protected Element bodyroot;
	protected boolean isStr = false;
	/**
	 * 报文体的构造函数
	 */
	public HfbxBody() { }
	
	public String getBodyxml() {
		return bodyxml;
	}
	
	public void setBodyxml(String bodyxml) throws Exception {
		isStr = true;
		this.bodyxml = bodyxml;
		// The text and flag are assigned before parsing, so they stay set even if parsing throws.
		// The bytes use the platform default charset and a fresh Config.
		bodyroot = ((ContentXml) ContentXmlCodec.getInstance().decode(bodyxml.getBytes(), new Config()).content)
				.getRoot();
	}
	/**
	 * 报文体的构造函数
	 * @param bodyxml
	 * @throws Exception
	 */
	public HfbxBody(String bodyxml) throws Exception {
		setBodyxml(bodyxml);
		isStr = true;
	}
	@Override
	public String toString() {
		// Returns null until some text has been set.
		return bodyxml;
	}
	public Element getRoot() {
		return bodyroot;
	}
	
	/**
	 * 将传进来的所有值放到内部的MAP中
	 * @param inmap
	 * @throws Exception
	 */
	public void setAll(HashMap<String, Object> inmap) throws Exception {
		bodyVal.clear();
		bodyVal.putAll(inmap);
	}
	/**
	 * 将传进来的XML解析后的键值放到内部的MAP中
	 * @param key
	 * @throws Exception
	 */
	public void setVal(String key,Config cfg) throws Exception {
		ContentXmlCodec codec = new ContentXmlCodec();
		// The argument is XML text, not a key. It is decoded, converted to a map by XML2Jason, and
		// merged, so existing keys are overwritten and other keys kept; setAll instead clears the
		// map first.
		ParseResult<ContentXml> result = (ParseResult<ContentXml>) codec.decode(key.getBytes(), cfg);
		XML2Jason x2j = new XML2Jason();
		ContentMap map = (ContentMap) x2j.convert(result.content);
		bodyVal.putAll(map.getValues());
	}
	
	/**
	 * 返回报文体的XML文本（去掉第一个换行）
	 * @throws Exception
	 */
	public String toString1() throws Exception {
		// Serialises from the parsed root, so the output uses dom4j formatting rather than the
		// original bodyxml. Only the first newline is removed, typically the one after the XML
		// declaration. It throws if no XML has been set.
		return bodyroot.getDocument().asXML().replaceFirst("\n", "");
	}
	
}
