/*
 * Holds an LS body as a map of tag names to values, plus the raw decoded text. Decoding copies the
 * bytes after the header, converts them with the configured charset, keeps the text and splits it
 * into entries written as <name>value</>; toString writes the map back out in that same form for
 * encoding. Because the map is a HashMap, entries need not be written out in the order they were
 * read.
 */
package com.solvetec.gcl.content.cls;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.Set;

/**
 * LS包体
 *
 */
public class LSBody {
	/** 体 **/
	private HashMap<String, Object> body = new HashMap<String, Object>();

	/** XML内容 **/
	private String xml;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	/**
	 * 设置值
	 * 
	 * @param key
	 * @param value
	 */
	public void setValue(String key, String value) {
		body.put(key, value);
	}

	/**
	 * 设置值
	 * 
	 * @param values
	 */
	public void setValues(HashMap<String, Object> values) {
		body.clear();
		body.putAll(values);
	}

	/**
	 * 获取值
	 * 
	 * @param key
	 * @return
	 */
	public String getValue(String key) {
		return (String) body.get(key);
	}

	/**
	 * 获取值
	 * 
	 * @return
	 */
	public HashMap<String, Object> getValues() {
		return body;
	}

	/**
	 * 设置主体信息
	 * 
	 * @param inBytes
	 * @param nConsume
	 * @param config
	 * @param result
	 * @throws Exception
	 */
	public void setBody(byte[] inBytes, int nConsume, Config config, ParseResult<ContentLS> result) throws Exception {
		// The size is the whole input minus the header bytes; when it is zero, the content keeps
		// the empty body it was created with.
		byte[] body = new byte[result.nConsume - nConsume];
		LSBody lsBody = new LSBody();
		if (body.length > 0) {
			System.arraycopy(inBytes, nConsume, body, 0, body.length);
			lsBody.setValues(body, config);
			result.content.setBody(lsBody);
		}
	}

	/**
	 * 设置body字段
	 * 
	 * @param body
	 * @param config
	 */
	public void setValues(byte[] body, Config config) {
		try {
			String charSet = config.gets("charset", ContentCodec.DEFAULT_CHARSET);
			String content = new String(body, charSet);
			setXml(content);
			// Parsed entries are added to this body's existing map rather than replacing it.
			setValue(getBody(), getXml());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * 设置body字段
	 * 
	 * @param bodyMap
	 * @param body
	 */
	private void setValue(HashMap<String, Object> bodyMap, String body) {
		// Example: "<A>1</><B></>" splits into "<A>1" and "<B>", giving A=1 and B=""; a value
		// containing '>' keeps only the part before it, since temp[1] is taken.
		String[] bodys = body.split("</>");
		for (String value : bodys) {
			String[] temp = value.split(">");
			String tempKey = temp[0].replaceAll("<", "");
			String mem = "";
			if(temp.length>1)
				mem = temp[1];
			bodyMap.put(tempKey, mem);
		}
	}

	/**
	 * 获取主体信息
	 * 
	 * @return
	 */
	public HashMap<String, Object> getBody() {
		return body;
	}

	public void setBody(HashMap<String, Object> body) {
		this.body = body;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer xml = new StringBuffer();
		StringBuffer detail = new StringBuffer();
		HashMap<String, Object> temp = getBody();
		convert(xml, temp);
		xml.append(detail);
		return xml.toString();
	}

	/**
	 * 将Map转换成报文
	 * 
	 * @param xml
	 * @param temp
	 */
	private void convert(StringBuffer xml, HashMap<String, Object> temp) {
		Set<String> keys = temp.keySet();
		for (String key : keys) {
			Object value = temp.get(key);
			// %s renders a null value as the text "null".
			xml.append(String.format("<%s>%s</>", key, value));
		}
	}
}
