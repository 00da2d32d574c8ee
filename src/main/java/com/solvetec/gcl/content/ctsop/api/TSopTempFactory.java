/*
 * Loads a template XML file into a TSopPackage and keeps it in a static field shared by all
 * instances, so loaderXml must run before the static getTSopPackage(), which throws an Exception
 * while nothing is loaded.
 */
package com.solvetec.gcl.content.ctsop.api;

import com.solvetec.gcl.content.ctsop.pack.TSopPackage;

public class TSopTempFactory {
	
	static TSopPackage tSopPackage = null;
	
	public void loaderXml(String templateXmlPath) throws Exception{
		
		TSopTempFactory tSopTempFactory = new TSopTempFactory();
		tSopPackage = tSopTempFactory.getTSopPackage(templateXmlPath);
	}
	
	public TSopPackage getTSopPackage(String cfgXmlPath) throws Exception {
		TSopParse parse = TSopParse.loadFile(cfgXmlPath);
		return parse.parseXml();
		
	}
	
	public static TSopPackage getTSopPackage() throws Exception{
		if(tSopPackage == null){
			throw new Exception("获取模板错误..请先配置加载模板..");
		}
		return tSopPackage;
	}
}
