/*
 * Converts an XML document into a ContentMap keyed by the names of the root's children. A
 * text-only child becomes its text, and a child with no nodes becomes an empty string. Other
 * children become nested lists from listChildElements, which recurses through element-only levels
 * and passes the first level whose child starts with text, or is empty, to mapChileElements. A
 * structured name seen again turns its entry into a Vector. Any notnull=y element with blank text
 * stops the conversion with a NullPointerException.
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

public class XML2Jason implements Convertor {

    /**
     * The flag matches after trimming and ignoring case, so "Y" and " y " both mark a required
     * field.
     */
    final static String NOTNULL = "notnull";

    final static String FLAG = "y";

    public XML2Jason() {
    }

    public Content convert(Content c) throws Exception {

        ContentXml c_xml = (ContentXml) c;

        ContentMap c_jason = new ContentMap();
        return listRootElements(c_xml.getRoot(), c_jason);

    }

    @SuppressWarnings("unchecked")
    private ContentMap listRootElements(Element root, ContentMap c_jason) throws Exception {
        Element elem;
        for (Iterator<Element> it = root.elementIterator(); it.hasNext();) {
            elem = it.next();
            String eName = elem.getName();
            // 先判断原子节点是否notnull=Y的字段为空
            String att = elem.attributeValue(NOTNULL);
            // Only elements with at most one child node are checked, so a marked element holding
            // nested elements passes. An empty <A notnull="y"/> with no desc under ROOT throws
            // 8888,[/ROOT/A] plus a fixed suffix.
            if (elem.nodeCount() <= 1 && (att != null) && !(att.trim().equals(""))
                    && (att.trim().equalsIgnoreCase(FLAG))) {
                // notnull=y ，值为空。
                if (elem.getText() == null || (elem.getText()).trim().equals("")) {
                    String desc = elem.attributeValue("desc");
                    throw new NullPointerException("8888,"
                            + ((desc == null) || ("".equals(desc)) ? "[" + elem.getPath() + "]"
                                    : desc) + "不能为空");

                }
            }

            if (elem.node(0) != null) {
                // Whitespace before a nested element also comes first as Text, so the
                // element-count test is what separates a leaf from a structured element.
                if (elem.node(0) instanceof Text
                        && !(elem.elements().size() >= 1)) {
                    String val = elem.getText();
                    c_jason.set(eName, val);
                } else {
                    if (elem.attributeValue("recordIdx") != null) { // 带重复域的
                        // A recordIdx attribute makes the key unique per record, e.g. <LIST
                        // recordIdx="2"> is stored as LIST2.
                        eName += elem.attributeValue("recordIdx");
                    }
                    // The first occurrence is stored bare. The second wraps the stored value and
                    // itself in a Vector, and later ones are appended, so two <LIST> children
                    // yield Vector[first, second].
                    if (c_jason.getValues().containsKey(eName)) {

                        if (c_jason.get(eName) instanceof Vector) {
                            Vector<Object> v = (Vector<Object>) c_jason.get(eName);
                            v.add(listChildElements(elem));
                            c_jason.set(eName, v);

                        } else {
                            Vector<Object> v = new Vector<Object>();
                            v.add(c_jason.get(eName));
                            v.add(listChildElements(elem));
                            c_jason.set(eName, v);
                        }
                    } else {
                        c_jason.set(eName, listChildElements(elem));
                    }
                }
            } else {
                // 空元素取空串
                c_jason.set(eName, "");
            }
        }
        return c_jason;
    }

    /**
     * Returns an ArrayList of nested results for children whose first node is an element. When a
     * child starting with text, or without content, is met, one list from mapChileElements is
     * added after them; <LIST><A>1</A></LIST> yields [[{A=1}]].
     */
    private Object listChildElements(Element parentElem) throws Exception {
        Element childElem;
        ArrayList<Object> resultList = new ArrayList<Object>();
        Iterator<Element> elemit = parentElem.elementIterator();
        do {
            if (!elemit.hasNext())
                break;
            childElem = elemit.next();
            String att = childElem.attributeValue(NOTNULL);
            if (childElem.nodeCount() <= 1 && (att != null) && !(att.trim().equals(""))
                    && (att.trim().equalsIgnoreCase(FLAG))) {
                // notnull=y ，值为空。
                if (childElem.getText() == null || (childElem.getText()).trim().equals("")) {
                    String desc = childElem.attributeValue("desc");
                    throw new NullPointerException("8888,"
                            + ((desc == null) || ("".equals(desc)) ? "[" + childElem.getPath() + "]"
                                    : desc) + "不能为空");

                }
            }
            Object firstNode = childElem.node(0);
            if (firstNode instanceof Element) {

                Object obj = listChildElements(childElem);
                resultList.add(obj);

            } else {

                // mapChileElements reads every child of the parent, so the loop stops here instead
                // of visiting the remaining siblings.
                resultList.add(mapChileElements(parentElem));
                return resultList;

            }
        } while (true);
        return resultList;
    }

    /**
     * Collects each child's name and direct text into one HashMap and returns it inside a
     * one-element list. A repeated child name keeps the last text, and a nested element
     * contributes only its own text.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, Object>> mapChileElements(Element parentElem)
            throws Exception {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        Element childElem;
        final ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
        for (Iterator<Element> it = parentElem.elementIterator(); it
                .hasNext(); resultMap.put(childElem.getName(), childElem.getText())) {
            childElem = it.next();

            String att = childElem.attributeValue(NOTNULL);
            if (childElem.nodeCount() <= 1 && (att != null) && !(att.trim().equals(""))
                    && (att.trim().equalsIgnoreCase(FLAG))) {
                // notnull=y ，值为空。
                if (childElem.getText() == null || (childElem.getText()).trim().equals("")) {

                    String desc = childElem.attributeValue("desc");

                    throw new NullPointerException("8888,"
                            + ((desc == null) || ("".equals(desc)) ? "[" + childElem.getPath() + "]" : desc) + "不能为空");

                }
            }

        }

        resultList.add(resultMap);
        return resultList;
    }

}
