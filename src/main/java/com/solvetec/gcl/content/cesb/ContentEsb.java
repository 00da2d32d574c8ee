/*
 * Message content made of a root element name, a head and a body. Turning it into bytes or XML
 * goes through ContentEsbCodec, which uses EsbPackage for the element mapping. copy builds a new
 * message from copies of the head and body made by their own copy methods.
 */
package com.solvetec.gcl.content.cesb;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cesb.entity.EsbBody;
import com.solvetec.gcl.content.cesb.entity.EsbHead;
import com.solvetec.platform.Config;

public class ContentEsb extends Content {

	public static final String HEAD_NAME = "ESB_HEAD";
	public static final String BODY_NAME = "ESB_BODY";
	public static final String ROOT_NAME = "ROOT_NAME";
	
	public static final String DEAFULTROOTELEMENTNAME = "Service";

	private String rootElementName = DEAFULTROOTELEMENTNAME;
	
	private EsbHead head;
	private EsbBody body;

	public String getRootElementName() {
		return rootElementName;
	}

	public void setRootElementName(final String rootElementName) {
		this.rootElementName = rootElementName;
	}

	public EsbHead getHead() {
		return head;
	}

	public void setHead(final EsbHead head) {
		this.head = head;
	}

	public EsbBody getBody() {
		return body;
	}

	public void setBody(final EsbBody body) {
		this.body = body;
	}

	@Override
	public byte[] getBytes(final Config cfg) throws Exception {
		return ContentEsbCodec.getInstance().encode(this, cfg);
	}

	@Override
	public String getType() {
		return "my/esb";
	}
	
	public String toString() {
		StringBuffer strb = new StringBuffer(1024);
		strb.append(rootElementName);
		strb.append(":");
		strb.append("\r\n");
		if(head != null) {
			strb.append(head.toString());
		}
		if(body != null) {
			strb.append(body.toString());
		}
		return strb.toString();
	}
	
	public String asXml() throws Exception {
		// Encodes with an empty Config and turns the bytes back into text with the platform
		// default charset.
		return new String(ContentEsbCodec.getInstance().encode(this, new Config()));
	}
	
	public ContentEsb copy() {
		ContentEsb esb = new ContentEsb();
		// Head, body and root name must all be set, since each one is dereferenced here.
		esb.head = (EsbHead)head.copy();
		esb.body = (EsbBody)body.copy();
		esb.rootElementName = String.copyValueOf(rootElementName.toCharArray());
		return esb;
	}
}
