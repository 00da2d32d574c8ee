/*
 * Converts SOP content to XML by taking the text from getUnpackXML, encoding it with the platform
 * default charset and parsing it through ContentDecoder as "my/xml"; other content types fail the
 * cast.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.csop.ContentSop;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;

public class Sop2XML implements Convertor {

    public Content convert(Content c) throws Exception {
        ContentSop c_sop = (ContentSop) c;
        ContentXml c_xml = (ContentXml) ContentDecoder.decode("my/xml", ByteBuffer.wrap(c_sop
                .getUnpackXML().getBytes()), new Config());
        return c_xml;
    }

}
