/*
 * Reads GCL configuration XML and registers the services it lists with a hub. xmlFile2String
 * parses a file with external entities disabled and writes it back out as text.
 * loadConfigXmlFromString decodes that text, reads the common thread setting and, for each service
 * element, builds a Config and adds an instance created from the class name. loadGCL and loadGCLs
 * chain these steps for one or several files and then call start() once, while unLoadGCL stops the
 * shared hub. The load entry points log errors instead of throwing them.
 */
package com.solvetec.gcl.GCLLocal;

import com.solvetec.gcl.AbstractGCL;
import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.util.SystemErrInterceptor;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Node;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * 消息驱动框架 <br>
 * GCL加载工具类<br>
 * 主要完成GCL的配置文件加载
 */
public class GCLLoder {

	/*
	 * 加载GCL配置文件 ,
	 * 
	 * @param: 要加载的配置文件 
	 * GCL要加载的对象类型 
	 * @throws: Exception
	 */
	public static void loadConfigXmlFromString(AbstractGCL gcl, String tmpXml, String charset)
			throws Exception {

		SystemErrInterceptor.initInstance();

		// The bytes use the given charset, which reaches the decoder through cfg1; a null charset
		// uses the platform default encoding on both sides.
		ByteBuffer bb_in = ByteBuffer.wrap(charset == null ? tmpXml.getBytes() : tmpXml.getBytes(charset));
		Config cfg1 = new Config();
		if(charset!=null)
			cfg1.set("charset", charset);
		ContentXml c = (ContentXml) ContentDecoder.decode("my/xml", bb_in, cfg1);
		// Used when no /gcl/common element exists; if there are several, the last one's value
		// wins.
		String threads = "100";
		
		List<Node> common = c.getRoot().selectNodes("/gcl/common");
		for (Node cm : common) {
			threads = cm.selectSingleNode("localServiceThread").getText();
		}

		List<Node> services = c.getRoot().selectNodes("/gcl/service");
		for (Node service : services) {

			// name, class and type must all be present, because a missing child makes dom4j's
			// selectSingleNode return null and getText then throws outside the try, which ends the
			// whole load.
			String name = service.selectSingleNode("name").getText();
			String cls = service.selectSingleNode("class").getText();
			String type = service.selectSingleNode("type").getText();

			Config cfg = new Config();

			// Plain parameters are stored as text, while the paraxml entries below keep their
			// value as a dom4j Node so the service can read nested XML.
			for (Node para : service.selectNodes("config/para")) {
				String n = para.selectSingleNode("name").getText();
				String v = para.selectSingleNode("value").getText();
				cfg.set(n, v);
			}

			for (Node para : service.selectNodes("config/paraxml")) {
				String n = para.selectSingleNode("name").getText();
				Node node = para.selectSingleNode("value");

				cfg.set(n, node);
			}
			
			// 各服务器根据noRunAuto参数判断是否加载定时器
			if(cls.equals("com.solvetec.gcl.timetask.TimeTaskServlet")
					|| cls.equals("com.solvetec.gcl.timetask.QuartzTaskServlet")){
				String noRunAuto = System.getProperty("noRunAuto");
				if("noRunAuto".equals(noRunAuto)){
					LogCvt.info("本机不加载自动跑批业务..");
					continue;
				}
			}
			// A failure while creating or adding this one service is logged, and the loop goes on
			// with the next entry.
			try {
				// Every service's config gets the common thread count, and GCLServiceLocal.init
				// reads it as its core pool size.
				cfg.set("localServiceThread", threads);
				// type is matched ignoring case: service means the class itself extends GCLService
				// and is built with its no-arg constructor, while servlet means a GCLServlet class
				// wrapped in a GCLServiceLocal, which creates the servlet later in its own init.
				if ("service".equalsIgnoreCase(type)) {
					LogCvt.info("初始化服务 " + " 添加服务到GCL" + "  Type" + type
							+ " Service Name:" + cls);
					GCLService gclService = (GCLService) Class.forName(cls)
							.newInstance();
					gcl.addService(name, gclService, cfg);
				} else if ("servlet".equalsIgnoreCase(type)) {
					LogCvt.info("初始化服务 " + " 添加服务到GCL" + "  Type" + type
							+ " Service Name:" + cls);

					gcl.addService(name,
							new GCLServiceLocal(
									(Class<? extends GCLServlet>) Class
											.forName(cls)), cfg);
				} else {
					LogCvt.info("初始化服务 " + " .Service type: " + type
							+ " Service Name:" + cls + " 没有匹配的类型.");
				}
			} catch (ClassNotFoundException e) {
				LogCvt.error("初始化异常1", e);
			} catch (InstantiationException e) {
				LogCvt.error("初始化异常2", e);
			} catch (IllegalAccessException e) {
				LogCvt.error("初始化异常3", e);
			} catch (Throwable ex) {
				LogCvt.error(ex.getMessage(), ex);
			}
		}
	}

