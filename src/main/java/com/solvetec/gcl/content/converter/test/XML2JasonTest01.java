/*
 * Runs a round trip on one sample message and prints both ends so they can be compared by eye. The
 * XML string is decoded into ContentXml, turned into a ContentMap by XML2Jason, turned back into
 * ContentXml by Jason2XML, then encoded to bytes again. Any exception along the way is printed
 * rather than rethrown.
 */
package com.solvetec.gcl.content.converter.test;

import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.Jason2XML;
import com.solvetec.gcl.content.converter.XML2Jason;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;

public class XML2JasonTest01 {

    public static void main(String[] args){

        try{
            // WORKDIR is set first so that any code building paths from it resolves them against
            // the current directory.
            System.setProperty("WORKDIR", System.getProperty("user.dir"));

            String str="<SOLVETEC><BILL_NO>2012082310000073</BILL_NO><TRANDATE>20120823</TRANDATE><TRANTIME>213946</TRANTIME><TRANTYPE>2</TRANTYPE>" +
                    "<ACCOUNTBALANCE>0.00</ACCOUNTBALANCE><MRCYCD>佛</MRCYCD><TRANAMOUNT>50.00</TRANAMOUNT><TRANCHANEL>1001</TRANCHANEL></SOLVETEC>";

            // getBytes() uses the platform default charset, and the sample holds a non-ASCII
            // character, so the decoded text depends on that default.
            ContentXml c_recv_xml = (ContentXml) ContentXmlCodec.getInstance().decode(str.getBytes(), new Config()).content;

            System.err.println("==in=>"+c_recv_xml.getRoot().asXML());

            XML2Jason x2j = new XML2Jason();
            ContentMap c_recv_map =  (ContentMap) x2j.convert(c_recv_xml);

            //以下开始：将内容由Map转XML

            Jason2XML j2x = new Jason2XML();
            c_recv_xml = (ContentXml) j2x.convert(c_recv_map);

            Config cfg2xml = new Config();

            byte[] data = ContentXmlCodec.getInstance().encode(c_recv_xml, cfg2xml);

            System.out.println("===out==>"+new String(data));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
