package com.solvetec.gcl.cifservice.longtcp.halfduplex.test;

import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.cifservice.longtcp.halfduplex.LongTcpTimeoutTest;
import com.solvetec.gcl.content.cstr.ContentStr;

import org.junit.Test;

/**
 * Passive mode against the in-tree peer Test_SP1, which listens on 19022 and mirrors each frame to
 * 20076, the service's localport.
 */
public class LongTcpPassiveEchoTest {

	@Test(timeout = 20000)
	public void requestComesBackAsReply() throws Exception {
		new Test_SP1(null).init();
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), LongTcpTimeoutTest.xml(20076, 19022, 5000), null);
		GCL.getSC().start();
		ContentStr q = new ContentStr();
		q.setStr("a000000000004");
		assertEquals("a000000000004", ((ContentStr) GCL.getSC().sendRequest("test", "LongTcp", q).getContent()).getStr());
	}
}
