/*
 * Delegates ESB-to-XML conversion entirely to ContentEsbFactory.getXmlByEsb. A non-ContentEsb
 * input fails at the cast.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cesb.ContentEsb;
import com.solvetec.gcl.content.cesb.ContentEsbFactory;

/**
 * ESB数据到XML
 */
public class ESB2XML implements Convertor {
	public Content convert(Content c)throws Exception{
		return ContentEsbFactory.getXmlByEsb((ContentEsb)c);
	}
}
