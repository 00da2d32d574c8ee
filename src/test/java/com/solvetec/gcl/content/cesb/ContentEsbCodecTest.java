/*
 * Decodes one ESB Service document, reads header, request and ext_attributes fields, and checks
 * that it encodes back to the identical string. The other tests build a response template from the
 * same request and copy its header.
 */
package com.solvetec.gcl.content.cesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.solvetec.gcl.content.cesb.entity.EsbBase;
import com.solvetec.platform.Config;

import org.dom4j.Element;
import org.junit.Test;

/**
 * ESB Service documents: Service_Header and Service_Body (request, ext_attributes, response).
 */
public class ContentEsbCodecTest {
	static final String REQ = "<Service><Service_Header><service_sn>0001</service_sn><service_id>Q8803</service_id></Service_Header>"
			+ "<Service_Body><request><ACCTNO>6222300015371401</ACCTNO></request>"
			+ "<ext_attributes><INM-TELLER-ID>T001</INM-TELLER-ID></ext_attributes></Service_Body></Service>";

	@Test
	public void serviceDecodesAndEncodesBack() throws Exception {
		ContentEsb esb = (ContentEsb) new ContentEsbCodec().decode(REQ.getBytes(), new Config()).content;
		assertEquals("Q8803", esb.getHead().getElementsText("service_id"));
		assertEquals("6222300015371401", esb.getBody().getRequest().getElementsText("ACCTNO"));
		assertEquals("T001", esb.getBody().getExtAttributes().getElementsText("INM-TELLER-ID"));
		// Byte-for-byte equality: encode adds no declaration or whitespace to this document.
		assertEquals(REQ, new String(new ContentEsbCodec().encode(esb, new Config())));
	}

	@Test
	public void respTemplateCarriesHeaderAndAddsResponse() throws Exception {
		ContentEsb req = (ContentEsb) new ContentEsbCodec().decode(REQ.getBytes(), new Config()).content;
		// The template is built from the decoded request and turned back into XML so its shape can
		// be checked by path.
		Element root = ContentEsbFactory.getXmlByEsb(ContentEsbFactory.getRespTemplate(req)).getRoot();
		assertEquals("0001", root.selectSingleNode("Service_Header/service_sn").getText());
		assertNotNull(root.selectSingleNode("Service_Body/response"));
		// Building the template leaves the request itself without a response element.
		assertNull(req.getBody().getResponse());
	}

	@Test
	public void copyKeepsItsOwnChildrenAndMissingPathGivesNull() throws Exception {
		EsbBase head = ((ContentEsb) new ContentEsbCodec().decode(REQ.getBytes(), new Config()).content).getHead();
		EsbBase copy = head.copy();
		copy.addChildElement(new EsbBase("x", "1"));
		copy.removeChildElement("service_sn");
		// The head still has its two children, service_sn and service_id, so the copy owns its own
		// child list and changes to it never reach the original.
		assertEquals(2, head.getElements().size());
		assertEquals("0001", head.getElementsText("service_sn"));
		// A dotted path whose first segment does not exist gives null rather than throwing.
		assertNull(head.getElementsTextByNames("none.service_id"));
	}
}
