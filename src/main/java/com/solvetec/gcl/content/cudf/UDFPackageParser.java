/*
 * Reads named fields from either an XML element or a map, slices a raw byte package into hex, text
 * and numbers, and evaluates UDF expressions through BasicUdfParser. setXmlData and setMapData
 * pick the field source, and the later call wins. getVal and its typed wrappers read from that
 * source and return "" for anything absent. parse puts this object into the evaluation context
 * under "UDF", so an expression can call back into these getters against the same state.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.platform.Config;

import java.util.HashMap;

import org.dom4j.Element;

public class UDFPackageParser {
	private Element xmlData = null;
	private HashMap<String,Object> mapData = null;
	/**
	 * Starts true, so before any setter runs getVal takes the XML branch and, with xmlData null,
	 * returns "".
	 */
	private boolean isXmlData = true;
	private byte[] pkgData = null;
	public void setXmlData(Element xmlData) {
		this.xmlData = xmlData;
		this.isXmlData = true;
	}
	public void setMapData(HashMap<String,Object> mapData) {
		this.mapData = mapData;
		this.isXmlData = false;
	}

	public void setPackage(byte[] pkgData) {
		this.pkgData = pkgData;
	}

	public String byteToHexStr(byte[] buf,int start,int len)
	{
		// A range running past the buffer yields "" rather than an exception; e.g. start 2 and len
		// 3 on a 4-byte buffer gives "".
		if(buf==null||buf.length==0||len<=0 ||buf.length<start + len)	return "";
		else
		{
			char[] hex="0123456789ABCDEF".toCharArray();
			StringBuffer sb=new StringBuffer(len*2);
			for(int i=0;i<len;i++)
			{
				// Masking after the shift drops sign extension: byte 0xA5 is -91, the shifted int
				// is negative but its low nibble is 10, so the pair written is "A5".
				sb.append(hex[(buf[start+i]>>4)&0x0f]).append(hex[buf[start+i]&0x0f]);
			}
			return sb.toString();
		}
	}
	public String byteToHexStr(byte []buf,int start)
	{
		return byteToHexStr(buf,start, buf.length-start);
	}
	public String byteToHexStr(byte []buf)
	{
		return byteToHexStr(buf,0, buf.length);
	}
	public int getPkgLen()
	{
		if( pkgData==null)
			return 0;
		return pkgData.length;
	}
	private byte[] getPkg(int start,int len)
	{
		// Unlike getPkgHex, a range outside pkgData makes System.arraycopy throw
		// IndexOutOfBoundsException.
		byte []bRet = new byte[len];
		System.arraycopy(pkgData, start, bRet, 0, len);
		return bRet;
	}
	public String getPkgHex(int start,int len)
	{
		return byteToHexStr( pkgData, start, len);
	}
	public String getPkgStr(int start,int len)
	{
		byte[] data = getPkg(start,len);
		// Bytes are decoded with the platform default charset.
		return new String(data);
	}
	public int getPkgInt(int start,int len)
	{
		// Integer.parseInt does not trim, so a field padded with spaces such as " 12" throws
		// NumberFormatException.
		return Integer.parseInt( getPkgStr(start,len),10);
	}
	public double getPkgDouble(int start,int len)
	{
		return Double.parseDouble( getPkgStr(start,len));
	}

	/**
	 * 获取指定字段内容
	 * @param name 字段名称
	 * @return  字段值
	 */
	public Object getVal(String name)
	{
		if( this.isXmlData)
		{
			if( xmlData == null)
				return "";
			Element data = UDFPackage.findXMLPath(xmlData, name);
			if( data == null)
				return "";
			return data.getText();
		}else
		{
			if( mapData == null)
				return "";
			if( mapData.containsKey(name))
				return mapData.get(name);
			else
				return "";
		}
	}
	/**
	 * 获取指定字段内容,返回字符串类型。
	 * @param name 字段名称
	 * @return 字段值
	 */
	public String getValStr(String name)
	{
		return getVal(name).toString();
	}
	/**
	 * 获取指定字段内容,返回整数类型。
	 * @param name 字段名称
	 * @return  字段值
	 */
	public int getValInt(String name)
	{
		int iRet =0;
		try {
			String data = getValStr(name);
			// A missing field comes back as "", which parseInt rejects, so absent and non-numeric
			// values both give 0.
			iRet = Integer.parseInt(data);
		} catch (Exception e) {
			iRet  =0;
		}
		return iRet;
	}
	/**
	 * 获取指定字段内容,返回浮点类型
	 * @param name 字段名称
	 * @return 字段值
	 */
	public double getValDouble(String name)
	{
		double dRet = 0;
		try {
			String data = getValStr(name);
			dRet = Double.parseDouble(data);
		} catch (Exception e) {
			dRet = 0;
		}
		return dRet;
	}
	/**
	 * 将通道中UDF内容取出,解析通道表达式。
	 * @param cfg 配置信息
	 * @param expr UDF表达式
	 * @return 解析后的值
	 */
	public String parse( Config cfg,String expr )
	{
		if( expr ==  null || "".equals(expr))
			return "";
		//正则检测是否是数字
		if( expr.matches("-?\\d+\\.?\\d*") ){
			// Values such as "-12.5", "7" and "3." match and are returned unchanged without
			// evaluation.
			return expr;
		}else if( expr.matches("_?\\w+") ) {			//正则表达式检测是否用下划线开头而且只包含数字字母和下划线。
			// A plain identifier such as "_amt" or "amt" is returned as its own text; it is not
			// looked up with getVal.
			return expr;
		}
		HashMap<String,Object> context = new HashMap<String,Object>();
		context.put("UDF", this);
		// With this parser under "UDF", expression code can reach getVal, getPkgHex and the other
		// getters of the same instance.
		Object oRet = evaluate(cfg, expr,context);
		return oRet.toString();
	}
	/**
	 * 解析通道UDF表达式,返回整数结果。
	 * @param cfg 配置信息
	 * @param expr UDF表达式
	 * @return 返回整数值
	 */
	public int parseInt( Config cfg,String expr)
	{
		String sRet = parse(cfg, expr);
		if( sRet ==null || "".equals(sRet))
			return 0;
		// Only an empty result maps to 0; a decimal result such as "2.5" reaches Integer.parseInt
		// and throws NumberFormatException.
		return Integer.parseInt(sRet);
	}
	/**
	 * 解析通道的UDF表达式,返回浮点类型值。
	 * @param cfg 配置信息
	 * @param expr UDF表达式值
	 * @return 返回浮点类型结果
	 */
	public double parseDouble( Config cfg,String expr )
	{
		String sRet = parse(cfg, expr);
		if( sRet ==null || "".equals(sRet))
			return 0.0;
		return Double.parseDouble(sRet);
	}
	/**
	 * 解析通道的UDF表达式,返回布尔值类型
	 * @param cfg 配置信息
	 * @param expr UDF表达式
	 * @return 返回计算后结果
	 */
	public boolean parseBoolean( Config cfg,String expr )
	{
		String sRet = parse(cfg, expr);
		if( sRet ==null || "".equals(sRet))
			return false;
		// Any text other than "true" in any letter case, including "1" or "yes", gives false.
		return sRet.equalsIgnoreCase("TRUE");
	}
	/**
	 * 从Map中解析UDF表达式。
	 * @param cfg 配置信息
	 * @param expr UDF表达式
	 * @param mapData 	解析时需要的数据
	 * @return 解析计算结果
	 */
	public String parse( Config cfg,String expr, HashMap<String,Object> mapData)
	{
		if( expr ==  null || "".equals(expr))
			return "";
		// Unlike the two-argument parse, there is no literal shortcut and no "UDF" entry is added;
		// the caller's map is the whole context.
		Object oRet = evaluate(cfg, expr,mapData);
		return oRet.toString();
	}

	/**
	 * 解析UDF表达式。
	 */
	private Object evaluate( Config cfg,String expr,HashMap<String,Object> mapContext)
	{
		try
		{
			// The parser is requested from BasicUdfParser with cfg on every evaluation.
			BasicUdfParser parser = BasicUdfParser.getUDFPackageParserInstance(cfg);
			return parser.evaluate(expr,mapContext);
		} catch (Throwable e) {
			// Every Throwable, checked exceptions and Errors alike, leaves as an unchecked
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}
}
