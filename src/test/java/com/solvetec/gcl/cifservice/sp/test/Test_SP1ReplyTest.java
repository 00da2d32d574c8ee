/*
 * Runs the load-test sender against a local peer that sends its encoded ack in two writes 200 ms
 * apart, then checks the decoded errmsg, so the sender must keep reading until the whole frame is
 * in.
 */
package com.solvetec.gcl.cifservice.sp.test;

import static org.junit.Assert.assertEquals;

import com.solvetec.gcl.cifservice.sp.CodecSP1;
import com.solvetec.gcl.content.cmap.ContentMap;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The load-test sender Test_SP1 against a peer on its fixed port 9999 that answers in two segments.
 */
public class Test_SP1ReplyTest {

	@Test(timeout = 10000)
	public void replyInTwoSegmentsIsReadWhole() throws Exception {
		// Bound on loopback at 9999, the fixed port the sender connects to.
		final ServerSocket peer = new ServerSocket(9999, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					OutputStream out = peer.accept().getOutputStream();
					ContentMap ack = new ContentMap();
					ack.set("errmsg", "ok");
					byte[] b = new CodecSP1("GBK").encode(ack);
					// The first eight bytes go out alone, and the pause lets them arrive as a
					// separate segment before the rest.
					out.write(b, 0, 8);
					out.flush();
					Thread.sleep(200);
					out.write(b, 8, b.length - 8);
					out.flush();
				} catch (Exception e) {
				}
			}
		}.start();
		Test_SP1 sp = new Test_SP1(null);
		sp.init();
		ContentMap ack = (ContentMap) sp.sendMsg(new CodecSP1("GBK").encode(Test_SP1.createMsg()));
		assertEquals("ok", ack.gets("errmsg"));
	}
}
