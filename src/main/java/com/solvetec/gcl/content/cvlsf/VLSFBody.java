/*
 * Keeps message body entries in insertion order and writes them as a "content:" marker line
 * followed by one "key value" line per entry.
 */
package com.solvetec.gcl.content.cvlsf;

import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class VLSFBody {
	public VLSFBody(HashMap<String, Object> bodyVal) throws Exception {
		this.setAll(bodyVal);
	}
	public VLSFBody() {
	}
	protected LinkedHashMap<String, Object> bodyVal = new LinkedHashMap<String, Object>();
	public void setVal(String key, String val) throws Exception {
		bodyVal.put(key, val);
	}
	public String getVal(String key) throws Exception {
		// The cast throws ClassCastException if a non-String value was stored through setAll.
		return (String) bodyVal.get(key);
	}
	
	public void setAll(HashMap<String, Object> inmap) throws Exception {
		// Replaces rather than merges, so earlier entries are dropped.
		this.bodyVal.clear();
		this.bodyVal.putAll(inmap);
	}
	
	public String toString1(Config cfg) throws Exception {

		Iterator<String> it = bodyVal.keySet().iterator();
		StringBuffer strBuff = new StringBuffer();

		if(!ContentVlsf.perfix_body.equals(""))
			strBuff.append(ContentVlsf.perfix_body).append(ContentVlsf.Line_separator);

		while (it.hasNext()) {
			String key = it.next();
			String val = (String) bodyVal.get(key);
			// A null value is written as the text "null".
			strBuff.append(key).append(ContentVlsf.Para_separator).append(val).append(ContentVlsf.Line_separator);
		}
		
		if(!ContentVlsf.suffix_body.equals(""))
			strBuff.append(ContentVlsf.suffix_body).append(ContentVlsf.Line_separator);

		return strBuff.toString();
	}

	/**
	 * Returns the live map, so changes made through it show in later toString1 output.
	 */
	public HashMap<String, Object> getAll() {
		return bodyVal;
	}
}
