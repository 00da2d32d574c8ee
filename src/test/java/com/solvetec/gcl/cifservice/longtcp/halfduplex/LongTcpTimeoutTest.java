package com.solvetec.gcl.cifservice.longtcp.halfduplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.cifservice.shorttcp.ShortTcpConnectorTest;
import com.solvetec.gcl.content.cstr.ContentStr;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Passive mode against a peer that accepts but never answers: the timer answers "timeout".
 */
public class LongTcpTimeoutTest {

	/** A passive LongTcp service framing ContentStr with a 4-digit decimal length. */
	public static String xml(int localport, int peerport, int timeout) {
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

	@Test(timeout = 10000)
	public void callerGetsTimeoutWhenNoReplyComes() throws Exception {
		final ServerSocket peer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					peer.accept();
				} catch (Exception e) {
				}
			}
		}.start();
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml(ShortTcpConnectorTest.freePort(), peer.getLocalPort(), 1000), null);
		GCL.getSC().start();
		ContentStr q = new ContentStr();
		q.setStr("b000000000004");
		long t0 = System.currentTimeMillis();
		assertEquals("timeout", ((ContentStr) GCL.getSC().sendRequest("test", "LongTcp", q).getContent()).getStr());
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
	}
}
