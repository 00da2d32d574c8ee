/*
 * Produces ESB content by handing the cast ContentXml to ContentEsbFactory.getEsbByDocXml and
 * returning its result.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cesb.ContentEsbFactory;
import com.solvetec.gcl.content.cxml.ContentXml;

public class XML2ESB implements Convertor {

    public Content convert(Content c) throws Exception {
        return ContentEsbFactory.getEsbByDocXml((ContentXml) c);
    }

}
