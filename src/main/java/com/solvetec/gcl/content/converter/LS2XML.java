/*
 * Builds one XML document from a head-and-body message. Each part's value map goes through
 * Jason2XML, and the ROOT wrapper tags are cut from the serialized text. The two fragments are
 * then joined, head first, under a single ROOT, which ContentDecoder parses as "my/xml". The main
 * method assembles a sample message and prints the converted XML.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.cls.ContentLS;
import com.solvetec.gcl.content.cls.LSBody;
import com.solvetec.gcl.content.cls.LSHead;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;

public class LS2XML implements Convertor {

    public static final String headName = "LS_HEAD";

    public static final String bodyName = "LS_BODY";

    public Content convert(Content c) throws Exception {

        // 包头和包体各自去掉ROOT后合并到同一个ROOT下再转为xml

        ContentLS ls = (ContentLS) c;

        Jason2XML j2x = new Jason2XML();

        ContentXml headXml = (ContentXml) j2x.convert(new ContentMap(ls.getHead().getValues()));
        // Jason2XML wraps each part in ROOT. The wrapper tags are removed here so both parts can
        // be placed under one shared ROOT. An empty part, <ROOT/>, is dropped.
        String head = headXml.getRoot().asXML().replaceAll("<ROOT>", "").replaceAll("</ROOT>", "").replaceAll("^<ROOT/>$", "");

        ContentXml bodyXml = (ContentXml) j2x.convert(new ContentMap(ls.getBody().getValues()));
        // The parts get no elements of their own, so a field present in both head and body ends up
        // as two sibling elements under ROOT.
        String body = bodyXml.getRoot().asXML().replaceAll("<ROOT>", "").replaceAll("</ROOT>", "").replaceAll("^<ROOT/>$", "");

        // A head fragment <A>1</A> and a body fragment <B>2</B> give
        // <ROOT><A>1</A><B>2</B></ROOT>, and two empty parts give <ROOT></ROOT>.
        String xml = String.format("<%s>%s%s</%s>", "ROOT", head, body, "ROOT");

        // getBytes() encodes with the platform default charset, so non-ASCII values reach the
        // decoder in that charset.
        ContentXml c_xml = (ContentXml) ContentDecoder.decode("my/xml", ByteBuffer
                .wrap(xml.getBytes()), new Config());

        return c_xml;
    }

    public static void main(String[] args) throws Exception {
        LSBody body = new LSBody();
        body.setValue("TranDate", "2012-08-20");
        body.setValue("BrcName", "测试网点");
        body.setValue("TellerType", "06");

        body.getBody().put("LIST_ACCT", "demoAcct01");

        LSHead head = new LSHead();
        head.setValue("报文体长度", "105");
        head.setValue("交易代码", "990100");
        head.setValue("报文类型", "RQ");
        head.setValue("文件传送标志", "1");
        head.setValue("加密卡ID", "8888");
        head.setValue("报文校验码", "22222222");
        head.setValue("保留", "");
        head.setValue("服务名称", "1111");
        head.setValue("服务协议", "3");

        ContentLS ls = new ContentLS();
        ls.setHead(head);
        ls.setBody(body);

        ContentXml xml = (ContentXml) new LS2XML().convert(ls);
        System.out.println(xml.getRoot().asXML());

    }

}
