/*
 * Holds head values by name and joins them, with no separators, in headFields order into one
 * string.
 */
package com.solvetec.gcl.content.kv;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.util.HashMap;

/**
 * flf数据包的头
 */
public class KVHead {
	public KVHead() {
	}

	public KVHead(HashMap<String, Object> map) throws Exception {
		setAll(map);
	}

	protected HashMap<String, Object> headVal = new HashMap<String, Object>();

	public void setVal(String key, String val) throws Exception {
		headVal.put(key, val);
	}

	public void setAll(HashMap<String, Object> inmap) throws Exception {
		headVal.clear();
		headVal.putAll(inmap);
	}

	public String getVal(String key) throws Exception {
		return (String) headVal.get(key);
	}

	public String toString1(Config cfg) throws Exception {
		StringBuffer strBuff = new StringBuffer();
		for (int i = 0; i < ContentKV.headFields.length; ++i) {
			String key = ContentKV.headFields[i][0];
			int len = 0;
			boolean varLen = true;
			String llcd = ContentKV.headFields[i][1];
			// For "n" and "7 or 8" fields the width is the value's own character count, so an
			// ASCII value needs no padding. varLen stays true, so a multi-byte value whose byte
			// count exceeds that width passes instead of throwing.
			if ("n".equals(llcd)) {
				varLen = true;
				// A key absent from headVal throws NullPointerException on toString.
				len = headVal.get(key).toString().length();
			} else if (llcd.indexOf("or") > -1) {
				len = headVal.get(key).toString().length();
			} else {
				// Fixed width from headFields, e.g. 14 for id. The type column is empty, which
				// means "s", so a shorter value is right-padded with spaces and a longer one throws.
				len = Integer.parseInt(llcd);
				varLen = false;

			}
			String type = ContentKV.headFields[i][2].trim().equals("") ? "s"
					: ContentKV.headFields[i][2];
			String val = (String) headVal.get(key);
			// Lengths are compared in bytes of the configured charset. For example, signMethod
			// "AB" gives 2, below 3, and goes to Tools.rightFill with a space, while "ABCD" gives
			// 4 and throws NumberFormatException.
			int valLen = val.getBytes(cfg.gets("charset", ContentCodec.DEFAULT_CHARSET)).length;
			if (len > valLen) {
				if (type.equals("s")) {
					val = Tools.rightFill(val, len, " ");
				} else if (type.equals("i")) {
					val = Tools.leftFill(val, len, "0");
				} else {
					throw new UnsupportedOperationException(
							"unsupport type [" + type + "]");
				}
			} else if (len == valLen) {
				// value length is valid
			} else if (!varLen) {
				throw new NumberFormatException(key + "'s define value length is ["
						+ len + "],cur value length is [" + valLen + "]");
			}
			strBuff.append(val);
		}
		return strBuff.toString();
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Object> getAll() {
		return headVal;
	}
}
