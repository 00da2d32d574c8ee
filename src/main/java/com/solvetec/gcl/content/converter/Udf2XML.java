/*
 * Converts UDF content to XML by passing the cast ContentUdf to its own toXML method and returning
 * that result unchanged.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cudf.ContentUdf;
import com.solvetec.gcl.content.cxml.ContentXml;

/**
 * 从UDF到XML的转换器
 */
public class Udf2XML implements Convertor {

    public Content convert(Content c) throws Exception {
        ContentUdf c_udf = (ContentUdf) c;
        ContentXml c_xml = c_udf.toXML();
        return c_xml;
    }

}
