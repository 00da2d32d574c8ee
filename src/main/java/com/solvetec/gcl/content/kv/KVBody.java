/*
 * Holds body key-value pairs in a HashMap and renders them as text.
 */
package com.solvetec.gcl.content.kv;

import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.Iterator;

public class KVBody {
	public KVBody() {
	}

	public KVBody(HashMap<String, Object> bodyVal) throws Exception {
		setAll(bodyVal);
	}

	protected HashMap<String, Object> bodyVal = new HashMap<String, Object>();

	public void setVal(String key, String val) throws Exception {
		bodyVal.put(key, val);
	}

	public String getVal(String key) throws Exception {
		return (String) bodyVal.get(key);
	}

	public void setAll(HashMap<String, Object> inmap) throws Exception {
		bodyVal.clear();
		bodyVal.putAll(inmap);
	}

	/**
	 * Writes "content:", then, for each key, a newline, the key with every "KV_" removed, another
	 * newline and the value. HashMap order decides the order of lines, and a non-String value
	 * throws ClassCastException.
	 */
	public String toString1(Config cfg) throws Exception {
		Iterator<String> it = bodyVal.keySet().iterator();
		String key = null;
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(ContentKV.perfix_body);// 加头内容body
		while (it.hasNext()) {
			key = it.next();
			strBuff.append(ContentKV.separator_body);
			strBuff.append(key.replaceAll(ContentKV.CONTENTFLF_PERFIX_, ""));//列表
			strBuff.append(ContentKV.separator_body);//回车
			strBuff.append((String) bodyVal.get(key));//获取值
		}
		strBuff.append(ContentKV.suffix_body);
		return strBuff.toString();
	}

	/**
	 * Returns the live map, so edits to it change this body.
	 */
	public HashMap<String, Object> getAll() {
		return bodyVal;
	}
}