	/*
	 * 将XML配置文件转换为字符串,
	 * @param: 配置文件 
	 * @return: 返回字符串结 
	 * @throws: 解析过程中发错错误处理异常
	 */
	public static String xmlFile2String(String str) throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new FileInputStream(new File(str)));
			StringWriter sw = new StringWriter();
			
			// The default transformer copies the parsed DOM unchanged into the StringWriter as
			// text.
			Transformer serializer =  TransformerFactory.newInstance().newTransformer();
			serializer.transform(new DOMSource(doc), 
			              new StreamResult(sw));
			
			return sw.toString();
		} catch (SAXException e) {
			LogCvt.error("XML配置文件解析成String异常1", e);
		} catch (IOException e) {
			LogCvt.error("XML配置文件解析成String异常2", e);
		} catch (ParserConfigurationException e) {
			LogCvt.error("XML配置文件解析成String异常3", e);
		} catch (TransformerConfigurationException e) {
			LogCvt.error("XML配置文件解析成String异常4", e);
		} catch (TransformerFactoryConfigurationError e) {
			LogCvt.error("XML配置文件解析成String异常5", e);
		} catch (TransformerException e) {
			LogCvt.error("XML配置文件解析成String异常6", e);
		}catch (Throwable ex) {
			LogCvt.error(ex.getMessage(), ex);
		}
		// Reached only after a logged failure. The caller then passes null to
		// loadConfigXmlFromString, where tmpXml.getBytes throws, and the load entry point logs
		// that error.
		return null;
	}

	/*
	 * 加载GCL 
	 * 
	 * @param: 要加载的配置文件 
	 */
	public static void loadGCL(String xmlfile) {
		try {
			GCL gcl = GCL.getSC();

			// start() comes only after registration, because it launches init for every service in
			// the map at that moment.
			loadConfigXmlFromString(gcl, xmlFile2String(xmlfile), null);

			gcl.start();
		} catch (Throwable ex) {
			LogCvt.error(ex.getMessage(), ex);
		}
	}
	
	/*
	 * 加载GCL 
	 * @param xmlfile 文件路径
	 * @param charset 配置文件编码
	 */
	public static void loadGCL(String xmlfile,String charset) {
		try {
			GCL gcl = GCL.getSC();

			loadConfigXmlFromString(gcl, xmlFile2String(xmlfile), charset);

			gcl.start();
		} catch (Throwable ex) {
			LogCvt.error(ex.getMessage(), ex);
		}
	}

	/*
	 * 加载多个GCL
	 * 
	 * @param: 配置文件的路径 
	 * 配置文件列表
	 */
	public static void loadGCLs(String moduleFileDir, String[] files) {
		// Passes a null charset, so the platform default encoding is used.
		loadGCLs(moduleFileDir,files,null);
		
	}
	
	public static void loadGCLs(String moduleFileDir, String[] files,String charset) {
		try {
			GCL gcl = GCL.getSC();
			for (String f : files) {
				// Joins each name to the directory with the platform separator; for example, conf
				// and gcl.xml give conf/gcl.xml on Unix.
				String filePath = moduleFileDir + File.separatorChar + f;
				LogCvt.info("Loading the File Path:" + filePath);
				loadConfigXmlFromString(gcl, xmlFile2String(filePath),charset);
			}
			// Services from all files share the one hub and start together. A failure in any file
			// skips the remaining files and start(), because the whole loop sits inside one try.
			gcl.start();
		} catch (Throwable ex) {
			LogCvt.error(ex.getMessage(), ex);
		}
	}

	public static void unLoadGCL() {
		try {
			GCL gcl = GCL.getSC();
			// Stops each registered service in turn, and the services stay in the map.
			gcl.stop();
		} catch (Exception ex) {
			LogCvt.error("GCL加载异常", ex);
		}
	}

}
