/*
 * Splits an XML document into HFBX content. The HFBX_HEAD fields are taken as a map from
 * XML2Jason's output, while the HFBX_BODY element is kept as XML text with its tag renamed to
 * ebank. getHashMap and getHashMap2 walk down the nested lists that XML2Jason builds until they
 * reach the first map.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.chfbx.ContentHfbx;
import com.solvetec.gcl.content.chfbx.HfbxBody;
import com.solvetec.gcl.content.chfbx.HfbxHead;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Node;

public class XML2HFBX implements Convertor {

    public Content convert(Content c) throws Exception {

        ContentXml xml = (ContentXml) c;

        // The body is kept as raw XML rather than as a map. A missing HFBX_BODY makes node null,
        // and building the HfbxBody below then throws.
        Node node = xml.getRoot().selectSingleNode("HFBX_BODY");

        XML2Jason x2j = new XML2Jason();

        ContentMap c_map = (ContentMap) x2j.convert(xml);

        HfbxHead hd = new HfbxHead(getHashMap(c_map, "HFBX_HEAD"));
        // <HFBX_BODY><X>1</X></HFBX_BODY> becomes <ebank><X>1</X></ebank>; an opening tag that
        // carries attributes does not match the pattern and is left as is.
        HfbxBody bd = new HfbxBody(node.asXML().replaceAll("<HFBX_BODY>", "<ebank>").replaceAll("</HFBX_BODY>", "</ebank>"));

        ContentHfbx c_hfbx = new ContentHfbx();
        c_hfbx.setHead(hd);
        c_hfbx.setBody(bd);

        return c_hfbx;

    }

    /**
     * Returns null when the key is absent or maps to a plain string, as an empty or text-only
     * HFBX_HEAD does. Otherwise it follows first entries, so [[{A=1}]] yields {A=1}.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getHashMap(ContentMap map, String key) {
        Object obj = map.get(key);
        if (obj instanceof HashMap)
            return (HashMap<String, Object>) obj;
        else if (obj instanceof List)
            return getHashMap2((List) obj);
        else
            return null;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getHashMap2(List<?> list) {
        Object obj = list.get(0);
        if (obj instanceof HashMap)
            return (HashMap<String, Object>) obj;
        else if (obj instanceof List)
            return getHashMap2((List) obj);
        else
            return null;
    }

}
