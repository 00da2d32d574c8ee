package com.solvetec.gcl.cifservice.sp.test;

import com.solvetec.gcl.cifservice.common.DecodeException;
import com.solvetec.gcl.cifservice.sp.CodecSP1;
import com.solvetec.gcl.content.cmap.ContentMap;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingDeque;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingDeque;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Test_Listen2 extends Thread {

	CodecSP1 codec = new CodecSP1("GBK");

	/**
	 * run performs sendAll / initSend sends using integer division; for example, 7 and 2 give
	 * three sends.
	 */
	static int sendAll = 1;
	static int initSend = 1;// 初始发送请求数
	/**
	 * Counters print on multiples of this value; zero would make the modulo throw
	 * ArithmeticException.
	 */
	static int print = 1;// 多少打印一次接收消息数量
	static Integer recvAckNum = 0;// 接收消息总条数
	static Integer sendAckNum = 0;// 接收消息总条数
	static Integer connectError = 0;// 连接失败数量
	static Integer sendNum = 0;// 发送请求数量
	/**
	 * Each counter has its own final lock object because += on a boxed Integer replaces the
	 * object, so it cannot be locked on.
	 */
	static final Object sendObject = new Object();
	static final Object recvObject = new Object();
	static final Object sendNumObject = new Object();

	static boolean method = true;
	/**
	 * Rates are count / ((t2 - t0) / 1000.0); for example, 300 acknowledgements 1500 ms after t0
	 * gives 200.0/s.
	 */
	static long t0;// 用于统计开始计算时间 第一次发送时t0 第一次接收时t1 总共接收时t2
	static long t1;
	static long t2;

	private String listenip;
	private int listenPort;
	private String peerip;
	private int peerport;
	private int timeout;
	/**
	 * Target of run's test1 calls; null when the instance is built by main.
	 */
	Test_Listen2 tcp2 = null;// 伪装一个发送工厂 实现自定义发送请求的个数

	Test_Listen2(Test_Listen2 tcp2) {
		this.tcp2 = tcp2;
	}

	/**
	 * Unbounded queue between the single accept thread and the worker pool.
	 */
	BlockingDeque works = new LinkedBlockingDeque();

	// 往工作队列中添加新请求
	class ThreadListen implements Runnable {

		public void run() {
			ServerSocket server = null;
			try {
				InetAddress addr = InetAddress.getByName(listenip);
				// Binds with a backlog of 200 before any worker thread is started.
				server = new ServerSocket(listenPort, 200, addr);
				for (int i = 0; i < 100; i++) {
					new Thread(new ThreadAcceptWork(), "AcceptWorker").start();
				}
				// Only an IOException leaves this loop, and the server socket is then closed.
				while (true) {
					Socket socket = server.accept();
					works.add(socket);
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (server != null)
						server.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	// 每个线程阻塞的从工作队列中取请求
	class ThreadAcceptWork implements Runnable {

		public void run() {
			Socket sock = null;
			while (true) {
				try {
					// Blocks until a socket is available, and ignores interrupts.
					sock = (Socket) works.take();
					procHttp(sock);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
	};

	public void procHttp(Socket sock) {
		InputStream in = null;
		OutputStream out;
		try {
			in = sock.getInputStream();
			out = sock.getOutputStream();
			byte[] head = new byte[4];
			in.read(head);
			// The 4-byte head is read as ASCII decimal, so "0040" announces a 40-byte body; other
			// text throws an uncaught NumberFormatException.
			int length = Integer.parseInt(new String(head));
			byte[] body = new byte[length];
			in.read(body);

			byte[] frame = new byte[4 + length];// 一条完整的消息报文
			System.arraycopy(head, 0, frame, 0, 4);
			System.arraycopy(body, 0, frame, 4, length);

			ContentMap res = new ContentMap();
			// The answer is fixed and does not depend on the request.
			res.set("stat", 1);
			res.set("errmsg", "ok");

			byte[] bs = codec.encode(res);
			out.write(bs);
			out.flush();

			if (sendAckNum == 0) {
				t1 = System.currentTimeMillis();
			}
			synchronized (sendObject) {
				sendAckNum += 1;
				// Prints the running total and the rate whenever it divides evenly by print.
				if ((sendAckNum % print) == 0) {
					System.out.println("..\u63a5\u6536\u6d88\u606f\u6761\u6570:" + sendAckNum);// 统计
					t2 = System.currentTimeMillis();
					double speed = sendAckNum / ((t2 - t0) / 1000.0);
					System.out.println("..\u63a5\u6536speeds:" + speed + "/s");
				} else if (sendAckNum >= sendAll) {
					System.out.println("\u63a5\u6536\u5230\u6d88\u606f\u6761\u65702:" + sendAckNum);// 统计
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if ( sock.isClosed() && sock == null) {
					return;
				}
				// One request per connection, since the socket is closed after replying.
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 发送请求
	public Object sendMsg(byte[] requestContent) {
		Socket client = null;
		InputStream ins = null;
		OutputStream ops = null;
		ContentMap map = null;
		try {
			// Keeps reconnecting every 10 ms with no cap, counting each failed attempt in
			// connectError.
			while (true) {
				try {
					client = new Socket();
					client.connect(new InetSocketAddress(peerip, peerport));
					break;
				} catch (Exception e) {
					synchronized (connectError) {
						connectError += 1;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}

			ins = client.getInputStream();
			ops = client.getOutputStream();

			ops.write(requestContent);
			ops.flush();

			// Prints the raw request bytes using the platform default charset.
			System.out.println(new String(requestContent));

			byte[] head = new byte[4];
			ins.read(head);
			int length = Integer.parseInt(new String(head));
			byte[] body = new byte[length];
			ins.read(body);
			byte[] frame = new byte[4 + length];// 一条完整的消息报文
			System.arraycopy(head, 0, frame, 0, 4);
			System.arraycopy(body, 0, frame, 4, length);

			// Decodes the reassembled frame including its 4-byte length header.
			map = codec.decode(ByteBuffer.wrap(frame));
			if (recvAckNum == 0) {
				t1 = System.currentTimeMillis();
			}
			synchronized (recvObject) {
				recvAckNum += 1;
				if ((recvAckNum % print) == 0) {
					System.out.println("\u6536\u5230\u6d88\u606f\u6761\u6570:" + recvAckNum);// 统计
					t2 = System.currentTimeMillis();
					double speed = recvAckNum / ((t2 - t0) / 1000.0);
					System.out.println("\u63a5\u6536speeds:" + speed + "/s");
				} else if (recvAckNum >= sendAll) {
					System.out.println("\u63a5\u6536\u5230\u6d88\u606f\u6761\u65702:" + recvAckNum);// 统计
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DecodeException e) {
			e.printStackTrace();
		} finally {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				client.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Null if reading or decoding failed.
		return map;
	}

	// 创建请求
	public boolean test1() {
		ContentMap cMap = createMsg();
		byte[] bs = codec.encode(cMap);
		sendMsg(bs);
		return true;
	}

	/**
	 * Counts the request in sendNum under sendNumObject, then fills fixed fields plus a
	 * yyyyMMddHHmmss sendtime.
	 */
	public static ContentMap createMsg() {
		synchronized (sendNumObject) {
			sendNum += 1;
		}
		ContentMap map = new ContentMap();
		map.set("mobile", "13000000001");
		map.set("mobiletype", "1");
		map.set("resppk", "111");
		map.set("msg_fmt", 1);
		map.set("content",
				"410000123456781234567812345678351021010135046D4B8BD5240912345612345612345625046237540D2A01010B031234561C01015B0613412341234F0F020100");
		map.set("sendtime", sdf.format(new Date()));
		return map;
	}

	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	public void init() {
		this.listenip = "127.0.0.1";
		this.listenPort = 8889;
		this.peerip = "127.0.0.1";
		this.peerport = 9999;
		this.timeout = 30000;
		(new Thread(new ThreadListen(), "ThreadListen")).start();
	}

	/**
	 * Starts only the listener, with no tcp2, and sets t0 just after.
	 */
	public static void main(String[] args) throws Exception {
		Test_Listen2 sp = new Test_Listen2(null);
		sp.init();
		t0 = System.currentTimeMillis();
	}
	
	/**
	 * tcp2 must be set, since each iteration calls test1 on it.
	 */
	public void run() {
		for (int i = 0; i < sendAll / initSend; i++) {
			tcp2.test1();
		}
	}
}
