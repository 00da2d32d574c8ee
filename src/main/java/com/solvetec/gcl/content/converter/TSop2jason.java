/*
 * Turns a ContentTSop into a ContentMap by walking its package's element list in order and storing
 * each element's toMap() result under that element's name.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.ctsop.ContentTSop;
import com.solvetec.gcl.content.ctsop.pack.TSopElement;
import com.solvetec.gcl.content.ctsop.pack.TSopPackage;

import java.util.Iterator;
import java.util.List;

public class TSop2jason implements Convertor {

    /*
     * (non-Javadoc)
     * 
     * @see com.solvetec.gcl.content.converter.Convertor#convert(com.solvetec.gcl.content.Content)
     */
    public Content convert(Content c) throws Exception {

        ContentMap c_map = new ContentMap();

        ContentTSop tSop = (ContentTSop) c;

        TSopPackage tSopPackage = tSop.getTSopPackage();
        List<TSopElement> list = tSopPackage.getElements();
        Iterator<TSopElement> iter = list.iterator();
        TSopElement tSopEl = null;
        while (iter.hasNext()) {
            tSopEl = iter.next();
            // Each value is itself a map, so the result nests one level per element; how a
            // repeated element name is stored depends on ContentMap.set.
            c_map.set(tSopEl.getName(), tSopEl.toMap());
        }

        return c_map;
    }

}
