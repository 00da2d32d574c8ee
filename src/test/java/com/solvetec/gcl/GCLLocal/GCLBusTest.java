/*
 * Loads two servlets from an XML string into the shared GCL centre. A relays what it gets to B,
 * named by its "to" parameter. B answers with its "who" value, or throws when the request carries
 * "fail". The tests check reply routing, error reporting, charset handling on load, and shutdown.
 * Name-ascending order runs the unload test last, because the other tests need the running pools.
 */
package com.solvetec.gcl.GCLLocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.cmap.ContentMap;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bus as gcl.xml wires it: servlets call each other through GCL.
 * unLoadGCL shuts the pools down for good, so its test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GCLBusTest {

	/**
	 * Set by Relay.procStop. It is volatile so the test thread sees the write from whichever
	 * thread calls procStop.
	 */
	static volatile boolean stopped;

	/** Forwards the request to its "to" and answers with the reply plus the reply's from/to. */
	public static class Relay extends GCLServlet {
		public void procInit() {
		}

		public void procRequest(Request request, Response response) throws ServiceException {
			// B's reply content is reused as A's own answer, so the "who" field that B set reaches
			// the outer caller.
			Response r = sendRequestTo(getConfig().gets("to"), request.getContent());
			ContentMap m = (ContentMap) r.getContent();
			// The test expects "B" and "A" here, the reverse of the from and to on A's request to
			// B.
			m.set("replyFrom", r.getFrom());
			m.set("replyTo", r.getTo());
			response.setContent(m);
			response.send();
		}

		public void procStop() {
			stopped = true;
		}
	}

	/** Answers with "who", or throws when asked to. */
	public static class Answer extends GCLServlet {
		public void procInit() {
		}

		public void procRequest(Request request, Response response) {
			ContentMap m = (ContentMap) request.getContent();
			// Any non-null "fail" entry makes B throw. The test expects this message inside the
			// ServiceException the caller gets.
			if (m.get("fail") != null)
				throw new IllegalStateException("asked to fail");
			m.set("who", getConfig().gets("who"));
			response.setContent(m);
			response.send();
		}
	}

	@BeforeClass
	public static void load() throws Exception {
		String xml = "<gcl>"
				+ "<service><type>servlet</type><name>A</name><class>" + Relay.class.getName() + "</class>"
				+ "<config><para><name>to</name><value>B</value></para></config></service>"
				+ "<service><type>servlet</type><name>B</name><class>" + Answer.class.getName() + "</class>"
				+ "<config><para><name>who</name><value>servlet B</value></para></config></service>"
				+ "</gcl>";
		// The third argument is the charset; null is passed for this ASCII-only config.
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml, null);
		GCL.getSC().start();
	}

	@Test
	public void busReturnsReplyWithFromAndToSwapped() throws Exception {
		// The outer caller is "test". The empty content gains who, replyFrom and replyTo on its
		// way back.
		ContentMap m = (ContentMap) GCL.getSC().sendRequest("test", "A", new ContentMap()).getContent();
		assertEquals("servlet B", m.get("who"));
		assertEquals("B", m.get("replyFrom"));
		assertEquals("A", m.get("replyTo"));
	}

	@Test
	public void errorsReachCallerAsServiceException() {
		try {
			// No service named "nobody" is loaded, so the send must throw rather than return.
			GCL.getSC().sendRequest("test", "nobody", new ContentMap());
			fail();
		} catch (ServiceException e) {
			assertEquals(4, e.getCode());
		}
		ContentMap m = new ContentMap();
		m.set("fail", "1");
		try {
			GCL.getSC().sendRequest("test", "B", m);
			fail();
		} catch (ServiceException e) {
			assertTrue(e.getMessage().contains("asked to fail"));
		}
	}

	@Test
	public void loadKeepsNonAsciiValuesInGivenCharset() throws Exception {
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), "<gcl><service><type>servlet</type><name>C</name><class>"
				+ Answer.class.getName() + "</class><config><para><name>who</name><value>服务C</value></para></config></service></gcl>", "GBK");
		// Reads C's parsed config straight from the services map, to check that the Chinese value
		// survived loading with GBK.
		assertEquals("服务C", GCL.getSC().services.get("C").config.gets("who"));
	}

	@Test(timeout = 10000)
	public void unloadStopsServletsAndLaterRequestsFail() throws Exception {
		GCL.getSC().sendRequest("test", "A", new ContentMap());
		// Shuts the pools down. Relay.procStop must have run by the time this returns, setting
		// stopped.
		GCLLoder.unLoadGCL();
		assertTrue(stopped);
		try {
			GCL.getSC().sendRequest("test", "B", new ContentMap());
			fail();
		} catch (ServiceException e) {
			// Later sends must be refused by the stopped pool, and the refusal text appears in the
			// ServiceException message.
			assertTrue(e.getMessage().contains("Rejected"));
		}
	}
}
