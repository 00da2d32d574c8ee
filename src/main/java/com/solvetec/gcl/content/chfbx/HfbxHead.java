/*
 * Header values keyed by field name. The codec's decode fills them with setVal, and toString(cfg)
 * writes them back in ContentHfbx.headFields order, each padded to its byte width. Keys not listed
 * in headFields are kept in the map but never serialised.
 */
package com.solvetec.gcl.content.chfbx;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.util.HashMap;

/**
 * <BR>Description: 报文头
 */
public class HfbxHead {
	/**
	 * Values are typed as Object, but getVal and toString cast them to String, so a non-String
	 * value put in through setAll causes a ClassCastException there.
	 */
	protected HashMap<String, Object> headVal = new HashMap<String, Object>();
	/**
	 * 空的构造方法
	 */
	public HfbxHead() {
		
	}
	
	/**
	 * 构造方法传进来HashMap
	 * @param map
	 * @throws Exception
	 */
	public HfbxHead(HashMap<String, Object> map) throws Exception{
		setAll(map);
	}

	/**
	 * 报文头的值
	 * 
	 * @param key
	 * @param val
	 * @throws Exception
	 */
	public void setVal(String key, String val) throws Exception {
		headVal.put(key, val);
	}

	/**
	 * 用传进来的MAP替换报文头的所有值
	 * 
	 * @param inmap
	 * @throws Exception
	 */
	public void setAll(HashMap<String, Object> inmap) throws Exception {
		// Replaces every existing value rather than merging.
		headVal.clear();
		headVal.putAll(inmap);
	}
	
	/**
	 * 获得key对应的报文值
	 * 
	 * @param key
	 * @throws Exception
	 */
	public String getVal(String key) throws Exception {
		return (String) headVal.get(key);
	}
	
	/**
	 * 取报文头对象的toString
	 * 
	 * @throws Exception
	 */
	public String toString(Config cfg) throws Exception {
		StringBuffer strBuff = new StringBuffer();
		for (int i = 0; i < ContentHfbx.headFields.length; i++) {
			String key = ContentHfbx.headFields[i][0];
			int len = Integer.parseInt(ContentHfbx.headFields[i][1]);
			String type = ContentHfbx.headFields[i][2];
			String fillvalue = ContentHfbx.headFields[i][3];
			// A field with no value yields null, and getBytes on it throws NullPointerException.
			String val = (String) headVal.get(key);
			int valLen = val.getBytes(cfg.gets("charset", ContentCodec.DEFAULT_CHARSET)).length;
			// For example, JYM is 10 bytes wide and "3430" is 4 bytes, so it is padded with spaces
			// by the R rule. Rows with empty alignment, such as TranDate, are not padded. R is
			// matched case-insensitively and L only in upper case.
			if(len > valLen) {
				if(type.equalsIgnoreCase("R")) {
					val = Tools.rigntFill(val, len, fillvalue);
				} else if(type.equals("L")) {
					val = Tools.LeftFill(val, len, fillvalue);
				}
			} else {
				// A value longer than its width throws NumberFormatException; an exact-length
				// value passes unchanged.
				if(len != valLen) {
					throw new NumberFormatException(key + "'s define value length is ["+len+"],cur value length is ["+valLen+"]");
				}
			}
			strBuff.append(val);
		}
		return strBuff.toString();
	}
	
	/**
	 * 取所有的值
	 */
	public HashMap<String, Object> getAll() {
		// Returns the live map, so changes to it alter this header.
		return headVal;
	}
	
}
