package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cvlsf.ContentVlsf;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;

public class VLSF2XML implements Convertor {

    static final String headName = "VLSF_HEAD";

    static final String bodyName = "VLSF_BODY";

    static final String footName = "VLSF_FOOT";

    public VLSF2XML() {
    }

    /**
     * Head, body and foot are wrapped as VLSF_HEAD, VLSF_BODY and VLSF_FOOT under one ROOT, in
     * that order. This keeps the parts apart even when their field names repeat. A part with no
     * fields is left out, and XML2VLSF leaves a missing part empty.
     */
    public Content convert(Content c) throws Exception {
        ContentVlsf c_vlsf = (ContentVlsf) c;
        Jason2XML j2x = new Jason2XML();
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("<ROOT>");
        ContentXml c_xml_head = (ContentXml) j2x.convert(new ContentMap(c_vlsf.getHead().getAll()));
        // Renaming the ROOT wrapper from Jason2XML gives each part its own element. An empty part
        // serializes as <ROOT/>, which is dropped.
        strBuff.append(c_xml_head.getRoot().asXML().replaceAll("<ROOT>", "<" + headName + ">").replaceAll(
                "</ROOT>", "</" + headName + ">").replaceAll("^<ROOT/>$", ""));
        ContentXml c_xml_body = (ContentXml) j2x.convert(new ContentMap(c_vlsf.getBody().getAll()));
        strBuff.append(c_xml_body.getRoot().asXML().replaceAll("<ROOT>", "<" + bodyName + ">").replaceAll(
                "</ROOT>", "</" + bodyName + ">").replaceAll("^<ROOT/>$", ""));
        ContentXml c_xml_foot = (ContentXml) j2x.convert(new ContentMap(c_vlsf.getFoot().getAll()));
        strBuff.append(c_xml_foot.getRoot().asXML().replaceAll("<ROOT>", "<" + footName + ">").replaceAll(
                "</ROOT>", "</" + footName + ">").replaceAll("^<ROOT/>$", ""));
        strBuff.append("</ROOT>");
        // Prints the assembled XML to stderr on every call.
        System.err.println("strBuff=" + strBuff.toString());
        ContentXml c_xml = (ContentXml) ContentDecoder.decode("my/xml", ByteBuffer.wrap(strBuff
                .toString().getBytes()), new Config());
        return c_xml;
    }

}
