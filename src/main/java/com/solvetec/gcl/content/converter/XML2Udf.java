/*
 * Wraps the ContentXml input, unchanged, in a new ContentUdf; any other input type fails the cast
 * with ClassCastException.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cudf.ContentUdf;
import com.solvetec.gcl.content.cxml.ContentXml;

/**
 * XML => User define Content
 */
public class XML2Udf implements Convertor {
	public Content convert(Content c) throws Exception {
		ContentXml xml = (ContentXml)c;
		ContentUdf c_udf = new ContentUdf();
		c_udf.setContent(xml);
		return c_udf;
	}
}
