/*
 * Selects which body layout in the format file's PackageBodys applies to a package, then decodes
 * or encodes its BFields one after another, each advancing the offset by the bytes it used.
 * Decoding matches a given package ID or, when none is given, evaluates each PkgIDExpr through the
 * base parser. Encoding takes the ID from the data or falls back to DEFAULT. Both return the total
 * body length, or -2 for missing PackageBodys, -3 for no matching body, or a field's negative
 * code.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.util.Iterator;

import org.dom4j.Element;

public class UDFPackageBody {
	private byte[] data;
	private int length;
	
	
	 
	@SuppressWarnings("unchecked")
	public int decode(Config cfg,byte[] bPackData, int offset,String cfgFile,Element xmlCfg,UDFPackageBase base,UDFPackageHead head,UDFPackageUnpackData unpackData,String pkgID){
		int iRet=0;
		int iLen=0;
		// 先比对报文最外层的PkgID，找到匹配的，再逐个扫描bfield标签
		Element elmtPackageBodys = UDFPackage.findXMLPath(xmlCfg, "PackageBodys");
		if (elmtPackageBodys == null) {
			LogCvt.error("解包体失败，PkgID="+pkgID+"未配置");
			return -2;
		}
		boolean bFind = false;
		String elmtPkgID="";
		Element elmtPackageBody = null;
		// The outer loop stops once a match is found, leaving elmtPackageBody on the matching
		// body.
		for (Iterator<Element> itrPackageBodys = elmtPackageBodys.elementIterator(); itrPackageBodys.hasNext()&&!bFind;) {
			 elmtPackageBody = itrPackageBodys.next();
			for (Iterator<Element> itrPackageBody = elmtPackageBody.elementIterator(); itrPackageBody.hasNext();) {
				Element element = itrPackageBody.next();
				if (element.getName().equals("PkgID")) {
					elmtPkgID=element.getTextTrim();
					if (!"".equals(pkgID)&&elmtPkgID.equals(pkgID)) {
						bFind = true;
						break;
					}
				} else if ("".equals(pkgID)&&element.getName().equals("PkgIDExpr")) {
					// An expression evaluating to TRUE, in any letter case, selects this body.
					if (base.parser().parse(cfg, element.getText()).equalsIgnoreCase("TRUE")) {
						pkgID = elmtPkgID;
						bFind = true;
						break;
					}				
				}
			}			
		}
		if(!bFind){
			LogCvt.error("解报文体失败，无法识别的报文!");
			return -3;
		}
		
		// The matched body must contain BFields; its fields decode in document order from the
		// current offset.
		Element elmtBFields=UDFPackage.findXMLPath(elmtPackageBody, "BFields");
		for (Iterator<Element> itrBFields = elmtBFields.elementIterator(); itrBFields.hasNext();) {
			Element element = itrBFields.next();
			UDFPackageField field = new UDFPackageField(UDFPackageField.FLD_TYPE_BODY, cfgFile, element,base);
			iRet = field.decode(cfg,bPackData,offset,unpackData);
			if(iRet<0){
				LogCvt.error("解包字段失败!");
				return iRet;
			}
			offset+=iRet;
			iLen+=iRet;			
		}
		return iLen;
	}
	@SuppressWarnings("unchecked")
	public int encode(Config cfg, byte[] bPackData, int offset,Element xmlData, String cfgFile, Element xmlCfg, UDFPackageBase base,UDFPackageHead head, String pkgID) {
		int iRet=0;
		int iLen=0;
		// 未指定PkgID时，从数据中取PkgIDFld指定的字段作为PkgID
		if("".equals(pkgID)){		
			for (Iterator<Element> itrRoot = xmlData.elementIterator(); itrRoot.hasNext();) {
				Element element = itrRoot.next();
				String pkgIDFld = base.get("PkgIDFld");
				if (element.getName().equals(pkgIDFld)) {
					pkgID=element.getTextTrim();
					break;
				}
			}
			if("".equals(pkgID))
				pkgID="DEFAULT";
		}
		Element elmtPackageBodys = UDFPackage.findXMLPath(xmlCfg, "PackageBodys");
		if (elmtPackageBodys == null) {
			LogCvt.error("打包报文体失败，PkgID="+pkgID+"未配置");
			return -2;
		}
		boolean bFind = false;
		Element elmtPackageBody = null;
		for (Iterator<Element> itrPackageBodys = elmtPackageBodys.elementIterator(); itrPackageBodys.hasNext()&&!bFind;) {
			 elmtPackageBody = itrPackageBodys.next();
			// 只比对每个报文体的第一个PkgID
			for (Iterator<Element> itrPackageBody = elmtPackageBody.elementIterator(); itrPackageBody.hasNext();) {
				Element element = itrPackageBody.next();
				if (element.getName().equals("PkgID")) {
					if (element.getTextTrim().equals(pkgID)) {
						bFind = true;
					}
					// Unlike decoding, PkgIDExpr is ignored here, so a body found only by
					// expression cannot be chosen for encoding.
					break;
				} 				
			}			
		}
		if(!bFind){
			LogCvt.error("打包报文体失败，PkgID="+pkgID+"未配置");
			return -3;
		}
		
		Element elmtBFields=UDFPackage.findXMLPath(elmtPackageBody, "BFields");
		for (Iterator<Element> itrBFields = elmtBFields.elementIterator(); itrBFields.hasNext();) {
			Element element = itrBFields.next();
			UDFPackageField field = new UDFPackageField(UDFPackageField.FLD_TYPE_BODY, cfgFile, element,base);
			// Each field is encoded from xmlData with no preset value; the offset and the total
			// grow by the bytes written.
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
