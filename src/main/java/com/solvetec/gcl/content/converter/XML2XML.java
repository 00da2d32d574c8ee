/*
 * Returns the input itself as the result, after only checking by cast that it is a ContentXml.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cxml.ContentXml;

/**
 * <pre>
 * Comments: XML到XML的转换  
 * </pre>
 * 
 * 
 */
public class XML2XML implements Convertor {

	@Override
	public Content convert(Content c) throws Exception {
		ContentXml c_xml = (ContentXml) c;
		return c_xml;
	}
}
