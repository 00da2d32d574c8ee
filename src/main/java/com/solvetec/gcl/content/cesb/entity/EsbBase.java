/*
 * Tree node of a name, text, attribute map and ordered child list, which all ESB head and body
 * parts extend. The child list and attribute map stay null until something is added. Name lookups
 * take the first child with an equal name, except the Al variants, which act on every match. copy
 * relies on clone, which copies the child list and attributes but shares the child nodes
 * themselves.
 */
package com.solvetec.gcl.content.cesb.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsbBase implements Cloneable{
	private String name;
	private String text;
	private List<EsbBase> elements;// 子节点元素
	/**
	 * addAtt and addAtts create this as a LinkedHashMap, so attributes keep insertion order;
	 * setAtts may replace it with any HashMap.
	 */
	private HashMap<String,String> atts;
	
	public EsbBase() {
	}
	
	public EsbBase(final String elementName, final String elementText) {
		name = elementName;
		text = elementText;
	}
	
	public String getName() {
		return name;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public String getText() {
		return text;
	}
	public void setText(final String text) {
		this.text = text;
	}
	public HashMap<String, String> getAtts() {
		return atts;
	}
	public void setAtts(final HashMap<String, String> atts) {
		this.atts = atts;
	}
	public List<EsbBase> getElements() {
		return elements;
	}
	/**
	 * Returns null, not an empty iterator, when no children have been added.
	 */
	public Iterator<EsbBase> getElementsIterator() {
		if(elements == null) return null;
		return  elements.iterator();
	}
	public void setElements(final List<EsbBase> elements) {
		this.elements = elements;
	}
	
	/**
	 * 添加（设置）节点属性
	 * @param name
	 * @param value
	 */
	public void addAtt(final String name, final String value) {
		if(atts == null) {
			atts = new LinkedHashMap<String, String>();
		}
		atts.put(name, value);
	}
	
	/**
	 * 设置节点属性
	 * @param name
	 * @param value
	 */
	public void setAtt(final String name, final String value) {
		// Unlike addAtt, this does nothing while no attribute map exists yet.
		if(atts != null) {
			atts.put(name, value);
		}
	}
	
	/**
	 * 移除节点属性
	 * @param name
	 */
	public void removeAtt(final String name) {
		if(atts != null) {
			atts.remove(name);
		}
	}
	
	/**
	 * 增子节点元素
	 * @param childEl the element to add
	 */
	public void addChildElement(final EsbBase childEl) {
		if(elements == null) elements = new ArrayList<EsbBase>();
		elements.add(childEl);
	}
	
	/**
	 * 移除子节点元素
	 * @param esbBase the element to remove
	 */
	public void removeChildElement(final EsbBase esbBase) {
		if(elements != null) elements.remove(esbBase);
	}
	
	/**
	 * 移除子节点元素
	 * @param name name of esbBase, only the first match is removed
	 */
	public void removeChildElement(String name) {
		if(elements != null) {
			EsbBase esbBase = getElementsChildEl(name);
			if(esbBase != null) elements.remove(esbBase);
		}
	}
	
	/**
	 * 移除全部同名子节点元素
	 * @param name name of esbBase
	 */
	public void removeChildElementAl(String name) {
		if(elements != null) {
			List<EsbBase> list = getElementsChildElAl(name);
			// removeAll drops every child equal to one that was found, so all same-named children
			// are removed.
			if(list != null) elements.removeAll(list);
		}
	}
	
	/**
	 * 设置子节点元素text值
	 * @param name 查找条件，the name of EsbBase ，虽然存在多个同名的，但只查找第一个
	 * @param value the value to set
	 */
	public void setChildElementText(String name, String value) {
		EsbBase esbBase = getElementsChildEl(name);
		if(esbBase != null) esbBase.setText(value);
	}
	
	/**
	 * 设置全部同名子节点元素text值
	 * @param name 查找条件，the name of EsbBase
	 * @param value the value to set
	 */
	public void setChildElementTextAl(String name, String value) {
		List<EsbBase> list = getElementsChildElAl(name);
		// The lookup gives null when there are no children or the name is empty, and then nothing
		// is set.
		if(list == null) return;
		int size = list.size();
		for(int i=0; i<size; i++) {
			list.get(i).setText(value);// 因为loop中的list.get(i)不是copy对象，所以修改该返回值，等同于修改本类对象中引用的值
		}
	}
		
	/**
	 * 查找父节点下的子节点目标节点的text值
	 * @param name 查找条件，the name of EsbBase ，虽然存在多个同名的，但只查找第一个
	 * @return the Text Value of Target
	 */
	public String getElementsText(String name) {
		EsbBase esbBase = getElementsChildEl(name);
		return esbBase==null?null:esbBase.getText();
	}
	
	public EsbBase getElementsChildEl(String name) {
		if(elements == null || elements.isEmpty()) return null;
		if(name == null || "".equals(name)) return null;
		int size = elements.size();
		for(int i=0; i<size; i++) {
			if(name.equals(elements.get(i).getName())) {
				return elements.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Returns null for no children or an empty name, but an empty list when children exist and
	 * none of them match.
	 */
	public List<EsbBase> getElementsChildElAl(String name) {
		if(elements == null || elements.isEmpty()) return null;
		if(name == null || "".equals(name)) return null;
		int size = elements.size();
		List<EsbBase> list = new ArrayList<EsbBase>();
		for(int i=0; i<size; i++) {
			if(name.equals(elements.get(i).getName())) {
				list.add(elements.get(i));
			}
		}
		return list;
	}
	
	/**
	 * Same null cases as getElementsChildElAl; the iterator runs over a new list, so removing
	 * through it leaves the children unchanged.
	 */
	public Iterator<EsbBase> getElementsChildElsIterator(String name) {
		if(elements == null || elements.isEmpty()) return null;
		if(name == null || "".equals(name)) return null;
		int size = elements.size();
		List<EsbBase> list = new ArrayList<EsbBase>();
		for(int i=0; i<size; i++) {
			if(name.equals(elements.get(i).getName())) {
				list.add(elements.get(i));
			}
		}
		return list.iterator();
	}
	
	public EsbBase getElementsChildEl(EsbBase esbBase, String name) {
		return esbBase.getElementsChildEl(name);
	}
	
	public String getElementsTextByNames(String name) {
		EsbBase esbBase = getElementByNames(name);
		if(esbBase == null) return null;
		return esbBase.getText();
	}
	
	/**
	 * Walks a dot-separated path one level at a time, each level taking the first child with that
	 * name. For example, "request.item.code" finds request among this node's children, then item
	 * inside it, then code inside that.
	 */
	public EsbBase getElementByNames(String name) {
		if(name == null || "".equals(name)) return null;
		String[] names = name.split("\\.");
		EsbBase esbBase = null;
		for(int i=0; i<names.length; i++) {
			if(i==0) {
				esbBase = getElementsChildEl(names[i]);
			} else {
				// A missing level before the last gives null for the whole path.
				if(esbBase == null) return null;
				esbBase = getElementsChildEl(esbBase, names[i]);
			}
		}
		return esbBase;
	}
	
	public String getAttText(String name) {
		if(atts != null && !atts.isEmpty()) {
			return atts.get(name);
		}
		return null;
	}
	
	/**
	 * Children with the same name collapse into one key: its value is the last such child's text,
	 * kept at the first one's position. Returns null only when no child list exists, and an empty
	 * map when the list is empty.
	 */
	public HashMap<?, ?> getChildElToMap() {
		if(elements == null) return null;
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		Iterator<EsbBase> iter = elements.iterator();
		EsbBase esbBase = null;
		while(iter.hasNext()) {
			esbBase = iter.next();
			map.put(esbBase.getName(), esbBase.getText());
		}
		return map;
	}
	
	public void setChildElByMap(final HashMap<String, Object> map) {
		if(map == null) return;
		Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
		Map.Entry<String, Object> entry = null;
		while(iter.hasNext()) {
			entry = iter.next();
			// Each value is cast to String, so other value types throw ClassCastException; entries
			// are appended after the existing children without checking names.
			addChildElement(new EsbBase(entry.getKey(), (String)entry.getValue()));
		}
	}
	
	public void addElements(List<EsbBase> list) {
		if(list == null) return;
		if(elements == null) elements = new ArrayList<EsbBase>();
		elements.addAll(list);
	}
	
	/**
	 * Replaces by name: for each new element, every slot holding the first existing child with
	 * that name gets the new element; with no such child, the new element is appended. For
	 * example, children [a1, b1] and list [b2, c2] give [a1, b2, c2].
	 */
	public void addElementsRA(List<EsbBase> list) {// RA means replace all
		if(list == null) return;
		if(elements == null) elements = new ArrayList<EsbBase>();
		int size = list.size();
		EsbBase newEl = null, oldEl = null;
		for(int i=0; i<size; i++) {
			newEl = list.get(i);
			// The lookup runs against the list as updated so far, so two new elements with one
			// name leave only the later one in place.
			oldEl = getElementsChildEl(newEl.getName());
			if(oldEl == null) {
				elements.add(list.get(i));
			} else {
				Collections.replaceAll(elements, oldEl, newEl);
			}
		}
	}
	
	public void addAtts(final HashMap<String, String> map) {
		if(map == null) return;
		if(atts == null) atts = new LinkedHashMap<String, String>();
		atts.putAll(map);
	}
	
	/**
	 * Renders as {name:text(attribute values){children}} followed by CRLF, with each child
	 * rendered the same way after a line break. Empty text, attributes or children are left out.
	 */
	public String toString() {
		StringBuffer strb = new StringBuffer(1024);
		strb.append("{");
		strb.append(getName()+":");
		if(getText() != null && !"".equals(getText())) strb.append(getText());
		if(getAtts() != null && !getAtts().isEmpty()) {
			strb.append("(");
			printParseHashMap(strb, getAtts());
			strb.append(")");
		}
		if(getElements() != null && !getElements().isEmpty()) {
			strb.append("{");
			printParseList(strb, getElements());
			strb.append("}");
		}
		strb.append("}");
		strb.append("\r\n");
		return strb.toString();
	}
	
	private void printParseList(final StringBuffer strb, final List<?> list) {
		Iterator<?> iter = list.iterator();
		EsbBase entry = null;
		strb.append("\r\n");
		while(iter.hasNext()) {
			entry = (EsbBase)iter.next();
			strb.append(entry.toString());
		}
	}
	
	private void printParseHashMap(final StringBuffer strb, final HashMap<?, ?> map) {
		Iterator<?> iter = map.entrySet().iterator();
		Map.Entry<?, ?> entry = null;
		strb.append("\r\n");
		while(iter.hasNext()) {
			entry = (Map.Entry<?, ?>)iter.next();
			// Only attribute values are printed, run together without their names or separators.
			strb.append(entry.getValue().toString());
		}
	}
	
	protected Object clone() {
		try {
			// super.clone copies every field by reference; the lines below replace the attribute
			// map, child list and strings with copies.
			EsbBase esb = (EsbBase)super.clone();
			// The attribute map and the child list are copied, so adding or removing attributes or
			// children on the copy does not reach the original; the children themselves are shared.
			if(atts != null) esb.atts = (HashMap<String,String>)atts.clone();
			if(name != null) esb.name = String.copyValueOf(name.toCharArray());
			if(elements != null) esb.elements = new ArrayList<EsbBase>(elements);// 重点，这样写很多对象都是浅拷贝
			if(text != null) esb.text = String.copyValueOf(text.toCharArray());
			return esb;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	public EsbBase copy() {
		return (EsbBase)clone();
	}
}
