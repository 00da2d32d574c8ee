/*
 * Loads client and listener pairs for three short-connection connector classes into the shared GCL
 * centre. Each listener forwards to an echo or a recording echo. A flood listener and three
 * clients aimed at a port nothing listens on are loaded too. The tests round-trip text through
 * each pair, check GBK with containHeadLength off, and check that reply mode acks while still
 * forwarding the request. They also check that a full pool closes a discarded connection, and that
 * refused connects give code 1. freePort, roundTrip and floodClosesDiscardedConnection are public
 * and are reused by the HTTP and long-TCP tests.
 */
package com.solvetec.gcl.cifservice.shorttcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.cifservice.longtcp.halfduplex.test.BankMasterTest;
import com.solvetec.gcl.content.cstr.ContentStr;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each short-connection connector as a client talking to a second instance of itself listening
 * on loopback, with the echo service behind the listener.
 */
public class ShortTcpConnectorTest {

	/**
	 * Codec class names placed in each service's pack_property lib.
	 */
	static final String STR = "com.solvetec.gcl.content.cstr.ContentStrCodec";
	static final String XML = "com.solvetec.gcl.content.cxml.ContentXmlCodec";
	/**
	 * Filled by Recorder on the listener side, so the reply-mode test can see what was forwarded.
	 * It is static and shared by all tests.
	 */
	static final LinkedBlockingQueue<ContentXml> forwarded = new LinkedBlockingQueue<ContentXml>();
	/**
	 * Listener port of F3, the flood target; set once in load.
	 */
	static int floodPort;

	/** Records what reaches it and answers with it. */
	public static class Recorder extends BankMasterTest {
		/**
		 * Keeps the request content, which must be a ContentXml or the cast fails. It then lets
		 * BankMasterTest's procRequest answer.
		 */
		public void procRequest(Request request, Response response) throws ServiceException {
			forwarded.add((ContentXml) request.getContent());
			super.procRequest(request, response);
		}
	}

	/** A free loopback port for a listener. */
	public static int freePort() throws Exception {
		// Binding port 0 makes the system pick a free port, which is released at once for a
		// service to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * paras is a comma-separated list of name=value pairs, and each pair becomes a para element.
	 * For example, "localport=5000,to=Echo" gives two paras. paras must hold at least one pair,
	 * since an empty entry has no value part. extraPack is raw XML appended inside pack_property
	 * after lib.
	 */
	static String service(String name, Class<? extends GCLService> cls, String paras, String lib, String extraPack) {
		StringBuilder sb = new StringBuilder("<service><type>service</type><name>" + name + "</name><class>"
				+ cls.getName() + "</class><config>");
		for (String p : paras.split(",")) {
			String[] kv = p.split("=");
			sb.append("<para><name>" + kv[0] + "</name><value>" + kv[1] + "</value></para>");
		}
		return sb + "<paraxml><name>pack_property</name><value><dataType>10</dataType><isFirst>true</isFirst>"
				+ "<packStart>0</packStart><packLen>8</packLen><packFill>0</packFill><mode>C</mode><lib>" + lib
				+ "</lib>" + extraPack + "</value></paraxml></config></service>";
	}

	/**
	 * Connects to a listener with prothread=1 until its pool is full: one worker per core and 100
	 * queued connections wait for data, so the last connection pushes the first queued one out,
	 * whose socket must then be closed.
	 */
	public static void floodClosesDiscardedConnection(int port) throws Exception {
		List<Socket> socks = new ArrayList<Socket>();
		try {
			// Opens 101 connections plus one per available processor. Refused connects are retried
			// every 20 ms, and the exception from the attempt after more than 100 refusals is
			// rethrown.
			for (int i = 0; socks.size() < 101 + Runtime.getRuntime().availableProcessors(); i++) {
				try {
					socks.add(new Socket("127.0.0.1", port));
				} catch (ConnectException e) {
					if (i > 100)
						throw e;
					Thread.sleep(20);
				}
			}
			// Index 1 is the connection the helper expects to be dropped. A read of -1 within 5 s
			// shows its socket was closed; a timeout fails the test instead.
			socks.get(1).setSoTimeout(5000);
			assertEquals(-1, socks.get(1).getInputStream().read());
		} finally {
			for (Socket s : socks)
				s.close();
		}
	}

	/** A client and its listener (forwarding to "to") on a free port. */
	static String pair(String name, Class<? extends GCLService> cls, String to, String lib, String paras)
			throws Exception {
		// The listener, named name plus "L", binds the free port and forwards to "to". The client,
		// named name, connects with connecttimes 200. Both get the extra paras, which must
		// therefore begin with a comma, as ",reply=true" does.
		int port = freePort();
		return service(name + "L", cls, "localport=" + port + ",to=" + to + paras, lib, "")
				+ service(name, cls, "peerip=127.0.0.1,peerport=" + port + ",connecttimes=200" + paras, lib, "");
	}

	@BeforeClass
	public static void load() throws Exception {
		// dead is a port that was freed again and is used only as a peerport, so the three Dead
		// clients are refused.
		floodPort = freePort();
		int dead = freePort();
		String xml = "<gcl>"
				+ "<service><type>service</type><name>Echo</name><class>" + BankMasterTest.class.getName()
				+ "</class></service>"
				+ "<service><type>service</type><name>Rec</name><class>" + Recorder.class.getName()
				+ "</class></service>"
				+ pair("S1", TcpConnectBankService1.class, "Echo", STR, "")
				+ pair("S1ack", TcpConnectBankService1.class, "Rec", XML, ",reply=true")
				+ pair("S2", TcpConnectBankService2.class, "Echo", STR, "")
				+ pair("S2eb", TcpConnectBankService2.class, "Echo", STR, ",containHeadLength=false,charset=GBK")
				+ pair("S3", TcpConnectBankService3.class, "Echo", STR, "")
				+ service("F3", TcpConnectBankService3.class, "localport=" + floodPort + ",to=Echo,prothread=1", STR, "")
				+ service("Dead", TcpConnectBankService1.class, "peerport=" + dead + ",connecttimes=1", STR, "")
				+ service("Dead2", TcpConnectBankService2.class, "peerport=" + dead + ",connecttimes=1", STR, "")
				+ service("Dead3", TcpConnectBankService3.class, "peerport=" + dead + ",connecttimes=1", STR, "")
				+ "</gcl>";
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml, null);
		GCL.getSC().start();
	}

