/*
 * Starts a card test server on a free port, backed by a Tagger service. Tagger echoes each
 * request's text followed by "@" and the pk1 value from its request config. A loopback client
 * sends two 8-digit length-prefixed frames on one socket and expects each reply tagged with its
 * own address. It then half-closes the socket and expects the server to close its end as well.
 */
package com.solvetec.gcl.cifservice.cardtest;

import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.cifservice.longtcp.halfduplex.test.BankMasterTest;
import com.solvetec.gcl.cifservice.shorttcp.ShortTcpConnectorTest;
import com.solvetec.gcl.content.cstr.ContentStr;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

/**
 * The card test server keeps a terminal's connection open, answers every frame on it and closes it
 * when the terminal leaves.
 */
public class TcpConnectCardTestSvrTest {

	/** Answers with the request text plus the connection key the server passed as pk1. */
	public static class Tagger extends BankMasterTest {
		public void procRequest(Request request, Response response) throws ServiceException {
			ContentStr c = new ContentStr();
			// The test expects pk1 to be the client's address as the server sees it, so each reply
			// shows which connection it came in on.
			c.setStr(request.getContent() + "@" + request.getCfg().gets("pk1"));
			response.setContent(c);
			response.send();
		}
	}

	/**
	 * Reads one reply frame: an 8-byte ASCII decimal length, then that many body bytes. For
	 * example, "00000003one" has length 3 and gives "one".
	 */
	static String read(DataInputStream in) throws Exception {
		byte[] len = new byte[8];
		in.readFully(len);
		byte[] body = new byte[Integer.parseInt(new String(len, "US-ASCII"))];
		in.readFully(body);
		return new String(body, "US-ASCII");
	}

	@Test(timeout = 20000)
	public void answersTwoFramesOnOneConnectionAndClosesItWhenTerminalLeaves() throws Exception {
		int port = ShortTcpConnectorTest.freePort();
		// packLen 8 with dataType 10, fill 0 and mode C gives an 8-digit zero-filled decimal
		// length that counts only the body. This matches the frames written and read below.
		String xml = "<gcl><service><type>service</type><name>Tag</name><class>" + Tagger.class.getName()
				+ "</class></service><service><type>service</type><name>Card</name><class>"
				+ TcpConnectCardTestSvr.class.getName() + "</class><config>"
				+ "<para><name>localport</name><value>" + port + "</value></para>"
				+ "<para><name>to</name><value>Tag</value></para>"
				+ "<paraxml><name>pack_property</name><value><isHex>false</isHex><dataType>10</dataType>"
				+ "<isFirst>true</isFirst><packStart>0</packStart><packLen>8</packLen><packFill>0</packFill>"
				+ "<mode>C</mode><lib>com.solvetec.gcl.content.cstr.ContentStrCodec</lib></value></paraxml>"
				+ "</config></service></gcl>";
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml, null);
		GCL.getSC().start();

		Socket sock = null;
		// The listener may not be bound yet right after start, so refused connects are retried
		// every 20 ms. The exception from the attempt after more than 100 refusals is rethrown.
		for (int i = 0; sock == null; i++) {
			try {
				sock = new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 100)
					throw e;
				Thread.sleep(20);
			}
		}
		try {
			sock.setSoTimeout(10000);
			OutputStream out = sock.getOutputStream();
			DataInputStream in = new DataInputStream(sock.getInputStream());
			String pk = "/127.0.0.1:" + sock.getLocalPort();
			// 00000003 is the length of "one"; below, 00000005 is the length of "three".
			out.write("00000003one".getBytes("US-ASCII"));
			assertEquals("one@" + pk, read(in));
			out.write("00000005three".getBytes("US-ASCII"));
			assertEquals("three@" + pk, read(in));
			// The terminal leaves: the server stops reading on it and closes its end.
			sock.shutdownOutput();
			// A read of -1 means the server closed its end after seeing end of stream. The 10 s
			// socket timeout turns a server that never closes into a failure.
			assertEquals(-1, in.read());
		} finally {
			sock.close();
		}
	}
}
