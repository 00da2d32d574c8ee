/*
 * Stores header entries but writes them in the fixed key order of the ContentVlsf lists rather
 * than the map's own order. toString1 emits the keys of HeadParaList and toString2 those of
 * SignParaList, which leaves out "sign". Keys outside the chosen list are never written, whatever
 * the map holds.
 */
package com.solvetec.gcl.content.cvlsf;

import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class VLSFHead {
	public VLSFHead(HashMap<String, Object> map) throws Exception {
		this.setAll(map);
	}
	public VLSFHead() {
	}
	protected LinkedHashMap<String, Object> headVal = new LinkedHashMap<String, Object>();
	public void setVal(String key, String val) throws Exception {
		headVal.put(key, val);
	}
	public void setAll(HashMap<String, Object> inmap) throws Exception {
		this.headVal.clear();
		// Clears first, so setAll replaces every earlier entry.
		this.headVal.putAll(inmap);
	}
	public String getVal(String key) throws Exception {
		return (String) headVal.get(key);
	}
	  

	public String toString1(Config cfg) throws Exception 
	{
		Iterator<?> it = ContentVlsf.HeadParaList.iterator();
		StringBuffer strBuff = new StringBuffer();
		
		if(!ContentVlsf.perfix_head.equals(""))
			strBuff.append(ContentVlsf.perfix_head).append(ContentVlsf.Line_separator);

		while (it.hasNext()) {
			String key = (String) it.next();
			// A listed key with no entry still produces a line, with the text "null" as its value,
			// e.g. "sign null".
			String val = (String) headVal.get(key);
			strBuff.append(key).append(ContentVlsf.Para_separator).append(val).append(ContentVlsf.Line_separator);
		}
		
		if(!ContentVlsf.suffix_head.equals(""))
			strBuff.append(ContentVlsf.suffix_head).append(ContentVlsf.Line_separator);

		return strBuff.toString();
	}
	/**
	 * Same layout as toString1 but without the "sign" line.
	 */
	public String toString2(Config cfg) throws Exception 
	{
		Iterator<?> it = ContentVlsf.SignParaList.iterator();
		StringBuffer strBuff = new StringBuffer();
		
		if(!ContentVlsf.perfix_head.equals(""))
			strBuff.append(ContentVlsf.perfix_head).append(ContentVlsf.Line_separator);

		while (it.hasNext()) {
			String key = (String) it.next();
			String val = (String) headVal.get(key);
			strBuff.append(key).append(ContentVlsf.Para_separator).append(val).append(ContentVlsf.Line_separator);
		}
		
		if(!ContentVlsf.suffix_head.equals(""))
			strBuff.append(ContentVlsf.suffix_head).append(ContentVlsf.Line_separator);

		return strBuff.toString();
	}

	public HashMap<String, Object> getAll() {
		return headVal;
	}
}
