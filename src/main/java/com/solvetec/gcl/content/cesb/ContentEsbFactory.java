/*
 * Static helpers that build ContentEsb messages: empty request and response templates, messages
 * parsed from a template file or from a ContentXml root, and the reverse ContentXml view.
 * getCommandEl and getResponseEl build head field lists as plain EsbBase name and text pairs in a
 * fixed order, ready for callers to set into an EsbHead. Every conversion creates a new EsbPackage
 * for the mapping.
 */
package com.solvetec.gcl.content.cesb;

import com.solvetec.gcl.content.cesb.entity.EsbBase;
import com.solvetec.gcl.content.cesb.entity.EsbBody;
import com.solvetec.gcl.content.cesb.entity.EsbExtAttributes;
import com.solvetec.gcl.content.cesb.entity.EsbHead;
import com.solvetec.gcl.content.cesb.entity.EsbRequest;
import com.solvetec.gcl.content.cesb.entity.EsbResponse;
import com.solvetec.gcl.content.cesb.pack.EsbPackage;
import com.solvetec.gcl.content.cxml.ContentXml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ContentEsbFactory {
	
	public static ContentEsb getReqTemplate() {
		ContentEsb c_esb = new ContentEsb();
		c_esb.setHead(new EsbHead());
		c_esb.setBody(new EsbBody());
		// The head starts with the seven command fields, each with empty text, so later code can
		// fill them in with setChildElementText.
		c_esb.getHead().setElements(getCommandEl("", "", "", "", "", "", ""));
		c_esb.getBody().setRequest(new EsbRequest());
		c_esb.getBody().setExtAttributes(new EsbExtAttributes());
		return c_esb;
	}
	
	public static ContentEsb getRespTemplate(final ContentEsb reqc_esb) {
		ContentEsb c_esb = null;
		if(reqc_esb == null) {
			c_esb = getReqTemplate();
		} else {
			// The copy gets the request's root name, head and body; their child lists are new
			// lists but still share the child elements with the request. Without a request, a
			// fresh template is used instead.
			c_esb = reqc_esb.copy();
		}
		// Either way the body gets a new, empty response.
		c_esb.getBody().setResponse(new EsbResponse());
		return c_esb;
	}
	
	public static ContentEsb getTemplate(final String templatePath) throws DocumentException {
		SAXReader sr = new SAXReader();
		// The template file's root element is mapped as a whole, the same way decoded messages
		// are.
		Element rootEl = sr.read(new File(templatePath)).getRootElement();
		EsbPackage esbPackage = new EsbPackage();
		return esbPackage.getCEsbByRootEL(rootEl);
	}
	
	public static ContentEsb getEsbByDocXml(final ContentXml c_xml) {
		Element rootEl = c_xml.getRoot();
		EsbPackage esbPackage = new EsbPackage();
		return esbPackage.getCEsbByRootEL(rootEl);
	}
	
	public static ContentXml getXmlByEsb(final ContentEsb c_esb) {
		EsbPackage esbPackage = new EsbPackage();
		ContentXml xml = new ContentXml();
		xml.setRoot(esbPackage.getRootEl(c_esb));
		return xml;
	}
	
	/**
	 * The list keeps the parameter order, with one element per field named by the EsbHead
	 * constants.
	 */
	public static List<EsbBase> getCommandEl(final String service_sn, final String service_id, final String requester_id,
			final String branch_id, final String channel_id, final String service_time, final String version_id) {
		List<EsbBase> elements = new ArrayList<EsbBase>();
		elements.add(new EsbBase(EsbHead.SERVICE_SN, service_sn));
		elements.add(new EsbBase(EsbHead.SERVICE_ID, service_id));
		elements.add(new EsbBase(EsbHead.REQUESTER_ID, requester_id));
		elements.add(new EsbBase(EsbHead.BRANCH_ID, branch_id));
		elements.add(new EsbBase(EsbHead.CHANNEL_ID, channel_id));
		elements.add(new EsbBase(EsbHead.SERVICE_TIME, service_time));
		elements.add(new EsbBase(EsbHead.VERSION_ID, version_id));
		return elements;
	}
	
	public static List<EsbBase> getResponseEl(final String status, final String code, final String desc,
			final String requester_code, final String requester_desc) {
		List<EsbBase> elements = new ArrayList<EsbBase>();
		elements.add(new EsbBase(EsbHead.STATUS, status));
		elements.add(new EsbBase(EsbHead.CODE, code));
		elements.add(new EsbBase(EsbHead.DESC, desc));
		elements.add(new EsbBase(EsbHead.REQUESTER_CODE, requester_code));
		elements.add(new EsbBase(EsbHead.REQUESTER_DESC, requester_desc));
		return elements;
	}
	
	public static List<EsbBase> getResponseEl(final HashMap<?, ?> respMap) {
		List<EsbBase> elements = new ArrayList<EsbBase>();
		// A missing key gives an element with null text, and a value that is not a String fails
		// the cast with ClassCastException.
		elements.add(new EsbBase(EsbHead.STATUS, (String)respMap.get("status")));
		elements.add(new EsbBase(EsbHead.CODE, (String)respMap.get("code")));
		elements.add(new EsbBase(EsbHead.DESC, (String)respMap.get("desc")));
		elements.add(new EsbBase(EsbHead.REQUESTER_CODE, (String)respMap.get("requester_code")));
		elements.add(new EsbBase(EsbHead.REQUESTER_DESC, (String)respMap.get("requester_desc")));
		return elements;
	}
}
