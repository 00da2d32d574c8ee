/*
 * Body section named Service_Body. Its request, extension attributes and response sit in their own
 * fields beside the inherited child list, so toString and clone handle them separately.
 */
package com.solvetec.gcl.content.cesb.entity;

public class EsbBody extends EsbBase {
	
	public static final String BODY_ELEMENT_NAME = "Service_Body";
	
	public EsbBody() {
		setName(BODY_ELEMENT_NAME);
	}
	
	private EsbRequest request;
	private EsbExtAttributes extAttributes;
	private EsbResponse response;
	
	public EsbRequest getRequest() {
		return request;
	}
	public void setRequest(EsbRequest request) {
		this.request = request;
	}
	public EsbExtAttributes getExtAttributes() {
		return extAttributes;
	}
	public void setExtAttributes(EsbExtAttributes extAttributes) {
		this.extAttributes = extAttributes;
	}
	public EsbResponse getResponse() {
		return response;
	}
	public void setResponse(EsbResponse response) {
		this.response = response;
	}
	
	public String toString() {
		StringBuffer strb = new StringBuffer(1024);
		// The body's own node comes first, then the request, extension attributes and response,
		// each only if it is set.
		strb.append(super.toString());
		if(request != null) {
			strb.append(request.toString());
		}
		if(extAttributes != null) {
			strb.append(extAttributes.toString());
		}
		if(response != null) {
			strb.append(response.toString());
		}
		return strb.toString();
	}
	
	protected Object clone() {
		// super.clone shares the three part fields, so each part that is set is replaced with its
		// own clone. That clone copies the part's child list but shares its child nodes.
		EsbBody body = (EsbBody)super.clone();
		if(request != null) body.request = (EsbRequest)request.clone();
		if(extAttributes != null) body.extAttributes = (EsbExtAttributes)extAttributes.clone();
		if(response != null) body.response = (EsbResponse)response.clone();
		return body;
	}
}
