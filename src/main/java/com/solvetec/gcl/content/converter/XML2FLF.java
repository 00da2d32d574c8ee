/*
 * Rebuilds a three-part fixed-format message from XML. XML2Jason maps the document, and the field
 * maps under FLF_HEAD, FLF_BODY and FLF_FOOT become the head, body and foot of a new ContentFlf.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cflf.ContentFlf;
import com.solvetec.gcl.content.cflf.FLFBody;
import com.solvetec.gcl.content.cflf.FLFFoot;
import com.solvetec.gcl.content.cflf.FLFHead;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;

import java.util.ArrayList;
import java.util.HashMap;

public class XML2FLF implements Convertor {

    public Content convert(Content c) throws Exception {

        ContentXml xml = (ContentXml) c;
        XML2Jason x2j = new XML2Jason();

        ContentMap c_map = (ContentMap) x2j.convert(xml);

        // XML2Jason turns <FLF_HEAD><A>1</A></FLF_HEAD> into [[{A=1}]], so two get(0) calls reach
        // the field map. A repeated FLF_HEAD is stored as a Vector, and the ArrayList cast then
        // fails.
        FLFHead hd = new FLFHead((HashMap) ((ArrayList) ((ArrayList) c_map.get("FLF_HEAD")).get(0))
                .get(0));
        FLFBody bd = new FLFBody((HashMap) ((ArrayList) ((ArrayList) c_map.get("FLF_BODY"))
                .get(0)).get(0));
        FLFFoot ft = new FLFFoot((HashMap) ((ArrayList) ((ArrayList) c_map.get("FLF_FOOT"))
                .get(0)).get(0));

        ContentFlf c_flf = new ContentFlf();
        c_flf.setHead(hd);
        c_flf.setBody(bd);
        c_flf.setFoot(ft);

        return c_flf;

    }

}
