/*
 * Holds a message as a map of named properties plus one TSopContent that owns the ordered
 * elements. Byte encoding, decoding and total length are all passed on to that content. init() or
 * init(map, content) must run before use. Property methods and addElement check for null, but the
 * other element, length and byte methods use tSopContent directly and throw if it is unset.
 */
package com.solvetec.gcl.content.ctsop.pack;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：包封装
 */
public class TSopPackage {

	public Map<String,TSopProperty> propertys;
	public TSopContent tSopContent;
	
	/**
	 * Creates an empty property map and a fresh content, calling its init so elements can be
	 * added.
	 */
	public void init(){
		propertys = new HashMap<String,TSopProperty>();
		tSopContent = new TSopContent();
		tSopContent.init();
	}
	
	public void init(Map<String,TSopProperty> propertys,TSopContent tSopContent){
		this.propertys = propertys;
		this.tSopContent = tSopContent;
	}
	
	/**
	 * A property whose name already exists replaces the earlier one.
	 */
	public void addProperty(TSopProperty tSopProperty){
		if(null!=propertys){
			propertys.put(tSopProperty.getName(), tSopProperty);
		}
	}
	
	public TSopProperty getProperty(String name){
		if(null!=propertys){
			return propertys.get(name);
		}else{
			return null;
		}
	}
	
	/**
	 * The default covers a missing map or a missing property, but a property whose value is null
	 * returns null.
	 */
	public String getPropertyVal(String name, String defaultVal){
		if(null!=propertys){
			TSopProperty tSopProperty = propertys.get(name);
			if(null == tSopProperty){
				return defaultVal;
			}else{
				return tSopProperty.getValue();
			}
		}else{
			return defaultVal;
		}
	}	
	
	public Map<String, TSopProperty> getPropertys() {
		return propertys;
	}

	public void setPropertys(Map<String, TSopProperty> propertys) {
		this.propertys = propertys;
	}

	public void addElement(TSopElement tSopElement){
		if(null!=tSopContent){
			tSopContent.addElement(tSopElement);
		}
	}
	
	public List<TSopElement> getElements() {
		return tSopContent.getElements();
	}

	public void setElements(List<TSopElement> elements) {
		tSopContent.setElements(elements);
	}
	
	public TSopElement getElement(String name){
		return tSopContent.getElement(name);
	}
	
	public int getTotalLength() {
		return tSopContent.getTotalLength();
	}
	
	public byte[] toBytes() {
		return tSopContent.toBytes();
	}
	
	/**
	 * Wraps the array, so parsing starts at offset 0.
	 */
	public void parseBytes(byte[] bytes){
		parseBytes(ByteBuffer.wrap(bytes));
	}
	
	public void parseBytes(ByteBuffer byteBuffer){
		tSopContent.parseBytes(byteBuffer);
	}
	
}
