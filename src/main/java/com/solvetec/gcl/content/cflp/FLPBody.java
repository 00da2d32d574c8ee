/*
 * Stores body values by key: plain strings, and lists of row maps for repeated groups.
 */
package com.solvetec.gcl.content.cflp;

import java.util.ArrayList;
import java.util.HashMap;

public class FLPBody {
	protected HashMap<String, Object> bodyVal = new HashMap<String, Object>();

	public FLPBody() {
	}

	public FLPBody(HashMap<String, Object> bodyVal) throws Exception {
		setAll(bodyVal);
	}
	
	public void setList(String key, ArrayList<HashMap<String, String>> list) throws Exception {
	     bodyVal.put(key, list);
	}
	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, String>> getList(String key) throws Exception {
		return (ArrayList<HashMap<String, String>>)bodyVal.get(key);
	}

	public void setVal(String key, String val) throws Exception {
		bodyVal.put(key, val);
	}

	/**
	 * A missing key or null value yields the string "null", not null.
	 */
	public String getVal(String key) throws Exception {
		return bodyVal.get(key)+"";
	}

	/**
	 * Replaces all contents; a null map just empties the body.
	 */
	public void setAll(HashMap<String, Object> inmap) throws Exception {
		bodyVal.clear();
		if (inmap != null)
			bodyVal.putAll(inmap);
	}

	/**
	 * Returns the live map, so changes affect this body.
	 */
	public HashMap<String, Object> getAll() {
		return bodyVal;
	}
}
