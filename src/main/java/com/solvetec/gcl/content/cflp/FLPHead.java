/*
 * Keeps head values in one map by key.
 */
package com.solvetec.gcl.content.cflp;

import java.util.HashMap;

public class FLPHead {
	public FLPHead() {
	}

	public FLPHead(HashMap<String, Object> map) throws Exception {
		setAll(map);
	}

	protected HashMap<String, Object> headVal = new HashMap<String, Object>();

	public void setVal(String key, String val) throws Exception {
		headVal.put(key, val);
	}

	public void setAll(HashMap<String, Object> inmap) throws Exception {
		headVal.clear();
		// inmap must not be null, since putAll on null throws NullPointerException.
		headVal.putAll(inmap);
	}
	

	public String getVal(String key) throws Exception {
		// Missing keys give null; a non-String value stored through setAll causes
		// ClassCastException.
		return (String) headVal.get(key);
	}

	public HashMap<String, Object> getAll() {
		return headVal;
	}
}
