/*
 * Abstract message body that reports a type string and turns itself into bytes under a Config. The
 * Type_ and TYPE_ constants are the type strings, and convertTo compares them to pick a converter
 * that builds a new Content of the destination type.
 */
package com.solvetec.gcl.content;

import com.solvetec.gcl.content.converter.Convertor;
import com.solvetec.gcl.content.converter.Jason2XML;
import com.solvetec.gcl.content.converter.XML2Jason;
import com.solvetec.platform.Config;

/**
 * 消息正文抽象类
 */
public abstract class Content {
	/**
	 * Type tags of the form "my/..."; convertTo compares getType() against them.
	 */
	public static final String Type_String = "my/string";
	public static final String Type_Xml = "my/xml";
	public static final String Type_Jason = "my/jason";
	public static final String Type_Flf = "my/flf";
	public static final String Type_Flp = "my/flp";
	public static final String Type_Vlsf = "my/vlsf";
	public static final String Type_Hfbx = "my/hfbx";
	public static final String TYPE_LS = "my/ls";
	public static final String TYPE_UDF = "my/udf";
	public static final String TYPE_JXFBX = "my/jxfbx";

	/**
	 * Must return the type string that convertTo matches against the constants above.
	 */
	public abstract String getType();

	/**
	 * Only the XML to Jason and Jason to XML pairs select a converter; any other pair throws.
	 * Both type strings are trimmed first.
	 */
	public Content convertTo(String dest_type) throws Exception {
		String srcType = this.getType().trim();
		String destType = dest_type.trim();
		Content destContent = null;
		Convertor convert = null;
		if (srcType.equals(Content.Type_Xml) && destType.equals(Content.Type_Jason)) {
			convert = new XML2Jason();
		} else if (srcType.equals(Content.Type_Jason) && destType.equals(Content.Type_Xml)) {
			convert = new Jason2XML();
		}
		if (convert == null) {
			throw new Exception("no converter from " + srcType + " to " + destType);
		}
		// The converter builds the result from this object.
		destContent = convert.convert(this);
		return destContent;
	}

	/**
	 * Serialises the body using settings from the given Config.
	 */
	public abstract byte[] getBytes(Config conf) throws Exception;

}
