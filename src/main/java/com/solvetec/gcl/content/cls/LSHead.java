package com.solvetec.gcl.content.cls;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * 头结构
 *
 */
public class LSHead {
	/** 头部 **/
	private HashMap<String, Object> head = new HashMap<String, Object>();

	public LSHead() {
	}

	public LSHead(HashMap<String, Object> values) {
		this();
		setValues(values);
	}

	/**
	 * 设置值
	 * 
	 * @param key
	 * @param value
	 */
	public void setValue(String key, Object value) {
		head.put(key, value);
	}

	/**
	 * 设置值
	 * 
	 * @param values
	 */
	public void setValues(HashMap<String, Object> values) {
		head.clear();
		head.putAll(values);
	}

	/**
	 * 获取值
	 * 
	 * @param key
	 * @return
	 */
	public String getValue(String key) {
		return (String) head.get(key);
	}

	/**
	 * 获取值
	 * 
	 * @return
	 */
	public HashMap<String, Object> getValues() {
		return head;
	}

	/**
	 * 按头部字段定义生成定长头
	 * 
	 * @param config
	 * @return
	 */
	public String toString(Config config) {
		StringBuffer result = new StringBuffer();
		// Fields are emitted in HEAD_FIELDS order. A missing key becomes "" before padding.
		for (String[] field : ContentLS.HEAD_FIELDS) {
			String key = field[0];
			int length = Integer.parseInt(field[1]);
			String value = getValue(key) != null ? getValue(key) : "";
			// Width is checked in bytes of the configured charset. Too long a value throws
			// NumberFormatException rather than being truncated.
			checkDefindValue(config, key, length, value);
			result.append(padding(field, length, value));
		}
		return result.toString();
	}

	private String padding(String[] field, int length, String value) {
		String lr = field[2]; // l r
		String pad = field[3]; // 填充的字符
		// "R" matches in either case, but "L" must be upper case. With any other marker a shorter
		// value is filled with spaces on the right, so the header keeps its width.
		if (lr.equalsIgnoreCase("R"))
			value = Tools.rigntFill(value, length, pad);
		else if (lr.equals("L"))
			value = Tools.LeftFill(value, length, pad);
		else
			value = Tools.rigntFill(value, length, " ");
		return value;
	}

	/**
	 * 检测定义值
	 * 
	 * @param config
	 * @param key
	 * @param length
	 * @param value
	 */
	private void checkDefindValue(Config config, String key, int length, String value) {
		int nlen = 0;
		try {
			nlen = value.getBytes(config.gets("charset", ContentCodec.DEFAULT_CHARSET)).length;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
		if (nlen > length)
			throw new NumberFormatException(
					String.format("Defined length is not match. Key[%s]'s Value[%s] length[%s] , default length[%s]",
							key, value, nlen, length));
	}

	/**
	 * 设置头
	 * 
	 * @param inBytes
	 * @param config
	 *            - 配置
	 * @param result
	 * @return nConsume - 读取的头
	 * @throws UnsupportedEncodingException
	 */
	public int setHeader(byte[] inBytes, Config config, ParseResult<ContentLS> result) throws UnsupportedEncodingException {
		String charSet = config.gets("charset", ContentCodec.DEFAULT_CHARSET);
		int nConsume = 0;
		for (String[] field : ContentLS.HEAD_FIELDS) {
			int nLen = Integer.parseInt(field[1]);
			byte[] bytes = new byte[nLen];
			// Input shorter than the 58-byte header makes arraycopy throw
			// IndexOutOfBoundsException.
			System.arraycopy(inBytes, nConsume, bytes, 0, nLen);
			// Values are stored with their padding ("0" or spaces) untrimmed.
			setValue(field[0], new String(bytes, charSet));
			nConsume += nLen;
		}
		// 设置Head
		result.content.setHead(this);
		return nConsume;
	}

	/**
	 * 设置参数
	 * 
	 * @param values
	 *            需要设置的参数及值
	 */
	public void setValue(HashMap<String, Object> values) {
		for (String[] headField : ContentLS.HEAD_FIELDS) {
			String key = headField[0];
			Object value = values.get(key);
			setValue(key, value);
			// Header keys are moved out of the caller's map, which then holds only the remaining
			// entries. Absent keys are stored as null.
			values.remove(key);
		}
	}

}
