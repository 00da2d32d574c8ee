/*
 * Keeps the body's key/value pairs in a map and renders them back to wire form. Keys carry the
 * "FLF_" prefix added on decode, and getAll returns the live map itself rather than a copy.
 */
package com.solvetec.gcl.content.cflf;

import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.Iterator;

public class FLFBody {
	public  FLFBody(){}
	
	public  FLFBody(HashMap<String, Object> bodyVal)throws Exception {
		setAll(bodyVal);
	}	
	
	
	protected HashMap<String,Object>  bodyVal = new HashMap<String,Object>();
	public void setVal(String key ,String val)throws Exception{
		bodyVal.put(key, val);		
	}
	
	public String getVal(String key) throws Exception{
		return (String) bodyVal.get(key);
	}
	@SuppressWarnings("unchecked")
	public void setAll(HashMap<String, Object> inmap)throws Exception{
		bodyVal.clear();
		bodyVal.putAll(inmap);
	}
	
	/**
	 * Writes "{2:", then ":key:value" for each entry, then "}"; for example {FLF_0250=A} gives
	 * "{2::0250:A}". replaceAll removes every "FLF_" in a key, and entry order follows HashMap
	 * iteration, which is unspecified.
	 */
	public String toString(Config cfg) throws Exception{
		Iterator<String> it = bodyVal.keySet().iterator();
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(ContentFlf.perfix_body);
		while(it.hasNext()){
			String key = it.next();
			strBuff.append(ContentFlf.separator_body);
			strBuff.append(key.replaceAll(ContentFlf.CONTENTFLF_PERFIX_,""));
			strBuff.append(ContentFlf.separator_body);
			strBuff.append((String) bodyVal.get(key));
		}
		strBuff.append(ContentFlf.suffix_body);
		return strBuff.toString();
	}
	
	public HashMap<String,Object>  getAll()  {
		return bodyVal;
	}
}
