/*
 * Maps a ContentXml tree to a ContentMap keyed by the names of the root's child elements.
 * listRootElements walks those children and passes any child that holds elements to
 * mapChileElements. mapChileElements recurses and returns each level as a one-item list wrapping a
 * HashMap. Repeated names are gathered into a Vector. Both walkers abort the whole conversion when
 * an element marked notnull is blank.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Text;

/**
 * 
 * <pre>
 * Comments: XML内容转换为ContentMap对象 
 * </pre>
 * 
 * 
 */
public class XML2Jason2 implements Convertor {

	final static String NOTNULL = "notnull";

	final static String FLAG = "y";

	@SuppressWarnings("unchecked")
	@Override
	public Content convert(Content c) throws Exception {
		ContentXml c_xml = (ContentXml) c;
		ContentMap c_jason = new ContentMap();
		return listRootElements(c_xml.getRoot(), c_jason);
	}

	private ContentMap listRootElements(Element root, ContentMap c_jason) throws Exception {

		for (Iterator<Element> it = root.elementIterator(); it.hasNext();) {
			Element elem = it.next();
			String eName = elem.getName();
			String att = elem.attributeValue(NOTNULL);
			// Throws only when all of these hold: the element has at most one node, its notnull
			// value trims to "y" in any case, and its text is blank. For example, <a notnull="Y">
			// </a> throws, while <a notnull="y">x</a> passes.
			if ((elem.nodeCount() <= 1) && (att != null) && (!att.trim().equals("")) && (att.trim().equalsIgnoreCase(FLAG))
					&& ((elem.getText() == null) || (elem.getText().trim().equals("")))) {
				String desc = elem.attributeValue("desc");
				// The message uses the desc attribute, or the element's path in brackets when desc
				// is missing or empty.
				throw new NullPointerException("8888," + ((desc == null) || ("".equals(desc)) ? "[" + elem.getPath() + "]" : desc) + "不能为空");
			}
			// node(0) is null for an element with no child nodes, such as <a/>, which is stored as
			// an empty string.
			if (elem.node(0) != null) {

				// A plain text value overwrites any earlier entry of the same name instead of
				// being gathered into a Vector.
				if ((elem.node(0) instanceof Text) && (elem.elements().size() < 1)) {
					String val = elem.getText();
					c_jason.set(eName, val);
				} else {

					// The recordIdx suffix keeps indexed records apart, so <row recordIdx="1"> and
					// <row recordIdx="2"> are stored under row1 and row2.
					if (elem.attributeValue("recordIdx") != null) {
						eName = eName + elem.attributeValue("recordIdx");
					}
					// The first repeat wraps the stored value and the new one in a Vector, and
					// later repeats append to that Vector.
					if (c_jason.getValues().containsKey(eName)) {
						if (c_jason.get(eName) instanceof Vector) {
							Vector<Object> v = (Vector<Object>) c_jason.get(eName);
							v.add(mapChileElements(elem));
							c_jason.set(eName, v);
						} else {
							Vector<Object> v = new Vector<Object>();
							v.add(c_jason.get(eName));
							v.add(mapChileElements(elem));
							c_jason.set(eName, v);
						}
					} else {
						c_jason.set(eName, mapChileElements(elem));
					}
				}
			} else {
				c_jason.set(eName, "");
			}
		}
		return c_jason;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Object> mapChileElements(Element parentElem) throws Exception {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		ArrayList<Object> resultList = new ArrayList<Object>();
		for (Iterator<Element> it = parentElem.elementIterator(); it.hasNext();) {
			Element childElem = it.next();
			System.out.println(childElem.getName() + " " + childElem.getText());
			String att = childElem.attributeValue(NOTNULL);
			if ((childElem.nodeCount() <= 1) && (att != null) && (!att.trim().equals("")) && (att.trim().equalsIgnoreCase(FLAG))
					&& ((childElem.getText() == null) || (childElem.getText().trim().equals("")))) {
				String desc = childElem.attributeValue("desc");
				throw new NullPointerException("8888," + ((desc == null) || ("".equals(desc)) ? "[" + childElem.getPath() + "]" : desc) + "不能为空");
			}
			// Children that hold elements recurse, even after leading whitespace. Otherwise the text
			// is put, so a later text child with the same name replaces the earlier one.
			if (childElem.elements().size() > 0) {
				String nodeName = childElem.getName();
				// Same Vector rule as the root level, but no recordIdx suffix is applied here.
				if (resultMap.containsKey(nodeName)) {
					if (resultMap.get(nodeName) instanceof Vector) {
						Vector<Object> v = (Vector<Object>) resultMap.get(nodeName);
						v.add(mapChileElements(childElem));
						resultMap.put(nodeName, v);
					} else {
						Vector<Object> v = new Vector<Object>();
						v.add(resultMap.get(nodeName));
						v.add(mapChileElements(childElem));
						resultMap.put(nodeName, v);
					}
				} else {
					resultMap.put(nodeName, mapChileElements(childElem));
				}
			} else {
				resultMap.put(childElem.getName(), childElem.getText());
			}
		}
		resultList.add(resultMap);
		return resultList;
	}
}
