/*
 * Parses a byte array into a dom4j document with SAXReader and wraps its root element in a new
 * ContentXml. The bytes are read as text in the cfg "charset", or the default charset if none is
 * set. Encoding is handed back to ContentXml.encode, and one shared instance is exposed through
 * getInstance.
 */
package com.solvetec.gcl.content.cxml;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 *  名称：ContentXmlCodec.java
 *	描述：xml
 *  类型：JAVA
 */
public class ContentXmlCodec extends ContentCodec{
	static ContentXmlCodec inst=new ContentXmlCodec();
	
	public static ContentXmlCodec getInstance() {
		return inst;
	}
	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg)
			throws Exception {
    	ParseResult<ContentXml> result = new ParseResult<ContentXml>();
		result.content = new ContentXml();
		// The whole buffer is always reported as consumed, so the input must hold exactly one XML
		// document.
		result.nConsume = inBytes.length;
		
		InputStream in = new ByteArrayInputStream(inBytes);//把xml文件放入缓存流
		// cfg is dereferenced here, so a null cfg throws NullPointerException.
		InputStreamReader strInStream=new InputStreamReader(in,cfg.gets("charset", DEFAULT_CHARSET));//读取缓存流
		SAXReader saxReader=new SAXReader();//创建一个SAXReader对象
		saxReader.setValidation(false);//不要验证DTD
		// 不解析外部实体
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document srcdoc=saxReader.read(strInStream);//获取document对象，如果文档无节点，则会抛出Exception提前结束
		Element root=srcdoc.getRootElement();//得到根节点
		
		result.content.setRoot(root);
		return result;
	}

	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		
		// A content that is not a ContentXml throws ClassCastException at this cast.
		return ((ContentXml)content).encode(cfg);
	}

}
