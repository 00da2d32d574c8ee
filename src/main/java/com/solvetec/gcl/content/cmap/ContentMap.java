/*
 * Stores key/value pairs in a key-sorted TreeMap and turns them into delimited text and back. The
 * separator, terminator and charset come from config, defaulting to a space, a newline and the
 * codec default. getBytes and encode write the entries in key order, and decode builds a new
 * instance from such text. The typed getters convert stored values to strings, ints or bytes.
 */
package com.solvetec.gcl.content.cmap;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class ContentMap extends Content {

	@Override
	public String getType() {
		return "my/jason";
	}

	/**
	 * The field initializer has already created valuesMap before this body runs, and these keys
	 * are copied without the trimming that set applies.
	 */
	public ContentMap(HashMap<String,Object> hm) {
		valuesMap.putAll(hm);
	}

	public ContentMap() {
		valuesMap = new TreeMap<String, Object>();
	}

	private TreeMap<String, Object> valuesMap = new TreeMap<String, Object>();

	/**
	 * 取得所有键名
	 * 
	 * @return
	 */
	public Set<String> getKeys() {
		return valuesMap.keySet();
	}

	/**
	 * 取得所有键值
	 * 
	 * @return
	 */
	public HashMap<String, Object> getValues() {
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.putAll(valuesMap);
		return hm;
	}

	public void set(String key, Object value) {
		// Keys are trimmed here and in get, but the gets and geti methods look them up as given.
		valuesMap.put(key.trim(), value);
	}

	public Object get(String key) {
		return valuesMap.get(key.trim()) == null ? null : valuesMap
				.get(key.trim());
	}

	public String gets(String key) {
		return (String) valuesMap.get(key);
	}

	/**
	 * 取得键值
	 * 
	 * @param key
	 *            键名
	 * @param CName
	 *            字段名称
	 * @return 键值
	 */
	public String gets(String key, String CName) throws Exception {
		// A missing key always throws; a blank value throws only when CName is non-blank, and the
		// result is trimmed either way.
		Object obj = valuesMap.get(key);
		if (obj == null)
			throw new Exception("8888,找不到该值[" + key + "]");
		if (CName != null && !CName.trim().equals("")) {
			if (obj.toString().trim().equals(""))
				throw new Exception("8888,[2000],读取上送域错误[" + CName + "]");
			else
				return obj.toString().trim();
		} else
			return obj.toString().trim();
	}

	/**
	 * 取得键值
	 * 
	 * @param key
	 *            键名
	 * @return 键值
	 */
	public int geti(String key) {
		return v2i(valuesMap.get(key));
	}

	/**
	 * 取得键值
	 * @param key 键名
	 * @param CName 字段名称
	 * @return 键值
	 */
	public int geti(String key, String CName) throws Exception {
		Object obj = valuesMap.get(key);
		if (obj == null)
			throw new Exception("8888,找不到该值[" + key + "]");
		if (CName != null && !CName.trim().equals("")) {
			if (obj.toString().trim().equals(""))
				throw new Exception("8888,[2000],读取上送域错误[" + CName + "]");
			else
				return v2i(obj.toString().trim());
		} else
			return v2i(obj.toString().trim());
	}

	/**
	 * A non-numeric string throws NumberFormatException, and any type other than String or
	 * Integer, including null, gives 0.
	 */
	public int v2i(Object v) {
		if (v instanceof String)
			return Integer.parseInt((String) v);
		if (v instanceof Integer)
			return (Integer) v;
		return 0;
	}

	/**
	 * 取得键值
	 * 
	 * @param key 键名
	 * @return 键值
	 */
	public byte getb(String key) {
		// Lower-casing the key means entries stored with upper-case keys come back as 0 here and
		// as null from getba.
		key=key.toLowerCase();
		return (byte) v2i(valuesMap.get(key));
	}

	/**
	 * 
	 * @param key
	 * @return byte[]
	 */
	public byte[] getba(String key){
		key=key.toLowerCase();
		return (byte[])valuesMap.get(key);
	}
	/**
	 * With the defaults, b=2 and a=1 encode as "a 1\nb 2\n"; an unknown charset is logged and
	 * gives null.
	 */
	public byte[] encode(Config config) {
		String s = config.gets("s", " ");
		String e = config.gets("e", "\n");
		String charset = config.gets("charset", ContentCodec.DEFAULT_CHARSET);
		String r = "";
		for (String k : valuesMap.keySet()) {
			r += k + s + valuesMap.get(k) + e;
		}
		try {
			return r.getBytes(charset);
		} catch (UnsupportedEncodingException e1) {
			LogCvt.error(e1.getMessage(),e1);
		}
		return null;
	}

	/**
	 * Produces the same text as encode, but a charset failure returns null without logging.
	 */
	@Override
	public byte[] getBytes(Config config) {
		String s = config.gets("s", " ");
		String e = config.gets("e", "\n");
		String charset = config.gets("charset", ContentCodec.DEFAULT_CHARSET);
		String r = "";
		for (String k : valuesMap.keySet()) {
			r += k + s + valuesMap.get(k) + e;
		}
		try {
			return r.getBytes(charset);
		} catch (UnsupportedEncodingException e1) {
		}
		return null;
	}

	public ContentMap decode(byte[] bb, Config config) {
		String s = config.gets("s", " ");
		String e = config.gets("e", "\n");
		String charset = config.gets("charset", ContentCodec.DEFAULT_CHARSET);
		ContentMap mm = new ContentMap();
		String str = new String(bb, java.nio.charset.Charset.forName(charset));
		String[] lines = str.split(e);
		for (int i = 0; i < lines.length; i++) {
			// The separator and terminator are used as regular expressions; a line with no
			// separator throws ArrayIndexOutOfBoundsException, and any text after a second
			// separator is dropped.
			String[] kv = lines[i].split(s);
			mm.set(kv[0], kv[1]);
		}
		return mm;
	}
	
}
