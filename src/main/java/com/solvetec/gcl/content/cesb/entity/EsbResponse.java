/*
 * Body part named response, which ContentEsbFactory.getRespTemplate sets fresh on replies.
 */
package com.solvetec.gcl.content.cesb.entity;

public class EsbResponse extends EsbBase {

	public static final String RESPONSE_ELEMENT_NAME = "response";
	
	public EsbResponse() {
		setName(RESPONSE_ELEMENT_NAME);
	}
}
