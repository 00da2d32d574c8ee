/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 */
package com.solvetec.platform.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UnicodeUtils
{
	/**
	 * Returns text whose getBytes() (default charset) are the UTF-8 bytes of s; with a UTF-8
	 * default charset that is s itself.
	 */
	public static String gbk2UTF8(String s)
	{
		return new String(s.getBytes(StandardCharsets.UTF_8), Charset.defaultCharset());
	}
}
