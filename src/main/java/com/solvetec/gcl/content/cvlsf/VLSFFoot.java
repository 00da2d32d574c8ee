/*
 * Keeps footer entries in insertion order and writes one "key value" line per entry. Both foot
 * markers are empty, so no line sets the footer apart from the body text before it.
 */
package com.solvetec.gcl.content.cvlsf;

import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class VLSFFoot {
	public VLSFFoot(HashMap<String, Object> footVal) throws Exception {
		this.setAll(footVal);
	}
	public VLSFFoot() {
	}
	protected LinkedHashMap<String, Object> footVal = new LinkedHashMap<String, Object>();
	public void setVal(String key, String val) {
		footVal.put(key, val);
	}
	public String getVal(String key) {
		return (String) footVal.get(key);
	}
	
	public void setAll(HashMap<String, Object> inmap)  {
		this.footVal.clear();
		// Clears first, so earlier entries do not survive a setAll.
		this.footVal.putAll(inmap);
	}
	
	public String toString1(Config cfg) throws Exception {

		Iterator<String> it = footVal.keySet().iterator();
		StringBuffer strBuff = new StringBuffer();
		
		if(!ContentVlsf.perfix_foot.equals(""))
			strBuff.append(ContentVlsf.perfix_foot).append(ContentVlsf.Line_separator);

		while (it.hasNext()) {
			String key = it.next();
			String val = (String) footVal.get(key);
			// A null value is written as the text "null".
			strBuff.append(key).append(ContentVlsf.Para_separator).append(val).append(ContentVlsf.Line_separator);
		}
		
		if(!ContentVlsf.suffix_foot.equals(""))
			strBuff.append(ContentVlsf.suffix_foot).append(ContentVlsf.Line_separator);

		return strBuff.toString();
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Object> getAll() {
		return footVal;
	}
}
