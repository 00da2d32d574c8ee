/*
 * Runs passive-mode LongTcpHalfDuplexService instances against peers that accept a connection,
 * read frames and never reply. Each caller must get the string "timeout" after the configured 1000
 * ms. Two overlapping callers share one service, while a second service with its own peer runs
 * alongside. Each peer queues the bodies it reads, so the test also checks that the requests
 * really went out.
 */
package com.solvetec.gcl.cifservice.longtcp.halfduplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.cifservice.shorttcp.ShortTcpConnectorTest;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Passive mode against peers that accept but never answer: the timer answers "timeout".
 */
public class LongTcpTimeoutTest {

	/** A passive LongTcp service framing ContentStr with a 4-digit decimal length. */
	public static String xml(int localport, int peerport, int timeout) {
		// Frames use a 4-digit zero-filled decimal length that counts only the body, the same
		// layout silentPeer parses.
		return "<gcl><service><type>service</type><name>LongTcp</name><class>" + LongTcpHalfDuplexService.class.getName()
				+ "</class><config>"
				+ "<para><name>localport</name><value>" + localport + "</value></para>"
				+ "<para><name>peerip</name><value>127.0.0.1</value></para>"
				+ "<para><name>peerport</name><value>" + peerport + "</value></para>"
				+ "<para><name>role</name><value>passive mode</value></para>"
				+ "<para><name>timeout</name><value>" + timeout + "</value></para>"
				+ "<paraxml><name>pack_property</name><value><dataType>10</dataType><isFirst>true</isFirst>"
				+ "<packStart>0</packStart><packLen>4</packLen><packFill>0</packFill><mode>C</mode>"
				+ "<lib>com.solvetec.gcl.content.cstr.ContentStrCodec</lib></value></paraxml>"
				+ "</config></service></gcl>";
	}

	/** A peer that reads frames and never answers; the bodies it gets go to the returned queue. */
	static LinkedBlockingQueue<String> silentPeer(final ServerSocket peer) {
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		new Thread() {
			public void run() {
				// Accepts one connection and reads length-prefixed frames until the stream fails.
				// Any exception ends the thread silently.
				try {
					DataInputStream in = new DataInputStream(peer.accept().getInputStream());
					while (true) {
						byte[] b = new byte[4];
						in.readFully(b);
						// For example, the header "0013" gives a 13-byte body such as
						// "b000000000004".
						b = new byte[Integer.parseInt(new String(b))];
						in.readFully(b);
						got.add(new String(b));
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return got;
	}

	/** Two services, each with its own silent peer; callers sharing a key prefix each get their timeout. */
	@Test(timeout = 20000)
	public void callerGetsTimeoutWhenNoReplyComes() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// Binding port 0 on loopback lets the system pick free ports for both peers.
		ServerSocket p1 = new ServerSocket(0, 50, lo), p2 = new ServerSocket(0, 50, lo);
		LinkedBlockingQueue<String> one = silentPeer(p1), two = silentPeer(p2);
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml(ShortTcpConnectorTest.freePort(), p1.getLocalPort(), 1000), null);
		// The second copy is renamed to LongTcpB by string replacement, so both services can be
		// registered together.
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml(0, p2.getLocalPort(), 1000).replace(">LongTcp<", ">LongTcpB<"), null);
		GCL.getSC().start();
		long t0 = System.currentTimeMillis();
		// The reply must not arrive before the timeout, so at least 1000 ms must pass.
		assertEquals("timeout", ShortTcpConnectorTest.roundTrip("LongTcp", "b000000000004"));
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
		final String[] first = new String[1];
		Thread t = new Thread() {
			public void run() {
				try {
					first[0] = ShortTcpConnectorTest.roundTrip("LongTcp", "b000000000005");
				} catch (Exception e) {
				}
			}
		};
		t.start();
		// The pause lets the background request be waiting when the second request, which shares
		// its "b00000000000" prefix, is sent.
		Thread.sleep(200);
		assertEquals("timeout", ShortTcpConnectorTest.roundTrip("LongTcp", "b000000000006"));
		t.join();
		// Each of the two overlapping callers must have received its own timeout answer.
		assertEquals("timeout", first[0]);
		assertEquals("timeout", ShortTcpConnectorTest.roundTrip("LongTcpB", "c000000000007"));
		// poll takes only the first body each peer read: LongTcp's first request reached peer one,
		// and LongTcpB's request reached peer two.
		assertEquals("b000000000004", one.poll(5, TimeUnit.SECONDS));
		assertEquals("c000000000007", two.poll(5, TimeUnit.SECONDS));
	}
}
