/*
 * Turns a ContentMap into a dom4j tree under a root named ROOT by default or by the constructor
 * argument. Each top-level key becomes a child element according to its value's type. Strings and
 * numbers become text, HashMaps become nested elements, and Lists become children named node_0,
 * node_1 and so on. dom4j Elements are attached as they are, and anything else becomes the text
 * "[key]UNKNOW". FLF2XML and KV2XML use it to build each section.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 内容结构从ContentMap到XML的转换器
 */
public class Jason2XML implements Convertor {

	private String RootName;

	public Jason2XML(){
			RootName=sendRootName;	}

	public Jason2XML(String Root){
			RootName=Root;}

	/**
	 * 实现Convert接口,期望第一个参数是ContentMap类型
	 * 解码成ContentXml类型
	 */
	public Content convert( Content c )throws Exception {
		ContentMap c_jason = (ContentMap)c;
		
		ContentXml c_xml = new ContentXml();
		Document _document = DocumentHelper.createDocument();
		// The root belongs to a fresh Document, and callers serialize only this element with
		// asXML, which emits no XML declaration.
		Element _root = _document.addElement(RootName);

		convertROOTElement(_root, c_jason);
		c_xml.setRoot(_root);

		_root = null;
		_document = null;

		return c_xml;
	}

	@SuppressWarnings("unchecked")
	private static void convertROOTElement(Element element,ContentMap c_jason)throws Exception {
		Iterator<String> iter = c_jason.getKeys().iterator();
		HashMap<String,Object> values = c_jason.getValues();
		while(iter.hasNext()) {
			String cur_key = iter.next();
			Object cur_val = values.get(cur_key);
			Element node = null;
			// Colons are removed from top-level keys only, so "a:b" becomes element "ab". Nested
			// map keys keep their colons.
			cur_key = cur_key.replaceAll(":","");

			// A null value or missing key matches none of the instanceof tests and ends up as
			// "[key]UNKNOW".
			if(cur_val instanceof String) {
				node = element.addElement(cur_key);
				node.setText((cur_val==null ? "" : cur_val.toString()));
			} else if (cur_val instanceof Number) {
				node = element.addElement(cur_key);
				node.setText(String.valueOf(cur_val==null ? "0.0" : cur_val.toString()));
			} else if (cur_val instanceof HashMap) {
				node = element.addElement(cur_key);
				convertMapElement(node,(HashMap)cur_val);
			} else if (cur_val instanceof List) {
				// An empty list still produces an empty element for its key.
				node = element.addElement(cur_key);
				convertListElement(node,(List<?>)cur_val);
			} else if (cur_val instanceof Element) {
				// The Element is added under its own name, and cur_key is ignored for this case.
				element.add((Element)cur_val);
			} else {
				node = element.addElement(cur_key);
				node.setText("[" + cur_key + "]UNKNOW");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void convertListElement(Element node,List<?> curVal)throws Exception {
		for(int i=0;i<curVal.size();i++) {
			// For example, ["a", 5] gives <node_0>a</node_0><node_1>5</node_1>. A List nested
			// inside a list is not expanded and becomes "[node_i]UNKNOW".
			Element eidx = node.addElement("node_" + String.valueOf(i));
			Object obj = curVal.get(i);
			if(obj instanceof String) {
				eidx.setText((obj==null ? "" : obj.toString()));
			} else if ( obj instanceof Number) {
				eidx.setText(String.valueOf(obj==null ? "0.0" : obj.toString()));
			} else if ( obj instanceof HashMap ){
				convertMapElement(eidx,(HashMap)obj);
			} else {
				eidx.setText("[node_" + String.valueOf(i) + "]UNKNOW");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void convertMapElement(Element node,HashMap<String,String> mapValue)throws Exception {
		Set<String> inMapKeySet = mapValue.keySet();
		Iterator<String> iter = inMapKeySet.iterator();
		while(iter.hasNext()) {
			String cur_key = iter.next();
			Object cur_val = mapValue.get(cur_key);
			Element ele = node.addElement(cur_key);
			if( cur_val instanceof String) {
				ele.setText((cur_val==null ? "" : cur_val.toString()));
			} else if( cur_val instanceof HashMap) {
				convertMapElement(ele,(HashMap)cur_val);
			} else if( cur_val instanceof Number) {
				ele.setText(String.valueOf(cur_val==null ? "0.0" : cur_val.toString()));
			} else {
				ele.setText("[" + cur_key + "]UNKNOW");
			}
		}
	}
}
