/*
 * Loads eleven services into the shared GCL centre. HTTP listeners on free loopback ports forward
 * either to the HttpTestService1 responder or to the BankMasterTest echo, and matching clients
 * post to them. The tests send Hfbx messages through each client and compare the replies. They
 * also check that a one-thread listener closes a connection pushed out of its full queue, and that
 * clients aimed at an unbound port fail with ServiceException code 1. Only p1, p2 and p3 are
 * awaited before the tests run.
 */
package com.solvetec.gcl.cifservice.http;

import static com.solvetec.gcl.cifservice.shorttcp.ShortTcpConnectorTest.floodClosesDiscardedConnection;
import static com.solvetec.gcl.cifservice.shorttcp.ShortTcpConnectorTest.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.chfbx.ContentHfbx;
import com.solvetec.gcl.content.chfbx.ContentHfbxCodec;
import com.solvetec.platform.Config;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP connectors as gcl.xml wires them, client and listener on loopback with Hfbx content:
 * HttpConnectService to the in-tree responder HttpTestService1 and to the echo BankMasterTest,
 * HttpConnectService2 to the echo.
 */
public class HttpConnectServiceTest {

	/**
	 * Shared frame settings for every service here: isFirst false, mode H+L+C, and an 8-digit
	 * zero-filled decimal length. All of them use ContentHfbxCodec, so both ends of each pair
	 * agree.
	 */
	static final String PACK = "<paraxml><name>pack_property</name><value><isFirst>false</isFirst>"
			+ "<packStart>0</packStart><packLen>8</packLen><packFill>0</packFill><mode>H+L+C</mode>"
			+ "<dataType>10</dataType><lib>com.solvetec.gcl.content.chfbx.ContentHfbxCodec</lib></value></paraxml>";

	/**
	 * Listener port of HttpFlood, set in load. It is not awaited there, because the flood helper
	 * retries its own refused connects.
	 */
	static int floodPort;

	/**
	 * Builds one service element of type service; paras is the raw inner XML of its config,
	 * inserted unescaped.
	 */
	static String service(String name, String cls, String paras) {
		return "<service><type>service</type><name>" + name + "</name><class>" + cls + "</class><config>"
				+ paras + "</config></service>";
	}

	/**
	 * The value is added by string concatenation, so both ints and strings can be passed.
	 */
	static String para(String name, Object value) {
		return "<para><name>" + name + "</name><value>" + value + "</value></para>";
	}

	/** Waits until the listener thread has bound its port. */
	static void waitListening(int port) throws Exception {
		// Each attempt opens a fresh socket with a 1 s connect timeout and closes it at once. The
		// failure on the 102nd attempt is rethrown, which bounds the wait.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				return;
			} catch (Exception e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	/** An Hfbx request laid out like HttpTestService's, with the given JYM and body. */
	static ContentHfbx hfbx(String jym, String body) throws Exception {
		// Fills the fixed-width head. JYM is left-justified in 10 characters, so "3430" becomes
		// "3430" followed by six spaces. Each %Ns with an empty string gives N spaces; for
		// example, %15s gives 15.
		String head = String.format("000000000101%-10s20110712145032%15s00000000%100s00Y040107998276%12sMOBILE  %30s",
				jym, "", "", "", "");
		// Decodes the head and body with the codec itself, so the request is a real ContentHfbx.
		// getBytes uses the platform default charset.
		return (ContentHfbx) ContentHfbxCodec.getInstance().decode((head + body).getBytes(), new Config()).content;
	}

	@BeforeClass
	public static void load() throws Exception {
		// dead is a port that was free and is only ever used as a peer address, so connects to it
		// are refused.
		int p1 = freePort(), p2 = freePort(), p3 = freePort(), dead = freePort();
		floodPort = freePort();
		// GBK is set on both ends of the echo pair and the HTTP2 pair, so each pair encodes and
		// decodes the same way.
		String gbk = para("charset", "GBK");
		String pkg = "com.solvetec.gcl.cifservice.";
		// HttpServer on p1 forwards to Bank, and HttpClient posts to it by URL. DeadClient and
		// Dead2Client target the unbound port; Dead2Client makes one connect attempt. HttpFlood
		// has prothread 1. Http2Client reaches Http2Server by peerip and peerport rather than by
		// URL.
		String xml = "<gcl>"
				+ service("Bank", pkg + "http.test.HttpTestService1", "")
				+ service("HttpServer", pkg + "http.HttpConnectService", para("localport", p1) + para("to", "Bank") + PACK)
				+ service("HttpClient", pkg + "http.HttpConnectService",
						para("peerip", "http://127.0.0.1:" + p1 + "/x") + para("clienttimeout", 5000) + PACK)
				+ service("DeadClient", pkg + "http.HttpConnectService",
						para("peerip", "http://127.0.0.1:" + dead + "/x") + para("clienttimeout", 5000) + PACK)
				+ service("Dead2Client", pkg + "http.HttpConnectService2",
						para("peerport", dead) + para("connecttimes", 1) + PACK)
				+ service("Echo", pkg + "longtcp.halfduplex.test.BankMasterTest", "")
				+ service("HttpEchoServer", pkg + "http.HttpConnectService", para("localport", p3) + para("to", "Echo") + gbk + PACK)
				+ service("HttpEchoClient", pkg + "http.HttpConnectService",
						para("peerip", "http://127.0.0.1:" + p3 + "/x") + para("clienttimeout", 5000) + gbk + PACK)
				+ service("HttpFlood", pkg + "http.HttpConnectService",
						para("localport", floodPort) + para("to", "Echo") + para("prothread", 1) + PACK)
				+ service("Http2Server", pkg + "http.HttpConnectService2", para("localport", p2) + para("to", "Echo") + gbk + PACK)
				+ service("Http2Client", pkg + "http.HttpConnectService2",
						para("peerip", "127.0.0.1") + para("peerport", p2) + para("clienttimeout", 5000) + gbk + PACK)
				+ "</gcl>";
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml, null);
		GCL.getSC().start();
		// Only p1, p2 and p3 are awaited; floodPort is left to the retrying flood helper.
		waitListening(p1);
		waitListening(p2);
		waitListening(p3);
	}

