/*
 * Checks the HFBX codec on a fixed-width head followed by an XML body, first directly and then
 * through a client and a listener TcpConnectBankService1 loaded from an inline config. The head's
 * first eight digits hold the message length. Encode fills them from the head size plus the body's
 * byte count in the charset in force, so the same content gives different lengths under the
 * default charset and under GBK.
 */
package com.solvetec.gcl.content.chfbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.cifservice.longtcp.halfduplex.test.BankMasterTest;
import com.solvetec.gcl.cifservice.shorttcp.ShortTcpConnectorTest;
import com.solvetec.gcl.cifservice.shorttcp.TcpConnectBankService1;
import com.solvetec.platform.Config;


import org.junit.Test;

public class ContentHfbxCodecTest {

	/**
	 * The head is 224 characters long, counting the eight-digit length, the two runs of spaces and
	 * the fields between them, which is why the expected lengths below add 224 to the body's byte
	 * count.
	 */
	static final String HEAD = "%08d0101000000343020110712145032               00000000" + " ".repeat(100)
			+ "00Y009999998276            MOBILE  " + " ".repeat(30);
	static final String BODY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ebank><RESPMSG>交易成功</RESPMSG></ebank>";

	static ContentHfbx decode(int mesgLen) throws Exception {
		return (ContentHfbx) ContentHfbxCodec.getInstance().decode((String.format(HEAD, mesgLen) + BODY).getBytes(), new Config()).content;
	}

	@Test
	public void decodeAndEncodeWithMesgLenOfHeadAndBody() throws Exception {
		// A zero length is accepted on decode; the real value appears only on encode.
		ContentHfbx h = decode(0);
		assertEquals("0000003430", h.getHeadVal("JYM"));
		assertEquals("交易成功", h.getBody().getRoot().elementText("RESPMSG"));
		int len = 224 + BODY.getBytes().length;
		assertArrayEquals((String.format(HEAD, len) + BODY).getBytes(), ContentHfbxCodec.getInstance().encode(h, new Config()));
		Config gbk = new Config().set("charset", "GBK");
		// Encoding through the codec and through the content itself must agree under GBK too.
		assertArrayEquals(ContentHfbxCodec.getInstance().encode(h, gbk), h.encode(gbk));
	}

	/** Client and listener TcpConnectBankService1 with pack_property lib = this codec, GBK, isFirst false; Echo answers. */
	@Test(timeout = 30000)
	public void throughTcpConnectors() throws Exception {
		int port = ShortTcpConnectorTest.freePort();
		// Both services share this: pack_property gives packStart 0, packLen 8 and packFill 0,
		// matching the eight-digit length at the front of HEAD, and names this codec as lib.
		String common = "<para><name>charset</name><value>GBK</value></para><paraxml><name>pack_property</name><value>"
				+ "<dataType>10</dataType><isFirst>false</isFirst><packStart>0</packStart><packLen>8</packLen><packFill>0</packFill>"
				+ "<mode>L+C</mode><lib>" + ContentHfbxCodec.class.getName() + "</lib></value></paraxml>";
		String tcp = "<type>service</type><class>" + TcpConnectBankService1.class.getName() + "</class>";
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), "<gcl>"
				+ "<service>" + tcp + "<name>Bank</name><config><para><name>localport</name><value>" + port + "</value></para>"
				+ "<para><name>to</name><value>Echo</value></para>" + common + "</config></service>"
				+ "<service>" + tcp + "<name>Client</name><config><para><name>peerport</name><value>" + port + "</value></para>"
				+ "<para><name>connecttimes</name><value>300</value></para>" + common + "</config></service>"
				+ "<service><type>service</type><name>Echo</name><class>" + BankMasterTest.class.getName() + "</class></service>"
				+ "</gcl>", null);
		GCL.getSC().start();
		ContentHfbx sent = decode(0);
		ContentHfbx reply = (ContentHfbx) GCL.getSC().sendRequest("test", "Client", sent).getContent();
		assertEquals("0000003430", reply.getHeadVal("JYM"));
		assertEquals("交易成功", reply.getBody().getRoot().elementText("RESPMSG"));
		// The reply's length was recomputed under GBK, where each of the four Chinese characters
		// in the body takes two bytes.
		assertEquals(String.format("%08d", 224 + BODY.getBytes("GBK").length), reply.getHeadVal("MesgLen"));
	}
}
