/*
 * Decodes or encodes the package head as the ordered children of PackageHead/HFields, each treated
 * as a head field that starts where the previous one ended. Both directions return the total head
 * length or the first negative field code. A format file without HFields gives a zero-length head,
 * so the body starts at the same offset.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class UDFPackageHead {
	private byte[] data;
	private int length;
	//私有格式定义
	HashMap<String,UDFPackageField> fields=new HashMap<String,UDFPackageField>();
	@SuppressWarnings("unchecked")	
	public int decode(Config cfg, byte[] bPackData, int offset,String cfgFile,Element xmlCfg,UDFPackageBase base,UDFPackageUnpackData unpackData){
		length=0;
		data=null;
		int iRet=0;
		int iLen=0;
		Element elmtHFields=UDFPackage.findXMLPath(xmlCfg, "PackageHead/HFields");
		if(elmtHFields == null)return 0;//没有头，返回长度为0
		//遍历HField
		List<Element> elements = elmtHFields.elements();
		for(Element elmtHField : elements){
			UDFPackageField field = new UDFPackageField(UDFPackageField.FLD_TYPE_HEAD, cfgFile, elmtHField,base);
			iRet = field.decode(cfg,bPackData,offset,unpackData);
			if(iRet<0){
				LogCvt.error("打包字段失败!");
				return iRet;
			}
			// The offset passed to the next field moves past this one, e.g. fields of 4 and 6
			// bytes from offset 0 start at 0 and 4 and total 10.
			offset+=iRet;
			iLen += iRet;
		}
		return iLen;
	}
	@SuppressWarnings("unchecked")
	public int encode(Config cfg, byte[] bPackData, int offset,Element xmlData, String cfgFile, Element xmlCfg, UDFPackageBase base) {
		int iRet=0;
		int iLen=0;
		Element elmtHFields=UDFPackage.findXMLPath(xmlCfg, "PackageHead/HFields");
		if (elmtHFields == null)return 0;//没有头，返回长度为0
		//遍历HField
		List<Element> elements = elmtHFields.elements();
		for(Element elmtHField : elements){
			UDFPackageField field = new UDFPackageField(UDFPackageField.FLD_TYPE_HEAD, cfgFile, elmtHField,base);
			iRet = field.encode(cfg,bPackData,offset,xmlData,null);
			if(iRet<0){
				LogCvt.error("打包字段失败!");
				return iRet;
			}
			offset+=iRet;
			iLen += iRet;
		}
		return iLen;
	}
	public byte[] getData() {
		return data;
	}
	public int getLength() {
		return length;
	}

	
}
