/*
 * A serializable name and value pair for one package property, with plain getters and setters and
 * no checks.
 */
package com.solvetec.gcl.content.ctsop.pack;

import java.io.Serializable;

/**
 * 描述：包属性
 */
public class TSopProperty implements Serializable {
	private String name;		//属性名称
	private String value;		//属性值

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