	public static String roundTrip(String client, String text) throws Exception {
		ContentStr c = new ContentStr();
		c.setStr(text);
		// Sends as caller "test" and returns the reply's text; the cast expects a ContentStr
		// reply.
		return ((ContentStr) GCL.getSC().sendRequest("test", client, c).getContent()).getStr();
	}

	@Test(timeout = 20000)
	public void service1EchoesThroughListener() throws Exception {
		assertEquals("hello service1", roundTrip("S1", "hello service1"));
	}

	@Test(timeout = 20000)
	public void service2EchoesWithHeaderAndGbkInEbankMode() throws Exception {
		assertEquals("hello service2", roundTrip("S2", "hello service2"));
		// S2eb runs with containHeadLength=false and GBK on both ends, and the Chinese text must
		// come back unchanged.
		assertEquals("<EBANK><A>张三</A></EBANK>", roundTrip("S2eb", "<EBANK><A>张三</A></EBANK>"));
	}

	@Test(timeout = 20000)
	public void service3EchoesThroughListener() throws Exception {
		assertEquals("hello service3", roundTrip("S3", "hello service3"));
	}

	@Test(timeout = 20000)
	public void service3ClosesConnectionDroppedFromFullPool() throws Exception {
		floodClosesDiscardedConnection(floodPort);
	}

	@Test(timeout = 20000)
	public void service1ReplyModeAcksAndStillForwards() throws Exception {
		// The request timestamp is fixed in the past, so the ack's fresh timestamp can be told
		// apart from it.
		String req = "<ROOT><HEAD><TIMESTAMP>20200101120000</TIMESTAMP></HEAD><BODY><X>1</X></BODY></ROOT>";
		ContentXml c = (ContentXml) new ContentXmlCodec().decode(req.getBytes("UTF-8"), new Config()).content;
		ContentXml ack = (ContentXml) GCL.getSC().sendRequest("test", "S1ack", c).getContent();
		// The ack carries RESULTCODE 000 and no BODY. Its HEAD/TIMESTAMP must be a 14-character
		// yyyyMMddHHmmss time within 3 s of now.
		assertEquals("000", ack.getRoot().selectSingleNode("RESULTCODE").getText());
		assertNull(ack.getRoot().selectSingleNode("BODY"));
		String ts = ack.getRoot().selectSingleNode("HEAD/TIMESTAMP").getText();
		long t = new SimpleDateFormat("yyyyMMddHHmmss").parse(ts).getTime();
		assertTrue(ts, ts.length() == 14 && Math.abs(System.currentTimeMillis() - t) < 3000);
		// The original request must still reach Rec unchanged: the same BODY, the old timestamp
		// and no RESULTCODE. poll waits up to 10 s for it.
		ContentXml got = forwarded.poll(10, TimeUnit.SECONDS);
		assertEquals("1", got.getRoot().selectSingleNode("BODY/X").getText());
		assertEquals("20200101120000", got.getRoot().selectSingleNode("HEAD/TIMESTAMP").getText());
		assertNull(got.getRoot().selectSingleNode("RESULTCODE"));
	}

	@Test(timeout = 20000)
	public void peerNotListeningGivesConnectErrorCode() throws Exception {
		// Each Dead client makes one connect attempt at the unbound port. The refusal must surface
		// as ServiceException code 1, and the client name is the assertion message.
		for (String client : new String[] { "Dead", "Dead2", "Dead3" }) {
			try {
				roundTrip(client, "x");
				fail(client);
			} catch (ServiceException e) {
				assertEquals(client, 1, e.getCode());
			}
		}
	}
}
