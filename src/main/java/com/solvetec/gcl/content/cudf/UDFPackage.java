/*
 * Drives the decoding and encoding of one UDF package from an XML format file under the WORKDIR
 * directory. Each call loads the file, fills UDFPackageBase from its PackageBase element, then
 * runs the head fields and then the body fields. The shared base and its parser carry the package
 * bytes, the unpack map and the XML data between these steps. Decoded values collect in
 * unpackData, which the getUnpack methods expose after unpack.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UDFPackage {

	private UDFPackageBase base = new UDFPackageBase();
	private UDFPackageHead head = new UDFPackageHead();
	private UDFPackageBody body = new UDFPackageBody();
	Element xmlCfg;
	private UDFPackageUnpackData unpackData = new UDFPackageUnpackData();

	public UDFPackage() {
		super();
	}

	/**
	 * @Title: findXMLPath
	 * @Description: 根据xml路径查找元素
	 * @param @param elmtCurr 当前元素
	 * @param @param xmlPath xml路径
	 * @param @return
	 * @return Element
	 * @throws
	 */
	public static Element findXMLPath(Element elmtCurr, String xmlPath) {
		Element elmtFind = elmtCurr;
		// Each path segment moves to the first child with that exact name, e.g.
		// PackageHead/HFields goes two levels down; any missing segment gives null.
		for (String path : xmlPath.split("/")) {
			boolean bFind=false;
			for(Iterator<?> itrFind = elmtFind.elementIterator();itrFind.hasNext();){	
				Element elmtTemp = (Element) itrFind.next();
				if(elmtTemp.getName().equals(path)){
					elmtFind = elmtTemp;
					bFind=true;
					break;
				}
			}
			if(bFind==false)
				return null;
		}
		return elmtFind;
	}

	/**
	 * @param cfgFile
	 * @Title: load
	 * @Description: 加载报文格式配置文件
	 * @param @return
	 * @return Element
	 * @throws
	 */
	public Element load(String cfgFile) {
		String cfgDir = System.getProperty("WORKDIR");
		// The path is a plain concatenation with no separator, so cfgFile is expected to begin
		// with one, e.g. /config/msgsec/...
		String fname = cfgDir + cfgFile;
		try {
			File f = new File(fname);

			if (!f.exists()) {
				LogCvt.error("配置文件[" + fname + "]不存在!");
				// A missing file and an XML parse error both end in null, which unpack turns into
				// -1 and pack into a null result.
				return null;
			}

			SAXReader reader = new SAXReader();
			Document doc = reader.read(f);
			return doc.getRootElement();
		} catch (DocumentException e) {
			LogCvt.error("解析配置文件[" + fname + "]失败!", e);
			return null;
		}
	}

	/**
	 * @Title: unpack
	 * @Description: 解包
	 * @param @param bPackData
	 * @param @param offset
	 * @param @return
	 * @return int 解包成功后返回解包字节数 失败返回错误码（<0）
	 *         负1解包失败未加载到配置文件,负2未加载到基础信息，其余为报文头或报文体解包返回的错误码
	 * @throws
	 */
	public int unpack(Config cfg, byte[] bPackData, int offset, String cfgFile, String pkgID, boolean packHead) {
		xmlCfg = load(cfgFile);
		if (xmlCfg == null) {
			LogCvt.error("解包失败，无法加载报文配置文件!");
			return -1;
		}
		if (base.load(xmlCfg) == false) {
			LogCvt.error("解包失败，无法加载报文基础信息!");
			return -2;
		}
		byte[] bPackage = bPackData;
		// 提取报文逻辑数据区
		if (offset > 0) {
			bPackage = new byte[bPackData.length - offset];
			System.arraycopy(bPackData, offset, bPackage, 0, bPackage.length);
		}
		// 初始化参数
		base.parser().setPackage(bPackage);
		base.parser().setMapData(unpackData.getMapData());
		int iHeadLen = 0;
		if (packHead) {
			// 解包头
			iHeadLen = head.decode(cfg, bPackData, offset, cfgFile, xmlCfg, base, unpackData);
			if (iHeadLen < 0) {
				LogCvt.error("解包失败，无法解析报文头!" + iHeadLen);
				return iHeadLen;
			}
			offset += iHeadLen;
			// When the head alone uses all the bytes, no body is decoded and the head length is
			// the result.
			if (bPackData.length == offset)
				return iHeadLen;
		}

		// 解包体
		base.parser().setMapData(unpackData.getMapData());
		int iBodyLen = body.decode(cfg, bPackData, offset, cfgFile, xmlCfg, base, head, unpackData, pkgID);
		if (iBodyLen < 0) {
			LogCvt.error("解包失败，无法解析报文体!" + iBodyLen);
			return iBodyLen;
		}

		offset += iBodyLen;
		// The sum counts bytes from the starting offset, which ContentUdf compares with the whole
		// input length.
		return iHeadLen + iBodyLen;
	}

	public HashMap<String, Object> getUnpackMap() {
		return unpackData.getMapData();
	}

	public String getUnpackXml() {
		return unpackData.getXmlData();
	}

	public String getUnpackXmlWithRoot() {
		return unpackData.getXmlDataWithRoot();
	}

	/**
	 * @Title: pack
	 * @Description: 组包
	 * @param @return
	 * @return byte[]
	 * @throws
	 */
	public byte[] pack(Config cfg, Element xmlData, String cfgFile, String pkgID, boolean packHead) {
		xmlCfg = load(cfgFile);
		if (xmlCfg == null) {
			LogCvt.error("解包失败，无法加载报文配置文件[" + cfgFile + "]!");
			return null;
		}
		if (base.load(xmlCfg) == false) {
			LogCvt.error("解包失败，无法加载报文基础信息!");
			return null;
		}

		base.parser().setXmlData(xmlData);
		// 初始化组录字节数组
		int iMaxSize = Integer.parseInt(base.get("MaxPkgSize", "8096"));
		byte[] bPackData = new byte[iMaxSize];
		int offset = 0;
		int iHeadLen = 0;
		if (packHead) {
			// 组包头
			iHeadLen = head.encode(cfg, bPackData, offset, xmlData, cfgFile, xmlCfg, base);
			if (iHeadLen < 0) {
				LogCvt.error("打包失败，无法打包报文头!");
				return null;
			}

			offset += iHeadLen;
		}

		// 组包体
		int iBodyLen = body.encode(cfg, bPackData, offset, xmlData, cfgFile, xmlCfg, base, head, pkgID);
		if (iBodyLen < 0) {
			LogCvt.error("打包失败，无法打包报文体!");
			return null;
		}

		offset += iBodyLen;
		// 重新打包报文中关于报文长度相关字段
		if (base.setRepackField(cfg, bPackData, iHeadLen, iBodyLen) == false) {
			LogCvt.error("打包失败，无法报文长度相关字段!");
			return null;
		}
		byte[] bRet = new byte[offset];
		System.arraycopy(bPackData, 0, bRet, 0, offset);

		return bRet;
	}

}
