/*
 * Body part whose element name is fixed to ext_attributes at construction.
 */
package com.solvetec.gcl.content.cesb.entity;

public class EsbExtAttributes extends EsbBase{
	public static final String EXTATTRIBUTES_ELEMENT_NAME = "ext_attributes";
	
	public EsbExtAttributes() {
		setName(EXTATTRIBUTES_ELEMENT_NAME);
	}
}
