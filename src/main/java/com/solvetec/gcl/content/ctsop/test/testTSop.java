/*
 * Runs the whole conversion from the command line: it loads system config, loads the TSop
 * templates from WORKDIR/config/xml/bank/TSopCfg.xml, and reads the XML file named by args[0].
 * That file goes through XML2Jason3 to a map and Jason2TSop to a TSop content, and the encoded
 * bytes are printed as a trace. Any exception, including a missing argument, is logged rather than
 * thrown.
 */
package com.solvetec.gcl.content.ctsop.test;

import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.Jason2TSop;
import com.solvetec.gcl.content.ctsop.ContentTSop;
import com.solvetec.gcl.content.ctsop.api.TSopApi;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.utils.TraceByte;

import java.io.FileInputStream;

public class testTSop {

	public static void main(String[] args) {
		SystemConfigUtil.LoadSystemConfig();
		try {
			TSopApi.getTSopTempFactory().loaderXml(System.getProperty("WORKDIR") + "/config/xml/bank/TSopCfg.xml");
			FileInputStream fis = new FileInputStream(args[0]);
			// The whole file is read in one call into an array sized by available().
			byte[] inBytes = new byte[fis.available()];
			fis.read(inBytes);
			fis.close();
			String c_str = new String(inBytes);
			c_str = c_str.replaceAll("\r\n","").replaceAll("\n", "").replaceAll(" ", "").replaceAll("-", "");
			ContentXml c_xml = (ContentXml)ContentXmlCodec.getInstance().decode(inBytes, new Config()).content;
			XML2Jason3 x2j3 = new XML2Jason3();
			ContentMap c_map = (ContentMap)x2j3.convert(c_xml);
			Jason2TSop j2t = new Jason2TSop();
			ContentTSop tsop = (ContentTSop)j2t.convert(c_map);
			byte[] by = tsop.getBytes(new Config());
			System.out.println(TraceByte.toLogStr("", by));
		} catch (Exception e) {
			LogCvt.error(e.getMessage(), e);
		}
	}

}
