/*
 * Parses an XML template into a TSopPackage tree: property elements become package properties, and
 * the descendants of content elements become elements, request and response sub-elements, and
 * fields. A document is loaded from a file or a string with external entities and external DTD
 * loading switched off, kept in doc, and read by parseXml. Every attribute value goes through
 * getValOrPropertVal, which expands ${key} placeholders from properties already loaded or from JVM
 * system properties, so properties must be read before content. Loading recurses through
 * loaderElementNode and loaderElementNodeList, where isNewEl decides whether a child XML element
 * becomes a new TSopElement or merges into its parent.
 */
package com.solvetec.gcl.content.ctsop.api;

import com.solvetec.gcl.content.ctsop.pack.TSopElement;
import com.solvetec.gcl.content.ctsop.pack.TSopField;
import com.solvetec.gcl.content.ctsop.pack.TSopPackage;
import com.solvetec.gcl.content.ctsop.pack.TSopProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TSopParse {

	/**
	 * Parsed document read by every loader method; it is set by the constructor, so one instance
	 * can be parsed more than once.
	 */
	Document doc;

	public TSopParse(Document docu) {
		doc = docu;
	}

	public static TSopParse loadFile(String filename)
			throws SAXException, IOException, ParserConfigurationException,
			FactoryConfigurationError {

		Document doc;
		// try-with-resources closes the stream even when parsing throws.
		try (FileInputStream in = new FileInputStream(new File(filename))) {
			doc = newFactory()
					.newDocumentBuilder()
					.parse(in);
		}
		return new TSopParse(doc);
	}

	public static TSopParse loadString(String xmlStr) throws SAXException,
			IOException, ParserConfigurationException {

		// The string is encoded with the platform default charset before the parser reads it as
		// bytes.
		Document doc = newFactory()
				.newDocumentBuilder()
				.parse(new ByteArrayInputStream(xmlStr.getBytes()));
		return new TSopParse(doc);
	}

	// External entities and DTDs are not resolved; features the parser does not know are skipped
	private static DocumentBuilderFactory newFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		// Each feature is tried on its own, so one the parser rejects does not stop the others
		// from being set.
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// not supported by this parser
			}
		}
		return factory;
	}

	public TSopPackage parseXml() {
		TSopPackage tPackage = new TSopPackage();
		// init runs before anything is added, and properties load before content because content
		// attributes resolve ${key} against the properties already in the package.
		tPackage.init();
		loaderPropertys(tPackage);
		loaderContent(tPackage);
		return tPackage;
	}

	public void parseXml(TSopElement tElement) {

		// No package is passed down this path, so attribute values keep any ${key} text as
		// written, and all content merges into the one given element.
		loaderContent(tElement);
	}
	
	public void loaderPropertys(TSopPackage tPackage) {
		// Each property element yields one TSopProperty built from its name and value attributes.
		NodeList nodeList = getChildsByName(doc.getDocumentElement(), "property");
		loaderPropertys(nodeList,tPackage);
	}
	
	public void loaderPropertys(NodeList nodeList,TSopPackage tPackage) {
		Node childNode = null;
		NamedNodeMap nnm;
		for (int i = 0; i < nodeList.getLength(); i++) {

			childNode = nodeList.item(i);

			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				nnm = childNode.getAttributes();
				if (nnm != null || nnm.getLength() > 0)
					loaderPropertys(nnm,tPackage);
			}
		}
	}
	
	public void loaderPropertys(final NamedNodeMap nodeMap,TSopPackage tPackage) {
		// Name and value are resolved against properties added earlier, so a property may use
		// ${key} of one declared before it; other attributes are ignored, and the property is
		// added even if neither attribute is present.
		TSopProperty tSopProperty = new TSopProperty();
		Node item = null;
		for (int i = 0; i < nodeMap.getLength(); i++) {
			item = nodeMap.item(i);
			if ("name".equalsIgnoreCase(item.getNodeName())) {
				tSopProperty.setName(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("value".equalsIgnoreCase(item.getNodeName())) {
				tSopProperty.setValue(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			}
		}
		tPackage.addProperty(tSopProperty);
	}

	public void loaderContent(TSopPackage tPackage) {
		NodeList nodeList = getChildsByName(doc.getDocumentElement(), "content");
		Node childNode = null;
		for (int i = 0; i < nodeList.getLength(); i++) {

			childNode = nodeList.item(i);
			loaderElement(childNode,tPackage);
		}
	}
	
	/**
	 * Each element child of a content node becomes its own top-level TSopElement; with isNewEl
	 * false, ordinary elements nested below it also write their attributes into that same
	 * TSopElement, so a later one overwrites the name and type set by an earlier one.
	 */
	public void loaderElement(final Node node,TSopPackage tPackage) {
		final NodeList nodeList = node.getChildNodes();
		Node childNode = null;
		TSopElement tSopElement = null;
		for (int i = 0; i < nodeList.getLength(); i++) {

			childNode = nodeList.item(i);
			if (Node.ELEMENT_NODE == childNode.getNodeType()) {
				tSopElement = new TSopElement();
				loaderElementNode(childNode, tSopElement, tPackage, false);
				tPackage.addElement(tSopElement);
			}
		}
	}

	public void loaderContent(TSopElement tElement) {
		// Element children of every content element feed the single given element, with a null
		// package so no placeholder is expanded.
		NodeList nodeList = getChildsByName(doc.getDocumentElement(), "content");
		Node childNode = null;
		for (int i = 0; i < nodeList.getLength(); i++) {

			childNode = nodeList.item(i);
			if (Node.ELEMENT_NODE == childNode.getNodeType()) {

				loaderElement(childNode, tElement,null);

			}
		}
	}

	public void loaderElement(Node node, TSopElement tElement,final TSopPackage tPackage) {
		final NodeList nodeList = node.getChildNodes();
		Node childNode = null;
		for (int i = 0; i < nodeList.getLength(); i++) {

			childNode = nodeList.item(i);
			if (Node.ELEMENT_NODE == childNode.getNodeType()) {

				loaderElementNode(childNode, tElement,tPackage, false);

			}
		}
	}
	
	/**
	 * Dispatches by node name, ignoring case: request and response each become a named child of
	 * tElement and switch isNewEl to true for everything below them; Field adds a TSopField to
	 * tElement; any other name becomes a new child when isNewEl is true, or otherwise merges its
	 * attributes and children into tElement.
	 */
	public void loaderElementNode(Node node, TSopElement tElement,
			TSopPackage tPackage, boolean isNewEl) {

		if ("request".equalsIgnoreCase(node.getNodeName())) {
			TSopElement requestTEl = new TSopElement();
			requestTEl.setName("REQUEST");
			requestTEl.setSuperTEl(tElement);
			// loadElementAtts sets the name again, from the node's own name and then from any name
			// attribute.
			loadElementAtts(node, requestTEl, tPackage);
			loaderElementNodeList(node.getChildNodes(), requestTEl, tPackage,
					true);
			// Runs after loadElementAtts, so the index derived from the type replaces any indexZ
			// attribute.
			loaderElIndexZ(requestTEl, tPackage);
			tElement.addTSopElement(requestTEl);
		} else if ("response".equalsIgnoreCase(node.getNodeName())) {
			TSopElement responseTEl = new TSopElement();
			responseTEl.setName("RESPONSE");
			responseTEl.setSuperTEl(tElement);
			loadElementAtts(node, responseTEl, tPackage);
			loaderElementNodeList(node.getChildNodes(), responseTEl, tPackage,
					true);
			loaderElIndexZ(responseTEl, tPackage);
			tElement.addTSopElement(responseTEl);
		} else if ("Field".equalsIgnoreCase(node.getNodeName())) {
			loaderField(node, tElement, tPackage);
		} else if (isNewEl) {
			TSopElement childTEl = new TSopElement();
			loadElementAtts(node, childTEl, tPackage);
			loaderElementNodeList(node.getChildNodes(), childTEl, tPackage,
					isNewEl);
			loaderElIndexZ(childTEl, tPackage);
			childTEl.setSuperTEl(tElement);
			tElement.addTSopElement(childTEl);
		} else {
			loadElementAtts(node, tElement, tPackage);
			loaderElementNodeList(node.getChildNodes(), tElement, tPackage,
					isNewEl);
			loaderElIndexZ(tElement, tPackage);
		}
	}
	
	public void loaderElementNodeList(NodeList nodeList, TSopElement tElement,
			TSopPackage tPackage, boolean isNewEl) {
		Node childNode = null;
		for (int i = 0; i < nodeList.getLength(); i++) {

			childNode = nodeList.item(i);
			if (Node.ELEMENT_NODE == childNode.getNodeType()) {
				loaderElementNode(childNode, tElement, tPackage, isNewEl);
			}
		}
	}
	
	public void loadElementAtts(Node node,TSopElement tElement,TSopPackage tPackage) {
		
		// The node name is the default name and type; name and type attributes, if present,
		// replace it.
		tElement.setName(node.getNodeName());
		tElement.setType(node.getNodeName());
		final NamedNodeMap nnm = node.getAttributes();
		if(nnm == null)
			return;
		Node item = null;
		for (int i = 0; i < nnm.getLength(); i++) {
			item = nnm.item(i);
			if ("filePath".equalsIgnoreCase(item.getNodeName())) {
				tElement.setFilePath(getValOrPropertVal(tPackage,
						item.getNodeValue()));
				// Called right after setFilePath, so it works on the resolved path.
				tElement.parseElPath();
			} else if ("code".equalsIgnoreCase(item.getNodeName())) {
				tElement.setJym(getValOrPropertVal(tPackage, item.getNodeValue()));
			} else if ("codeTag".equalsIgnoreCase(item.getNodeName())) {
				tElement.setJymTag(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("successTag".equalsIgnoreCase(item.getNodeName())) {
				tElement.setSuccessTag(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("name".equalsIgnoreCase(item.getNodeName())) {
				tElement.setName(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("type".equalsIgnoreCase(item.getNodeName())) {
				tElement.setType(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("indexZ".equalsIgnoreCase(item.getNodeName())) {
				// Integer.parseInt throws NumberFormatException when the expanded value is not a
				// whole number, which ends the whole parse; isLen below behaves the same.
				tElement.setIndexZ(Integer.parseInt(getValOrPropertVal(
						tPackage, item.getNodeValue())));
			} else if ("foreachVar".equalsIgnoreCase(item.getNodeName())) {
				tElement.setForeachVar(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("foreachEl".equalsIgnoreCase(item.getNodeName())) {
				tElement.setForeachEl(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("isLen".equalsIgnoreCase(item.getNodeName())) {
				tElement.setIsLen(Integer.parseInt(getValOrPropertVal(tPackage,
						item.getNodeValue())));
			} else if ("objName".equalsIgnoreCase(item.getNodeName())) {
				tElement.setObjName(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			}
		}
	}
	
	public String getValOrPropertVal(TSopPackage tPackage,String val) {

		// A null package, as on the parseXml(TSopElement) path, skips expansion and returns the
		// text as written.
		if(tPackage == null)
			return val;
		return parseVal(tPackage,val);
	}
	
	/**
	 * Replaces each ${key} with the package property value, or with the JVM system property of
	 * that key when the package has no such property. For example, with property base=/opt,
	 * "${base}/x" becomes "/opt/x". Null or empty input is returned unchanged, and a key found in
	 * neither place stops the replacing, leaving its ${key} and any later ones as written.
	 */
	private String parseVal(TSopPackage tPackage,String val) {

		String result = null;
		if (val != null && !"".equals(val)) {
			if (val.matches(".*\\$\\{(.*)\\}.*")) {
				String start = "${";
				String end = "}";
				String vartemp = null;
				while (val.matches(".*\\$\\{(.*)\\}.*")) {
					int start_index = val.indexOf(start);
					// Searching from start_index means a } that comes before this ${ is not taken
					// as its end.
					int end_index = val.indexOf(end, start_index);
					if (end_index > start_index) {
						vartemp = val.substring(start_index + start.length(),
								end_index);
						String propertyTemp = null;
						TSopProperty tProperty = tPackage
								.getProperty(vartemp);
						if (tProperty == null) {
							propertyTemp = System.getProperty(vartemp);
						} else {
							propertyTemp = tProperty.getValue();
						}
						if (propertyTemp == null) {
							break;
						}
						// replace swaps every copy of this placeholder at once, so with a=1,
						// "${a}-${a}" becomes "1-1" in one pass; if the inserted value itself
						// holds ${key}, the loop expands that on a later pass.
						val = val
								.replace(start + vartemp + end,
										propertyTemp);
					}
				}
			}
		}
		result = val;
		return result;
	}
	
	
	/**
	 * Derives the order index from the type, ignoring case: SYSHEAD gets -1, REQUESTHEAD and
	 * RESPONSEHEAD get 0, TRANHEAD and RESPTRANHEAD get 1, and every other type gets 9.
	 */
	public void loaderElIndexZ(TSopElement tSopElement, TSopPackage tPackage) {
		if ("SYSHEAD".equalsIgnoreCase(tSopElement.getType())) {
			tSopElement.setIndexZ(-1);
		} else if("REQUESTHEAD".equalsIgnoreCase(tSopElement.getType())){
			tSopElement.setIndexZ(0);
		}else if("RESPONSEHEAD".equalsIgnoreCase(tSopElement.getType())){
			tSopElement.setIndexZ(0);
		}else if("TRANHEAD".equalsIgnoreCase(tSopElement.getType())){
			tSopElement.setIndexZ(1);
		}else if("RESPTRANHEAD".equalsIgnoreCase(tSopElement.getType())){
			tSopElement.setIndexZ(1);
		}else if("ERRORBODY".equalsIgnoreCase(tSopElement.getType())){
			tSopElement.setIndexZ(9);
		}else if("TRANCONTENT".equalsIgnoreCase(tSopElement.getType())){
			tSopElement.setIndexZ(9);
		}else{
			tSopElement.setIndexZ(9);
		}	
	}
	
	public void loaderField(final Node node,final TSopElement tElement,final TSopPackage tPackage) {
		
		// Each Field element becomes one TSopField attached to tElement rather than a child
		// element; unrecognised attributes are skipped.
		final NamedNodeMap nnm = node.getAttributes();
		TSopField tSopField = new TSopField();
		Node item = null;
		for (int i = 0; i < nnm.getLength(); i++) {
			item = nnm.item(i);
			if ("name".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setName(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("value".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setValue(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("fldAlign".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setFldAlign(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("FldDesc".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setFldDesc(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("FldEndInx".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setFldEndInx(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("FldFill".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setFldFill(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("FldLen".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setFldLen(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("FldStartInx".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setFldStartInx(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			} else if ("isMust".equalsIgnoreCase(item.getNodeName())) {
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text gives false.
				tSopField.setMust(Boolean.parseBoolean(getValOrPropertVal(
						tPackage, item.getNodeValue())));
			} else if ("isLen".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setIsLen(Integer.parseInt(getValOrPropertVal(
						tPackage, item.getNodeValue())));
			} else if ("type".equalsIgnoreCase(item.getNodeName())) {
				tSopField.setType(getValOrPropertVal(tPackage,
						item.getNodeValue()));
			}
		}
		tElement.addTSopField(tSopField);
	}
	
	/**
	 * When the document root itself has the wanted name, this returns the children of its parent
	 * node, which include the root; otherwise it returns every descendant element with that name,
	 * in document order.
	 */
	NodeList getChildsByName(Element root, String name) {
		if (root.getNodeName().equals(name))
			return root.getParentNode().getChildNodes();
		else
			return root.getElementsByTagName(name);
	}
}
