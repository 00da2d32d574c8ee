/*
 * Loads the package XML configuration and copies it into the static tables of FLPPackageHead and
 * FLPPackageBody. parseXml runs three steps in order: header attributes, header field list, and
 * body definitions keyed by transaction code. Each section is found by a dot-separated path that
 * getChildByName resolves one level at a time, matching names case-insensitively and taking the
 * first match. A missing section is skipped silently. Because the targets are static, a second
 * load merges attributes and bodies into the existing tables but replaces the header field list.
 */
package com.solvetec.gcl.content.cflp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 功能描述 ： XML配置文件解析类
 */
public class FLPParse {
	
	/**
	 * Parsed configuration document; every getter below reads from it.
	 */
	Document doc;

	public FLPParse(Document doc) {
		this.doc = doc;
	}

	/**
	 * 不解析外部实体和外部DTD的解析工厂
	 */
	private static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	public static FLPParse loadFile(String filename) throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
		Document doc = newFactory().newDocumentBuilder().parse(new FileInputStream(new File(filename)));
		return new FLPParse(doc);
	}
	
	public static FLPParse loadString(String s) throws SAXException, IOException, ParserConfigurationException {
		// The string is turned into bytes with the platform default charset before the parser
		// reads it.
		Document doc = newFactory().newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes()));
		return new FLPParse(doc);
	}
	
	public void parseXml() {
		getHeadAtts();
		getHFields();
		getBodys();
	}
	
	/**
	 * For each CLFAtt element, only the AttName and Value attributes are read, matched
	 * case-insensitively; other attributes are ignored. The entity is stored under its AttName, so
	 * duplicates keep the last one.
	 */
	public void getHeadAtts() {
		Node nd = getChildByName(doc, "CLFPackage.CLFHead.CLFAtts");
		if(nd == null){
			return;
		}
		NodeList ndList = nd.getChildNodes();
		for(int i = 0;i < ndList.getLength();i++) {
			Node ndd = ndList.item(i);
			if("CLFAtt".equalsIgnoreCase(ndd.getNodeName())) {
				NamedNodeMap nnm = ndd.getAttributes();
				FLPAttsEntity attsEntity = new FLPAttsEntity();
				for(int k = 0; k < nnm.getLength();k++){
					Node n = nnm.item(k);
					if("AttName".equalsIgnoreCase(n.getNodeName())) {
						attsEntity.setAttName(n.getNodeValue());
					} else if("Value".equalsIgnoreCase(n.getNodeName())) {
						attsEntity.setValue(n.getNodeValue());
					}
				}
				FLPPackageHead.setAttsMap(attsEntity.getAttName(), attsEntity);
			}
		}
	}
	
	/**
	 * Replaces the shared header field list only when the HFields element exists.
	 */
	public void getHFields() {
		Node nd = getChildByName(doc, "CLFPackage.CLFHead.HFields");
		if(nd == null){
			return;
		}
		FLPPackageHead.setHFields(getFields(nd));
	}

	/**
	 * Each CLFBody becomes one FLPPackageBodyBase, registered under its TranCode. TranCode and
	 * BankJgm are exact, case-sensitive element names taken from the BodyAtts map; ReqFlds and
	 * RespFlds become field lists.
	 */
	public void getBodys() {
		Node nd = getChildByName(doc, "CLFPackage.CLFBodys");
		if(nd == null){
			return;
		}
		NodeList ndList = nd.getChildNodes();
		for(int i = 0;i < ndList.getLength();i++) {
			Node ndd = ndList.item(i);
			if("CLFBody".equalsIgnoreCase(ndd.getNodeName())){
				FLPPackageBodyBase bodyBase = new FLPPackageBodyBase();
				NodeList ndl = ndd.getChildNodes();
				for(int j = 0;j < ndl.getLength();j++){
					Node ndCLFBody = ndl.item(j);
					if("BodyAtts".equalsIgnoreCase(ndCLFBody.getNodeName())){
						bodyBase.setBodyAtts(getBodyAtts(ndCLFBody));
						bodyBase.setTrandCode(getBodyAtts(ndCLFBody).get("TranCode"));
						bodyBase.setBankJgm(getBodyAtts(ndCLFBody).get("BankJgm"));
					} else if("ReqFlds".equalsIgnoreCase(ndCLFBody.getNodeName())){
						bodyBase.setReqFlds(getFields(ndCLFBody));
					} else if("RespFlds".equalsIgnoreCase(ndCLFBody.getNodeName())){
						bodyBase.setRespFlds(getFields(ndCLFBody));
					}
				}
				FLPPackageBody.setBodyValue(bodyBase.getTrandCode(), bodyBase);
			}
		}
	}
	
	/**
	 * Reads only Field children, in document order. A non-numeric FldLen throws
	 * NumberFormatException. Because each attribute sets a different property, the order of
	 * attributes in the map does not matter. Any Type attribute makes the nested Field elements of
	 * the same node parse recursively into FldChild, so the nesting depth follows the XML.
	 */
	public ArrayList<FLPFieldEntity> getFields(Node nd) {
		NodeList ndList = nd.getChildNodes();
		ArrayList<FLPFieldEntity> field = new ArrayList<FLPFieldEntity>();
		for(int i = 0;i < ndList.getLength();i++) {
			Node ndd = ndList.item(i);
			if("Field".equalsIgnoreCase(ndd.getNodeName())) {
				NamedNodeMap nnm = ndd.getAttributes();
				FLPFieldEntity fieldEntity = new FLPFieldEntity();
				for(int k = 0; k < nnm.getLength();k++){
					Node n = nnm.item(k);
					if("FldName".equalsIgnoreCase(n.getNodeName())) {
						fieldEntity.setFldName(n.getNodeValue());
					} else if("FldLen".equalsIgnoreCase(n.getNodeName())) {
						fieldEntity.setFldLen(Integer.parseInt(n.getNodeValue()));
					} else if("FldFill".equalsIgnoreCase(n.getNodeName())) {
						fieldEntity.setFldFill(n.getNodeValue());
					} else if("FldAlign".equalsIgnoreCase(n.getNodeName())) {
						fieldEntity.setFldAlign(n.getNodeValue());
					} else if("FldDesc".equalsIgnoreCase(n.getNodeName())) {
						fieldEntity.setFldDesc(n.getNodeValue());
					} else if("IsMust".equalsIgnoreCase(n.getNodeName())) {
						fieldEntity.setIsMust(Boolean.parseBoolean(n.getNodeValue()));
					} else if("Type".equalsIgnoreCase(n.getNodeName())) {
						fieldEntity.setType(n.getNodeValue());
						fieldEntity.setFldChild(getFields(ndd));
					}
				}
				field.add(fieldEntity);
			}
		}
		return field;
	}
	
	/**
	 * Adds every child node, including whitespace text nodes, under its node name (for example
	 * "#text"). A later child with the same name overwrites an earlier one, and each value is the
	 * node's full text content.
	 */
	public HashMap<String, String> getBodyAtts(Node nd){
		NodeList ndList = nd.getChildNodes();
		HashMap<String, String> bodyAtts =  new HashMap<String, String>();
		for(int i = 0;i < ndList.getLength();i++) {
			Node ndd = ndList.item(i);
			bodyAtts.put(ndd.getNodeName(), ndd.getTextContent());
		}
		return bodyAtts;
	}
	
	/**
	 * Splits at the first dot and recurses: "CLFPackage.CLFHead.HFields" finds CLFPackage under
	 * root, then resolves "CLFHead.HFields" under it. A leading dot (indexOf 0) is treated as part
	 * of a plain name. Only direct children are searched.
	 */
	Node getChildByName(Node root, String strChildName) {
		if(strChildName.indexOf(".") > 0){
			String[] cNames = strChildName.split("\\.", 2);
			Node nd = getChildByName(root, cNames[0]);
			if(nd == null){
				return null;
			}
			return getChildByName(nd, cNames[1]);
		} else {
			NodeList ndl = root.getChildNodes();
			for(int i = 0; i < ndl.getLength(); i++){
				Node nd = ndl.item(i);
				if(nd.getNodeName().equalsIgnoreCase(strChildName)){
					return nd;
				}
			}
			return null;
		}
	}
	
	/**
	 * Expects the WORKDIR system property to point at the directory that holds
	 * config/CupBankContent.
	 */
	public static void main(String[] args) throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
		FLPParse config = FLPParse.loadFile(System.getProperty("WORKDIR") + "/config/CupBankContent/CupBankContent.xml");
		config.parseXml();
		System.err.println(FLPPackageHead.attsMap);
		System.err.println(FLPPackageHead.hFields.size());
		System.err.println(FLPPackageBody.bodys);
	}
}
