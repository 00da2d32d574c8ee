package com.solvetec.gcl.cifservice.longtcp.halfduplex.test;

import static org.junit.Assert.assertArrayEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * The in-tree peer Test_SP1 takes frames on 19022 and forwards them to 20076, here a plain socket.
 */
public class Test_SP1ForwardTest {

	/** Test_SP1's connection handlers alive. */
	static int handlers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("11"))
				n++;
		return n;
	}

	@Test(timeout = 20000)
	public void forwardsFramesAsTheyCameAndReconnects() throws Exception {
		ServerSocket peer = new ServerSocket(20076, 50, InetAddress.getByName("127.0.0.1"));
		new Test_SP1(null).init();
		Socket client = null;
		while (client == null)
			try {
				client = new Socket("127.0.0.1", 19022);
			} catch (ConnectException e) {
				Thread.sleep(10);
			}
		OutputStream out = client.getOutputStream();
		byte[] frame = "0006中文ab".getBytes("GBK");
		out.write(frame);
		Socket first = peer.accept();
		byte[] got = new byte[frame.length];
		new DataInputStream(first.getInputStream()).readFully(got);
		assertArrayEquals(frame, got);
		// The peer drops the forwarding connection: later frames go out on a new one.
		first.close();
		peer.setSoTimeout(100);
		Socket second = null;
		while (second == null) {
			out.write(frame);
			try {
				second = peer.accept();
			} catch (SocketTimeoutException e) {
			}
		}
		// The client leaves: its handler ends.
		client.close();
		while (handlers() > 0)
			Thread.sleep(50);
	}
}
