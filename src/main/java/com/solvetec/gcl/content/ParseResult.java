/*
 * Holds a decoded value together with an int nConsume.
 */
package com.solvetec.gcl.content;

/**
 * 解析结果
 */

public class ParseResult<T> {
	public int nConsume;
	public T content;
}
