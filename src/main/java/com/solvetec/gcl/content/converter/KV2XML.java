/*
 * Converts a KV message to XML in the same way as FLF2XML. Head, body and foot maps each go
 * through Jason2XML, and each ROOT wrapper is renamed to KV_HEAD, KV_BODY or KV_FOOT by text
 * replacement. The joined text is then re-parsed as "my/xml". Any section whose map is empty is
 * skipped, so it produces no element at all.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.kv.ContentKV;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * 内容结构从KV报文到XML的转换器
 */
public class KV2XML implements Convertor {

	public static final String headName ="KV_HEAD";
	public static final String bodyName ="KV_BODY";
	public static final String footName ="KV_FOOT";

	/**
	 * 实现Convert接口,期望第一个参数是ContentKV类型
	 * 解码成ContentXml类型
	 */
	public Content convert( Content c )throws Exception {
		
		ContentKV c_kv = (ContentKV)c;
		// Jason2XML keeps no state besides its fixed root name, so one instance serves all three
		// sections.
		Jason2XML j2x = new Jason2XML();
		
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("<ROOT>");
		
		HashMap<String,Object> head = c_kv.getHead().getAll();
		// An empty map would serialize as a self-closed ROOT element, which the <ROOT> and </ROOT>
		// replacements below would not match. Skipping it keeps stray ROOT tags out of the joined
		// text.
		if (!head.isEmpty()) {
			ContentXml c_xml_head = (ContentXml) (j2x.convert(new ContentMap(head)));
			strBuff.append(c_xml_head
					.getRoot()
					.asXML()
					.replaceAll("<ROOT>", "<" + headName + ">")
					.replaceAll("</ROOT>", "</" + headName + ">"));
		}

		HashMap<String,Object> body = c_kv.getBody().getAll();
		if (!body.isEmpty()) {
			ContentXml c_xml_body = (ContentXml) (j2x.convert(new ContentMap(body)));
			strBuff.append(c_xml_body
					.getRoot()
					.asXML()
					.replaceAll("<ROOT>", "<" + bodyName + ">")
					.replaceAll("</ROOT>", "</" + bodyName + ">"));
		}

		HashMap<String,Object> foot = c_kv.getFoot().getAll();
		if (!foot.isEmpty()) {
			ContentXml c_xml_foot = (ContentXml) (j2x.convert(new ContentMap(foot)));
			strBuff.append(c_xml_foot
					.getRoot()
					.asXML()
					.replaceAll("<ROOT>", "<" + footName + ">")
					.replaceAll("</ROOT>", "</" + footName + ">"));
		}
		
		// If all three maps are empty, the result is an empty ROOT element.
		strBuff.append("</ROOT>");
		// getBytes uses the platform default charset when the joined text is re-parsed.
		ContentXml c_xml = (ContentXml)ContentDecoder.decode("my/xml",ByteBuffer.wrap(strBuff.toString().getBytes()),new Config());
		return c_xml;
	}
}
