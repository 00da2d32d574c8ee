/*
 * Starts two instances of the same SP service from an inline config: one listens on a port and
 * forwards to an in-test servlet, the other is a client given three peers, and only the last of
 * them has a listener. A burst of sixteen concurrent requests drives the client through failover
 * all at once. One real request must then come back acked with stat 0 and errmsg ok. The forwarded
 * map reaches the test only through the static queue that the servlet fills.
 */
package com.solvetec.gcl.cifservice.sp;

import static com.solvetec.gcl.cifservice.shorttcp.ShortTcpConnectorTest.freePort;
import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.content.cmap.ContentMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * An SP client whose first two peers are not listening fails over to an SP listener instance, which
 * acks and forwards the map to its "to".
 */
public class TcpConnectSpService1Test {

	/**
	 * Static because the framework builds Sink from its class name, so this queue is the only way
	 * back to the test; it collects every forwarded map, including the empty ones sent by the
	 * burst.
	 */
	static final LinkedBlockingQueue<ContentMap> received = new LinkedBlockingQueue<ContentMap>();

	/** The listener's "to": keeps what it is sent. */
	public static class Sink extends GCLServlet {
		public void procInit() {
		}

		public void procRequest(Request request, Response response) {
			received.add((ContentMap) request.getContent());
		}
	}

	@Test(timeout = 20000)
	public void clientFailsOverAndListenerAcksAndForwards() throws Exception {
		// All three are local ports, but the config starts a listener only on listen, so the
		// client's first two peers have nothing to accept and it must move on to the third.
		int down = freePort(), down2 = freePort(), listen = freePort();
		String xml = "<gcl>"
				+ "<service><type>service</type><name>SpListen</name><class>" + TcpConnectSpService1.class.getName() + "</class>"
				+ "<config><para><name>localport</name><value>" + listen + "</value></para>"
				+ "<para><name>to</name><value>Sink</value></para></config></service>"
				+ "<service><type>servlet</type><name>Sink</name><class>" + Sink.class.getName() + "</class></service>"
				+ "<service><type>service</type><name>SpClient</name><class>" + TcpConnectSpService1.class.getName() + "</class>"
				+ "<config><para><name>peerip</name><value>127.0.0.1,127.0.0.1,127.0.0.1</value></para>"
				+ "<para><name>peerport</name><value>" + down + "," + down2 + "," + listen + "</value></para>"
				+ "<para><name>connecttimes</name><value>1</value></para>"
				+ "<para><name>clienttimeout</name><value>5000</value></para></config></service>"
				+ "</gcl>";
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml, null);
		GCL.getSC().start();
		// Polls until the listener reports itself initialised, so the client's requests find the
		// third peer already accepting.
		while (!GCL.getSC().services.get("SpListen").isInited)
			Thread.sleep(10);
		// Callers that fail over together must leave the client on the last peer.
		final CountDownLatch go = new CountDownLatch(1);
		Thread[] burst = new Thread[16];
		for (int i = 0; i < burst.length; i++) {
			burst[i] = new Thread() {
				public void run() {
					try {
						go.await();
						// Exceptions are swallowed: the burst only has to push the client through
						// failover at the same moment, and its acks are not checked.
						GCL.getSC().sendRequest("test", "SpClient", new ContentMap());
					} catch (Exception e) {
					}
				}
			};
			burst[i].start();
		}
		go.countDown();
		for (Thread t : burst)
			t.join();
		ContentMap m = new ContentMap();
		m.set("mobile", "13800000000");
		m.set("content", "hello 短信");
		ContentMap ack = (ContentMap) GCL.getSC().sendRequest("test", "SpClient", m).getContent();
		assertEquals("0", ack.gets("stat"));
		assertEquals("ok", ack.gets("errmsg"));
		ContentMap got;
		// Skips the empty maps the burst forwarded until one carries a mobile; if nothing arrives
		// within five seconds, poll returns null and the next call fails the test with a
		// NullPointerException.
		do
			got = received.poll(5, TimeUnit.SECONDS);
		while (got.gets("mobile") == null);
		assertEquals("13800000000", got.gets("mobile"));
		assertEquals("hello 短信", got.gets("content"));
	}
}
