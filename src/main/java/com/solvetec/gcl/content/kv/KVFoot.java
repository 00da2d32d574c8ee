/*
 * Holds foot values by name and writes them as one fixed-width string in footFields order.
 */
package com.solvetec.gcl.content.kv;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.util.HashMap;

/**
 * FLF数据包的尾
 */
public class KVFoot {
	public KVFoot() {
	}

	public KVFoot(HashMap<String, Object> footVal) throws Exception {
		setAll(footVal);
	}

	protected HashMap<String, Object> footVal = new HashMap<String, Object>();

	public void setVal(String key, String val) throws Exception {
		footVal.put(key, val);
	}

	public String getVal(String key) throws Exception {
		return (String) footVal.get(key);
	}

	public void setAll(HashMap<String, Object> inmap) throws Exception {
		footVal.clear();
		footVal.putAll(inmap);
	}

	/**
	 * Each field is written at its declared width with no separator. A shorter value goes to
	 * Tools.rightFill with spaces for type s (the type used when the column is blank) or to
	 * Tools.leftFill with zeros for type i. A longer value throws NumberFormatException. With
	 * footFields empty, as declared, the result is an empty string.
	 */
	public String toString1(Config cfg) throws Exception {
		StringBuffer strBuff = new StringBuffer();
		for (int i = 0; i < ContentKV.footFields.length; ++i) {
			String key = ContentKV.footFields[i][0];
			int len = Integer.parseInt(ContentKV.footFields[i][1]);
			String type = ContentKV.footFields[i][2].trim().equals("") ? "s"
					: ContentKV.footFields[i][2];
			String val = (String) footVal.get(key);
			// Width is counted in bytes of the configured charset; a missing key leaves val null
			// and throws NullPointerException here.
			int valLen = val.getBytes(cfg.gets("charset", ContentCodec.DEFAULT_CHARSET)).length;
			if (len > valLen) {
				if (type.equals("s")) {
					val = Tools.rightFill(val, len, " ");
				} else if (type.equals("i")) {
					val = Tools.leftFill(val, len, "0");
				}else{				
					throw new UnsupportedOperationException(
							"unsupport type [" + type + "]");
				}
			} else if (len == valLen) {
				//value length is valid
			} else {
				throw new NumberFormatException(key + "'s define value length is ["
						+ len + "],cur value length is [" + valLen + "]");
			}
			strBuff.append(val);
		}
		return strBuff.toString();
	}

	public HashMap<String, Object> getAll() {
		return footVal;
	}
}
