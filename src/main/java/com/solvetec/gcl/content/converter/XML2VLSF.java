/*
 * Maps an XML message through XML2Jason and builds a ContentVlsf from its VLSF_HEAD, VLSF_BODY and
 * VLSF_FOOT sections. Each section is set only when its key has a non-null value.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cvlsf.ContentVlsf;
import com.solvetec.gcl.content.cvlsf.VLSFBody;
import com.solvetec.gcl.content.cvlsf.VLSFFoot;
import com.solvetec.gcl.content.cvlsf.VLSFHead;
import com.solvetec.gcl.content.cxml.ContentXml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * <pre>
 * Comments: XML转换为VLSF类型 
 * </pre>
 * 
 * 
 */
public class XML2VLSF implements Convertor {

	@SuppressWarnings({ "unchecked" })
	@Override
	public Content convert(Content c) throws Exception {
		ContentXml xml = (ContentXml) c;
		XML2Jason x2j = new XML2Jason();
		ContentMap c_map = (ContentMap) x2j.convert(xml);
		ContentVlsf c_vlsf = new ContentVlsf();
		if (c_map.get("VLSF_HEAD") != null) {
			// Each section must be a list whose first item is a list whose first item is the field
			// map. An empty list at either level throws IndexOutOfBoundsException instead of being
			// skipped.
			VLSFHead hd = new VLSFHead((HashMap<String, Object>) ((ArrayList<Object>) ((ArrayList<Object>) c_map.get("VLSF_HEAD")).get(0)).get(0));
			c_vlsf.setHead(hd);
		}
		if (c_map.get("VLSF_BODY") != null) {
			VLSFBody bd = new VLSFBody((HashMap<String, Object>) ((ArrayList<Object>) ((ArrayList<Object>) c_map.get("VLSF_BODY")).get(0)).get(0));
			c_vlsf.setBody(bd);
		}
		if (c_map.get("VLSF_FOOT") != null) {
			VLSFFoot ft = new VLSFFoot((HashMap<String, Object>) ((ArrayList<Object>) ((ArrayList<Object>) c_map.get("VLSF_FOOT")).get(0)).get(0));
			c_vlsf.setFoot(ft);
		}
		return c_vlsf;
	}
}
