/*
 * Loads converter and codec classes by name through reflection, creates each one with its
 * no-argument constructor and calls a named public method on the new instance. convert2 returns
 * the created Convertor after passing a Content to the named one-argument method.
 * convert2ContentCodec and convert2ContentEncodec instead return the result of a decode-style
 * method taking (byte[], Config) or an encode-style method taking (Content, Config). Each helper
 * catches any Exception, logs or prints it, and returns whatever it had built so far, so callers
 * get null rather than an exception. main chains these helpers to decode a fixed-length message,
 * turn it into XML and encode it back, then does the same with an XML string.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.lang.reflect.Method;

/**
 * 反射类
 */
public class ConvertReflect{	
	/**
	 * The named method must be public and take exactly one Content parameter. The lookup happens
	 * before the instanceof test, so a missing method is logged even when paraValue is not a
	 * Content. Once instantiation has succeeded, the instance is returned whether or not the call
	 * worked. If loading or casting the class fails, null is returned.
	 */
	public static Convertor convert2(String cls,String fieldSetter,Object paraValue){
		Class<?>clazz=null;
		Convertor base = null;
		try {
			clazz=Class.forName(cls);
			base=(Convertor) clazz.newInstance();
			Class[] parsTypes={Content.class};
			Method method=clazz.getMethod(fieldSetter,parsTypes);
			
			if(paraValue instanceof Content){
				Content new_value=(Content)paraValue;
				Object[]paraValues={new_value};
				method.invoke(base,paraValues);
			}
		} catch (Exception e) {
			LogCvt.error(e.getMessage(), e);
		}
		
		return base;
	}
	
	/**
	 * paraValues must match (byte[], Config) in that order, as main builds it with {bytes, new
	 * Config()}. The invoke result is cast to ParseResult without a check, and any failure yields
	 * null, so callers must test the result before reading its content.
	 */
	public static ParseResult<? extends Content> convert2ContentCodec(String cls,String fieldSetter,Object[]paraValues){
		Class<?>clazz=null;
		ContentCodec base = null;
		ParseResult<? extends Content> result=null;
		try {
			clazz=Class.forName(cls);
			base=(ContentCodec) clazz.newInstance();
			Class[] parsTypes={byte[].class,Config.class};
			Method method=clazz.getMethod(fieldSetter,parsTypes);
			result=(ParseResult<? extends Content>)method.invoke(base,paraValues);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The encode counterpart looks up a method taking (Content, Config) and casts its result to
	 * byte[]. It returns null on any failure.
	 */
	public static byte[] convert2ContentEncodec(String cls,String fieldSetter,Object[]paraValues){
		Class<?>clazz=null;
		ContentCodec base = null;
		byte[] result=null;
		try {
			clazz=Class.forName(cls);
			base=(ContentCodec) clazz.newInstance();
			Class[] parsTypes={Content.class,Config.class};
			Method method=clazz.getMethod(fieldSetter,parsTypes);
			result=(byte[])method.invoke(base,paraValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	

	public static void main(String[] args)throws Exception {
		String inStr = "{1:0000193S53152011011219021530105888018" +
		" 0218  0000000001000011111111111111111111}"+
		"{2::0300:111111:0250:NAME010461:0400:"+
		"000000000500:0630:16610461:0860:88018}"+
		"{C:0123456789ABCDEF0123456789ABCDEF}";
		
		// getBytes uses the platform default charset, and the array order follows the (byte[],
		// Config) signature looked up by the helper.
		Object[]obj={inStr.getBytes(),new Config()};
		ParseResult<? extends Content> result=convert2ContentCodec("com.solvetec.gcl.content.cflf.ContentFlfCodec","decode",obj);
		Content flf = result.content;
		
		/* 解码 */
		Convertor conv = convert2("com.solvetec.gcl.content.converter.FLF2XML","convert",flf);
		Content content =  conv.convert(flf);
		LogCvt.info("a>>>>>>>>>>>" +((ContentXml)content).getRoot().asXML());
		
		/* 编码 */
		obj =new Object[]{new XML2FLF().convert(content),new Config()};
		byte[] buf = convert2ContentEncodec("com.solvetec.gcl.content.cflf.ContentFlfCodec","encode",obj);
		LogCvt.info("解码输出:" +new String(buf));
		
		String xml_str ="<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<testfroad><JYM>880100</JYM>" +
				"<SIDE>recv</SIDE>" +
				"<UserName>张三</UserName>" +
				"<PassWord>testpwd</PassWord>" +
				"<MBNum>13412341234</MBNum>" +
				"<MBSNum>11112222</MBSNum>" +
				"<Account>62228590101000000181219</Account>" +
				"<MBNum>13412341234</MBNum>" +
				"<tranparam><param1>交易参数1</param1>" +
				"<param2>交易参数2</param2></tranparam>" +
				"<infos><info>第1笔交易流水</info>" +
				"<info>第2笔交易流水</info>" +
				"<info>第3笔交易流水</info></infos>" +
				"<sys>系统信息<date>1111-11-11</date>" +
				"<time>22:22:22</time></sys></testfroad>";
		
		Object[]xml_obj={xml_str.getBytes(),new Config()};
		// result is reused here, so the fixed-length decode result is no longer reachable through
		// it.
		result = convert2ContentCodec("com.solvetec.gcl.content.cxml.ContentXmlCodec","decode",xml_obj);
		Content cx = result.content;
	
		conv =  convert2("com.solvetec.gcl.content.converter.XML2XML","convert",cx);
		LogCvt.info("b>>>>>>>>>>>" +((ContentXml)conv.convert(cx)).getRoot().asXML());
		
		// The decoded XML content, not the XML2XML output logged above, is what gets encoded here.
		xml_obj = new Object[]{result.content,new Config()};
		buf = convert2ContentEncodec("com.solvetec.gcl.content.cxml.ContentXmlCodec","encode",xml_obj);
		LogCvt.info("c>>>>>>>>>>>" + new String(buf));
	}
}
