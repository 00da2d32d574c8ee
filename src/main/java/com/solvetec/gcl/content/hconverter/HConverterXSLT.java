package com.solvetec.gcl.content.hconverter;

import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingDeque;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingDeque;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 *  名称：HConverterXSLT.java
 *	描述：xslt转换器，用来处理 Xml docment
 *	类型：JAVA
 */
public class HConverterXSLT implements HConverter {
	static HConverterXSLT inst = new HConverterXSLT();
	static final int MAX_THREAD=8;
	public static HConverterXSLT getInstance() throws Exception {
		return inst;
	};
	
	/**
	 * One pool of transformers per stylesheet path, built on first use of that path. Callers on
	 * several threads share it; a pool is built under its lock, so each path gets one pool.
	 */
	static ConcurrentHashMap<String, BlockingDeque> xsltMap=new ConcurrentHashMap<String, BlockingDeque>();
	
	public ContentXml convert_outside2inside(ContentXml src_content_xml,Config cfg)throws Exception
	{//外->里，方法实现
		ContentXml dest_content_xml=new ContentXml();
		dest_content_xml.setRoot(xsltConvert(src_content_xml,cfg));
		return dest_content_xml;
	}	
	
	public ContentXml convert_inside2outside(ContentXml src_content_xml,Config cfg)throws Exception
	{//里->外，方法实现
		ContentXml dest_content_xml=new ContentXml();
		dest_content_xml.setRoot(xsltConvert(src_content_xml,cfg));
		return dest_content_xml;
	}	
		
	/**
	 * xslt 编解码
	 * @param contentXml
	 * @param cfg
	 * @return
	 * @throws Exception
	 */
	private Element xsltConvert(ContentXml contentXml,Config cfg)throws Exception{
		
		// root.asXML() writes no declaration, so the parser reads these bytes as UTF-8 by default,
		// which matches the encoding used here.
		byte bytes[] =  contentXml.getRoot().asXML().trim().getBytes("utf-8");
		InputStream in  =  new ByteArrayInputStream(bytes);
		OutputStream os = new ByteArrayOutputStream();
		
		/* 加载xsl文件，每个文件缓存一组transformer */
		String xsltFileName = cfg.gets("XSL_FILE_PATH","config/default_froadmb.xsl");
		Transformer transformer = null;

		// A pool is built only once per path, so later edits to the file, or a different cfg
		// charset, are not picked up until destory is called.
		synchronized(xsltMap){
			if(xsltMap.get(xsltFileName)==null ){
				BlockingDeque pool = new LinkedBlockingDeque();
				// MAX_THREAD transformers per stylesheet means at most eight transforms run at once;
				// further callers block in take.
				for(int i=0;i<MAX_THREAD;i++){
					TransformerFactory tFactory = TransformerFactory.newInstance();
					transformer = tFactory.newTransformer(new StreamSource( new File(xsltFileName)));
					transformer.setOutputProperty(OutputKeys.ENCODING,cfg.gets("charset", "gb2312"));
					pool.add(transformer);
				}
				xsltMap.put(xsltFileName, pool);
			}
		}
		
		BlockingDeque pool = xsltMap.get(xsltFileName);
		
		// The finally block returns the transformer even when transform throws; otherwise the pool
		// would shrink and callers would block for good.
		transformer = (Transformer)pool.take();
		try{
			transformer.transform(new StreamSource(in), new StreamResult(os));
		}finally{
			pool.put(transformer);
		}
		
		SAXReader saxReader = new SAXReader();
		// The transformer's output encoding was fixed when the pool was built, and the reader
		// decodes the output bytes with the cfg charset (default gbk), so these must agree.
		byte[] newB  = ((ByteArrayOutputStream) os).toByteArray();
		InputStream newin  =  new ByteArrayInputStream(newB);
		InputStreamReader strInStream=new InputStreamReader(newin, cfg.gets("charset", "gbk"));
		saxReader.setValidation(false);
		Document srcdoc = saxReader.read(strInStream);
		
		Element root = srcdoc.getRootElement();
		return root;
		
	}
	
	/**
	 * After clearing, the next xsltConvert rebuilds the pool from the file.
	 */
	public void destory(){
		xsltMap.clear();
	}

}
