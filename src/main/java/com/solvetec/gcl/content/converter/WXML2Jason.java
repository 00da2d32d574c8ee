/*
 * Converts an XML document into a ContentMap keyed by the names of the root's children. Leaves,
 * empty elements and notnull=y fields are handled as in XML2Jason, but structured children take a
 * different shape. Each structured child is stored in a Vector, even when it appears once.
 * listChildElements returns the first level whose child starts with text as a bare HashMap of name
 * to text, not as a list. main decodes a sample document and prints the map that XML2Jason builds
 * from it.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Text;

public class WXML2Jason implements Convertor {

    /**
     * The flag matches after trimming and ignoring case; an element with at most one child node,
     * notnull="y" and blank text throws.
     */
    final static String NOTNULL = "notnull";

    final static String FLAG = "y";

    public WXML2Jason() {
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
            if (elem.nodeCount() <= 1 && (att != null) && !(att.trim().equals(""))
                    && (att.trim().equalsIgnoreCase(FLAG))) {
                // notnull=y ，值为空。
                if (elem.getText() == null || (elem.getText()).trim().equals("")) {
                    String desc = elem.attributeValue("desc");
                    // The message is 8888, then desc when it is non-empty, otherwise the element
                    // path in brackets such as [/ROOT/A], then a fixed suffix.
                    throw new NullPointerException("8888,"
                            + ((desc == null) || ("".equals(desc)) ? "[" + elem.getPath() + "]"
                                    : desc) + "不能为空");

                }
            }

            if (elem.node(0) != null) {// 有子节点。
                // A first Text node with no element children marks a leaf; whitespace ahead of
                // nested elements still leads to the structured branch.
                if (elem.node(0) instanceof Text
                        && !(elem.elements().size() >= 1)) {
                    String val = elem.getText();
                    c_jason.set(eName, val);
                } else {
                    if (elem.attributeValue("recordIdx") != null) {
                        // A recordIdx attribute gives each record its own key, e.g. LIST with
                        // recordIdx="2" becomes LIST2.
                        eName += elem.attributeValue("recordIdx");
                    }
                    // The first occurrence creates a one-element Vector and later ones are
                    // appended, so two <LIST> children give Vector[first, second]. A leaf text
                    // stored earlier under the same name becomes the Vector's first element.
                    if (c_jason.get(eName) instanceof Vector) {
                        Vector<Object> v = (Vector<Object>) c_jason.get(eName);
                        v.add(listChildElements(elem));
                        c_jason.set(eName, v);

                    } else {
                        Vector<Object> v = new Vector<Object>();

                        if (c_jason.get(eName) != null)
                            v.add(c_jason.get(eName));
                        v.add(listChildElements(elem));
                        c_jason.set(eName, v);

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
     * Returns an ArrayList of results from element-only levels. Once a child that starts with
     * text, or has no content, is met, it returns the HashMap from mapChileElements instead;
     * <LIST><A>1</A><B>2</B></LIST> yields {A=1, B=2}.
     */
    private Object listChildElements(Element parentElem) throws Exception {
        Element childElem;
        ArrayList<Object> resultList = new ArrayList<Object>();
        Iterator<Element> elemit = parentElem.elementIterator();
        while (elemit.hasNext()) {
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

                // The early return replaces the list, so results already gathered for earlier
                // element-first siblings are not returned. Later siblings are read by
                // mapChileElements rather than by this loop.
                return mapChileElements(parentElem);

            }

        }

        return resultList;

    }

    /**
     * Returns one HashMap of each child's name to its direct text. A repeated child name keeps the
     * last text, and a nested element contributes only its own text, often empty.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> mapChileElements(Element parentElem) throws Exception {

        HashMap<String, Object> resultMap = new HashMap<String, Object>();

        Element childElem;
        final ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();

        for (Iterator<Element> it = parentElem.elementIterator(); it.hasNext();) {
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
            resultMap.put(childElem.getName(), childElem.getText());

        }

        return resultMap;

    }

    public static void main(String[] args) throws Exception {

        XML2Jason x2j = new XML2Jason();

        String str = "<ebank><RESPCODE>0</RESPCODE><RESPMSG>交易成功</RESPMSG><RECNUM>3</RECNUM>"
                + "<LIST><ACCOUNT>6200000000000001</ACCOUNT><ACCT_NAME>猫头鹰</ACCT_NAME>"
                + "<ALIAS/><ACCT_TYPE>1</ACCT_TYPE><OPEN_DEMT>050201</OPEN_DEMT><BALANCE>100</BALANCE>"
                + "<VALIDBALANCE>94.0</VALIDBALANCE>"
                + "<ACCT_ISUSED>0</ACCT_ISUSED><CREDIT_LIMIT/><AVLIMT/></LIST></ebank>";
        ParseResult rp = ContentXmlCodec.getInstance().decode(str.getBytes(), new Config());
        ContentXml xml = (ContentXml) rp.content;
        ContentMap map = (ContentMap) x2j.convert(xml);
        System.err.println(map.getValues());

    }

}
