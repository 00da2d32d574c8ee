/*
 * Body part whose element name is fixed to request at construction.
 */
package com.solvetec.gcl.content.cesb.entity;

public class EsbRequest extends EsbBase{
	
	public static final String REQUEST_ELEMENT_NAME = "request";
	
	public EsbRequest() {
		setName(REQUEST_ELEMENT_NAME);
	}
}