	@Test(timeout = 20000)
	public void httpClientGetsResponderReplyFor3430() throws Exception {
		// The responder must answer with the same JYM, padded so trim is needed, and with RespCode
		// 0 in its body.
		ContentHfbx reply = (ContentHfbx) GCL.getSC()
				.sendRequest("test", "HttpClient", hfbx("3430", "<ebank><UserNum>1038102362</UserNum></ebank>")).getContent();
		assertEquals("3430", reply.getHeadVal("JYM").trim());
		assertEquals("0", reply.getBody().getRoot().elementText("RespCode"));
	}

	@Test(timeout = 20000)
	public void httpClientGetsEchoedGbkContentWithLineBreaksIntact() throws Exception {
		// Mixes \n and \r\n line breaks with Chinese text, to check that neither the HTTP path nor
		// GBK alters any byte.
		ContentHfbx sent = hfbx("3431", "<ebank>\n<UserNum>1038102362</UserNum>\r\n<Memo>张\n三</Memo>\n</ebank>\n");
		ContentHfbx got = (ContentHfbx) GCL.getSC().sendRequest("test", "HttpEchoClient", sent).getContent();
		// Compares encoded bytes rather than objects, so any change to spacing, line breaks or
		// characters fails the test.
		assertArrayEquals(sent.getBytes(new Config()), got.getBytes(new Config()));
	}

	@Test(timeout = 20000)
	public void httpListenerClosesConnectionDroppedFromFullPool() throws Exception {
		// Reuses the short-TCP flood check against HttpFlood, whose prothread is 1.
		floodClosesDiscardedConnection(floodPort);
	}

	@Test(timeout = 20000)
	public void http2ClientGetsEchoedGbkContentIntact() throws Exception {
		ContentHfbx sent = hfbx("3431", "<ebank><PayActName01>张三</PayActName01></ebank>");
		ContentHfbx got = (ContentHfbx) GCL.getSC().sendRequest("test", "Http2Client", sent).getContent();
		assertArrayEquals(sent.getBytes(new Config()), got.getBytes(new Config()));
	}

	@Test(timeout = 20000)
	public void httpClientsReportRefusedPeerAsCommError() throws Exception {
		// Both client classes must map a refused connection to code 1. The client name is the
		// assertion message, so a failure shows which client it was.
		for (String client : new String[] { "DeadClient", "Dead2Client" }) {
			try {
				GCL.getSC().sendRequest("test", client, hfbx("3430", "<ebank/>"));
				fail(client);
			} catch (ServiceException e) {
				assertEquals(client, 1, e.getCode());
			}
		}
	}
}
